/*
 * Checks that getUsableSpringBoards hands back the list from getUsableSpringBoardsWithTimeout, and
 * that it returns null when that lookup throws, which the fake does while boards is unset.
 */
package cn.fenverel.phone.extension.request.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.request.SpringBoard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AbstractSpringBoardManagerTest {

	static class Manager extends AbstractSpringBoardManager {
		List<SpringBoard> boards;

		@Override
		public List<SpringBoard> getUsableSpringBoardsWithTimeout(String reqUri, long reqCnts) {
			// While boards is still null, this throw drives the null result expected below.
			if (boards == null) throw new IllegalStateException("no boards for " + reqUri);
			return boards;
		}
	}

	@Test
	public void lookupReturnsTheManagersList() {
		Manager m = new Manager();
		m.boards = new ArrayList<SpringBoard>();
		assertSame(m.boards, m.getUsableSpringBoards("/a", 1));
	}

	@Test
	public void throwingLookupGivesNull() {
		assertNull(new Manager().getUsableSpringBoards("/a", 1));
	}
}
