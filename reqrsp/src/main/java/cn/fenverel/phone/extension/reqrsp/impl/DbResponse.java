/*
 * Holds a JDBC result set and a row count together in public fields.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import java.sql.ResultSet;

public class DbResponse {
	 public  ResultSet resultSet;
	 public  Integer rowCount;
	 public  DbResponse(ResultSet set,Integer rowCount){
		this.resultSet=set;
		this.rowCount=rowCount;
	}
}
