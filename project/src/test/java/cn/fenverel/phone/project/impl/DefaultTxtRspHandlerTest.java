/*
 * Runs DefaultTxtRspHandler with a media manager restored into a temporary folder and checks the
 * text lines and media count it yields for small HTML pages.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtMedia;
import cn.fenverel.phone.project.ResourceCleanupEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultTxtRspHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DefaultMediaManager manager;

	TxtMedia handle(String page) throws Exception {
		// A fresh manager per call, kept in the field so the After method can clean it up; both
		// lists passed are empty.
		manager = MediaManagerRestorer.restoreMediaManager(tmp.getRoot().getPath(), 30, new ArrayList<String>(),
				new ArrayList<String>(), 20);
		DefaultTxtRspHandler handler = new DefaultTxtRspHandler();
		handler.setMediaManager(manager);
		// Cast to DefaultTxtMediaResponse to reach its TxtMedia; any other response type would
		// throw ClassCastException.
		return ((DefaultTxtMediaResponse) handler.processRspContent(RspState.Login, page)).getTxtMedia();
	}

	@After
	public void cleanup() {
		// Runs after each test and relies on handle having been called, otherwise manager is null
		// and this throws NullPointerException.
		manager.cleanup(new ResourceCleanupEvent(this));
	}

	@Test
	public void htmlPageBecomesItsTextLines() throws Exception {
		TxtMedia txtMedia = handle("<html><body><h1>Title &amp; more</h1>\n<p> first line </p>\n\n<p>second <b>line</b></p></body></html>");
		// The expected lines show tags dropped, &amp; decoded, surrounding spaces trimmed and the
		// blank line skipped.
		assertEquals(Arrays.asList("Title & more", "first line", "second line"), txtMedia.getTxts());
		assertEquals(0, txtMedia.getMediaCnt());
	}

	// TxtMediaParseTask reads the image src by a hidden group name, which throws once an image matches:
	// the manager then gives back the TxtMedia as it was, empty
	@Test
	public void pageWithImageStopsAtHiddenGroupName() throws Exception {
		TxtMedia txtMedia = handle("<p>text</p>\n<p><img src=\"a.png\"></p>");
		assertEquals(0, txtMedia.getTxtsCnt());
		assertEquals(0, txtMedia.getMediaCnt());
	}
}
