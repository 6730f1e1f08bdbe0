package cn.fenverel.phone.reactor.daemon;

import static org.junit.Assert.*;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.Test;

public class ReactorEntryTest {

	/** The option names and the usage line are hidden strings: every command line ends in usage. */
	@Test
	public void programEndsInUsage() throws Exception {
		try {
			ReactorEntry.main(new String[] { "-p", "project" });
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("cmdLineSyntax not provided", e.getMessage());
		}
		ReactorEntry entry = new ReactorEntry();
		try {
			entry.init(new DaemonContext() {
				public DaemonController getController() {
					return null;
				}

				public String[] getArguments() {
					return new String[0];
				}
			});
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("cmdLineSyntax not provided", e.getMessage());
		}
		try {
			entry.start();
			fail();
		} catch (Exception e) {
			assertEquals(Exception.class, e.getClass()); // no reactor was made
		}
		entry.stop();
		entry.destroy();
		new ThreadDumpReporter(entry).run(); // its class loads with the hidden strings
	}
}
