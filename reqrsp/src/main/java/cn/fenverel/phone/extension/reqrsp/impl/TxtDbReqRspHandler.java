/*
 * Runs a database request and returns its rows or update count as JSON text. sendIwRequest gets a
 * pooled data source for the connection settings in the request's path parameters and borrows a
 * connection. It hands the connection to the subclass's sendIwSqlRequest, turns the resulting
 * DbResponse into a JSON array string and wraps it as UTF-8 bytes. Any exception becomes a dummy
 * response carrying the error text. The pools sit in one static map shared by every instance, and
 * processTxtRspContent later parses the JSON back into a list of string maps.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;

public abstract class TxtDbReqRspHandler extends TxtReqRspHandler {
	
	private static volatile Map<String, BasicDataSource> dataSourceMap = null;//缓存数据连接池，键名为md5（url+username+password+driverClassName），键值为Datasource
	
	@Override
	public final IwResponse sendIwRequest(IwRequest iwRequest) {
		//初始化数据连接池
		DataSource dataSource;
		Connection conn = null;
		PreparedStatement stmt = null;
		DbResponse result = null;
		IwResponse rsp = null;
		try {
			// A blank url, username or driverClassName throws a plain Exception, which the last
			// catch turns into a dummy response such as "java.lang.Exception: url is blank".
			dataSource = getDataSource(iwRequest);
			conn = dataSource.getConnection();
			// Pooled connections are reused, so auto-commit is set here to make statements run by
			// the subclass commit at once.
			conn.setAutoCommit(true);
			//执行请求
			result = sendIwSqlRequest(conn, iwRequest);
			//获取返回json字符串
			String resultString = getResultSetString(result);
			rsp = new DefaultIwResponse(null, resultString.getBytes("UTF-8"), null, 0, "OK");
		} catch (SQLException e) {
			e.printStackTrace();
			rsp = DefaultIwResponse.getDummyIwResponse(e.toString());
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
			rsp = DefaultIwResponse.getDummyIwResponse(e.toString());
		} catch (Exception e) {
			//以防抛出除SQLException与UnsupportedEncodingException外的异常
			e.printStackTrace();
			rsp = DefaultIwResponse.getDummyIwResponse(e.toString());
		} finally {
			// The result set is closed before the connection, and each close has its own try so
			// that a failure on the first still lets the connection close.
			try {
				if (result != null && result.resultSet != null) {
					result.resultSet.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				//关闭数据库资源时发生异常
				e.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return rsp;
	}
	
	/**
	 * 获取相应的数据库连接池资源
	 * @param iwRequest
	 * @return DataSource
	 */
	private DataSource getDataSource(IwRequest iwRequest) throws Exception {
		// This is double-checked lazy creation: the volatile field lets other threads see the
		// fully built map without taking the lock.
		if (dataSourceMap == null) {    
	        synchronized(TxtDbReqRspHandler.class){ 
	        	if (dataSourceMap == null) {
	        		dataSourceMap = new ConcurrentHashMap<>();
	        	}
	        }
	    }
		
		String url = iwRequest.getRequestPathParam("url");
		if (StringUtils.isBlank(url)){ 
			throw new Exception("url is blank"); 
		}
		
		String username = iwRequest.getRequestPathParam("username");
		if (StringUtils.isBlank(username)){ 
			throw new Exception("username is blank"); 
		}
		
		// The password may be blank or null; a null is concatenated into the key as "null".
		String password = iwRequest.getRequestPathParam("password");
		
		String driverClassName = iwRequest.getRequestPathParam("driverClassName");
		if (StringUtils.isBlank(driverClassName)){ 
			throw new Exception("driverClassName is blank"); 
		}
		
		String md5 = DigestUtils.md5Hex(url+username+password+driverClassName);  //md5对url、username、password、driverClassName连接起来的字符串值
		BasicDataSource dataSource = dataSourceMap.get(md5);
		// The key is checked again under the class lock, so two threads with the same settings
		// cannot each create and store a separate pool.
		if (dataSource == null) {
			synchronized(TxtDbReqRspHandler.class){
				if (dataSourceMap.containsKey(md5)) {
					dataSource = dataSourceMap.get(md5);
				}else {
					dataSource = new BasicDataSource();
					dataSource.setUrl(url);
					dataSource.setUsername(username);
					dataSource.setPassword(password);
					dataSource.setDriverClassName(driverClassName);
					dataSourceMap.put(md5, dataSource);
				}
			}
		}
		
		return dataSource;
	}
	
	/**
	 * 将数据库响应结果转换为json
	 * @param result
	 * @return String
	 */
	final protected String getResultSetString(DbResponse result) throws SQLException {
		
		// There are three cases. A query gives one object per row, for example
		// [{"NAME":"Bob","AGE":"null"}] when AGE is SQL NULL. An update of 3 rows gives
		// [{"affectedRows":3}]. Otherwise an error entry is returned.
		if (result.resultSet != null) {

			ResultSetMetaData meta = result.resultSet.getMetaData();
			int columns = meta.getColumnCount();
			JsonArray table = new JsonArray();

			while (result.resultSet.next()) {
				JsonObject row = new JsonObject();
				for (int i = 1; i <= columns; ++i) {
					// If two columns share a name, addProperty replaces the earlier value, so the
					// last column wins.
					String column = meta.getColumnName(i);
					String value = result.resultSet.getString(i);
					value = value == null ? "null" : value;
					row.addProperty(column, value);
				}
				table.add(row);
			}
			return table.toString();
		} else if (result.rowCount != null) {
			return "[{\"affectedRows\":" + result.rowCount + "}]";
		} else {
			return "[{\"ErrorMsg\":\"resultSet and rowCount are both null\"}]";
		}

	}
	
	/**
	 * 所有使用TxtDbReqRspHandler实现IwRequest响应的SQL(数据库)扩展编码需实现接口
	 * @param connection
	 * @param iwRequest
	 * @return DbResponse
	 * @throws SQLException
	 */
	public abstract DbResponse sendIwSqlRequest(Connection connection, IwRequest iwRequest) throws SQLException;
	
	public class Response extends TxtBaseResponse{
		public List<Map<String, String>> result;
	}
	
	/**
	 * 将json字符串转换为List<Map>
	 * @param json
	 * @return List<Map<String, String>>
	 */
	final protected List<Map<String, String>> parseResultJson(String json){ 
		// The anonymous TypeToken subclass keeps the generic type List<Map<String,String>>, which
		// Gson needs to build the maps.
		Type listMapType = new TypeToken<List<Map<String, String>>>() {}.getType();
		Gson gson = new Gson();
		return gson.fromJson(json, listMapType);
    }
	
	/**
	 * rspState is ignored; the text must be a JSON array of objects, or Gson throws.
	 */
	final protected TxtRspObject processTxtRspContent(RspState rspState, String originalTxtRspContent) {
		Response rsp = new Response();
		rsp.result = parseResultJson(originalTxtRspContent);
		return rsp;
	}

}
