/*
 * Runs the text database handler against an in-memory H2 database. The fake sendIwSqlRequest
 * prepares the sql content param, binds the name param to its one placeholder and reports either a
 * result set or an update count. Connection settings travel as path params, which the handler
 * checks before use, and it renders results as JSON text.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.reqrsp.IwParam;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.response.RspState;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TxtDbReqRspHandlerTest {

	static class Db extends TxtDbReqRspHandler {
		@Override
		public DbResponse sendIwSqlRequest(Connection connection, IwRequest iwRequest) throws SQLException {
			PreparedStatement stmt = connection.prepareStatement(iwRequest.getRequestContentParam("sql"));
			stmt.setString(1, iwRequest.getRequestContentParam("name"));
			if (stmt.execute()) return new DbResponse(stmt.getResultSet(), null);
			return new DbResponse(null, stmt.getUpdateCount());
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return null;
		}

		/**
		 * pathParams alternate name and value, so an odd count throws when the loop reads one past
		 * the end.
		 */
		String run(String sql, String name, String... pathParams) {
			List<IwParam> params = new ArrayList<IwParam>();
			for (int i = 0; i < pathParams.length; i += 2) params.add(new DefaultIwParam(pathParams[i], pathParams[i + 1]));
			List<IwParam> content = new ArrayList<IwParam>();
			content.add(new DefaultIwParam("sql", sql));
			content.add(new DefaultIwParam("name", name));
			IwResponse rsp = sendRequest(new DefaultIwRequest(null, null, 0, null, null, params, content, null));
			return new String(rsp.getContents(), rsp.getCharset());
		}
	}

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the table made below is still there for the handler's own connections.
	 */
	static final String URL = "jdbc:h2:mem:iw;DB_CLOSE_DELAY=-1";
	static final String[] DB = {"url", URL, "username", "sa", "password", "", "driverClassName", "org.h2.Driver"};

	@Test
	public void selectAndUpdateThroughThePool() throws SQLException {
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			c.createStatement().execute("create table person(name varchar(9)); insert into person values('bob')");
		}
		Db h = new Db();
		// The single row bob is renamed to ann, giving one affected row.
		assertEquals("[{\"affectedRows\":1}]", h.run("update person set name = ?", "ann", DB));
		String rows = h.run("select name, null as nick from person where name = ?", "ann", DB);
		// H2 reports column labels in upper case, and the SQL null comes back as the string null.
		assertEquals("[{\"NAME\":\"ann\",\"NICK\":\"null\"}]", rows);
		// The rendered JSON parses back into a Response whose result is a list of column-to-value
		// maps.
		TxtDbReqRspHandler.Response rsp = (TxtDbReqRspHandler.Response) h.processRspContent(RspState.Login, rows);
		assertEquals("ann", rsp.result.get(0).get("NAME"));
	}

	@Test
	public void blankConnectionParamsGiveADummyNamingThem() {
		Db h = new Db();
		// The checks run url, then username, then driverClassName. The last case omits password
		// yet names driverClassName, so a missing password is not what gets reported.
		assertEquals("java.lang.Exception: url is blank", h.run("select ?", ""));
		assertEquals("java.lang.Exception: username is blank", h.run("select ?", "", "url", "jdbc:h2:mem:x"));
		assertEquals("java.lang.Exception: driverClassName is blank",
				h.run("select ?", "", "url", "jdbc:h2:mem:x", "username", "sa"));
	}
}
