/*
 * Exercises DefaultMediaManager restored into a temporary folder: capturing media links from a
 * page, injecting them into a response as reactor paths, saving the capture record to
 * CAPTURER_FILE_NAME, drawing a table as an image, and the path, image and trim checks. Each test
 * gets a new manager in restore and cleans it up afterwards. Cleanup writes the capture record, so
 * tests read the saved file after cleanup or after the asynchronous runner.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.response.Media;
import cn.fenverel.phone.extension.response.MediaTypesInTxtRsp;
import cn.fenverel.phone.extension.response.TxtMedia;
import cn.fenverel.phone.project.MediaSettings;
import cn.fenverel.phone.project.ProjectConstants;
import cn.fenverel.phone.project.ResourceCleanupEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One page with an image, a link and a table, so each rewrite and the table drawing have
	 * something to act on.
	 */
	static final String PAGE = "<p>a <img src=\"i.png\" width=\"3\"></p><a href=\"d.php\">doc</a>"
			+ "<table><tr><td>cell</td></tr></table>";

	File loc;
	DefaultMediaManager manager;

	@Before
	public void restore() {
		loc = tmp.getRoot();
		// The single pattern \.png$ acts as the image filter: isValidPath later accepts a.png and
		// rejects a.gif.
		manager = MediaManagerRestorer.restoreMediaManager(loc.getPath(), 30, Arrays.asList("\\.png$"),
				new ArrayList<String>(), 20);
	}

	@After
	public void cleanup() {
		manager.cleanup(new ResourceCleanupEvent(this));
	}

	String saved() throws Exception {
		// Reads the capture record as UTF-8 text; throws NoSuchFileException if nothing has been
		// saved yet.
		return new String(Files.readAllBytes(new File(loc, DefaultMediaManager.CAPTURER_FILE_NAME).toPath()),
				StandardCharsets.UTF_8);
	}

	@Test
	public void captureThenInjectGivesMediaReactorPathsAndSavesThemOnInterval() throws Exception {
		manager.captureMedias("http://h/p/", PAGE);
		Hashtable<MediaTypesInTxtRsp, ArrayList<Media>> medias = new Hashtable<MediaTypesInTxtRsp, ArrayList<Media>>();
		medias.put(MediaTypesInTxtRsp.IMG, new ArrayList<Media>(Collections.singletonList(new Media("i.png"))));
		DefaultTxtMediaResponse rsp = new DefaultTxtMediaResponse(new TxtMedia());
		manager.injectMedias(rsp, "http://r:1", "http://h/p/", medias, "&k=1");
		assertEquals("http://r:1" + ProjectConstants.IW_IMG_PATH + "http://h/p/i.png&k=1",
				rsp.getTxtMedia().getMedias().get(0).getPath());

		// run() is called directly, yet the file may appear later, so the loop polls up to 50
		// times at 50 ms, about 2.5 s, before reading it.
		new AsyncRunner(manager).run();
		File file = new File(loc, DefaultMediaManager.CAPTURER_FILE_NAME);
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(50);
		}
		// Matching >url< checks that the resolved image URL is stored as the whole text of an
		// element.
		assertTrue(saved().contains(">http://h/p/i.png<"));
	}

	// the converter's node names are hidden: the saved entry is written as <>..</> and reads back as
	// nothing, so the restored manager saves an empty record at cleanup
	@Test
	public void savedCaptureDataDoesNotReadBackOnRestore() throws Exception {
		manager.injectMedias(new DefaultTxtMediaResponse(new TxtMedia()), "", "http://h/p/", new Hashtable<
				MediaTypesInTxtRsp, ArrayList<Media>>(Collections.singletonMap(MediaTypesInTxtRsp.IMG,
				new ArrayList<Media>(Collections.singletonList(new Media("i.png"))))), "");
		manager.cleanup(new ResourceCleanupEvent(this));
		assertTrue(saved().contains("<>http://h/p/i.png</>"));
		manager = MediaManagerRestorer.restoreMediaManager(loc.getPath(), 30, new ArrayList<String>(),
				new ArrayList<String>(), 20);
		manager.cleanup(new ResourceCleanupEvent(this));
		assertFalse(saved().contains("i.png"));
	}

	// each task reads its match by a hidden group name, or (attributes) builds an unbalanced pattern:
	// the page comes back as it was
	@Test
	public void rewritesStopAtHiddenStringsAndLeaveThePage() {
		assertEquals(PAGE, manager.updateLinksTobeFullPath(PAGE, "http://h/p/"));
		assertEquals(PAGE, manager.filterLinkResource(PAGE, "http://r:1", "http://h/p/", "&k=1", true));
		assertEquals(PAGE, manager.removeAllHtmlTagAttributes(PAGE));
		assertEquals(PAGE, manager.fixMediaUrlsTobeFullPath(PAGE, "http://h/p/"));
	}

	// the first drawing loads Swing, which can take longer than the default timeout
	@Test
	public void tableIsDrawnAsImageInTheMediaLocation() throws Exception {
		// Restored in finally because MediaSettings is shared by all tests.
		MediaSettings.instance().setSystemMediaProcessingTimeoutInMS(30000);
		try {
			// The page text comes back equal while the table is drawn into a file, which the lines
			// below look for.
			assertEquals(PAGE, manager.transformTableTobeImage(PAGE, "http://r:1", "&k=1"));
		} finally {
			MediaSettings.instance().setSystemMediaProcessingTimeoutInMS(ProjectConstants.SYSTEM_MEDIA_PROCESSING_METHOD_TIMEOUT_IN_MILLISECONDS);
		}
		// Cleanup runs before the folder is listed, and exactly one .png must be there, holding
		// bytes that isValidImgBytes accepts.
		manager.cleanup(new ResourceCleanupEvent(this));
		File[] images = loc.listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, images.length);
		assertTrue(manager.isValidImgBytes(Files.readAllBytes(images[0].toPath())));
	}

	@Test
	public void pathsImagesAndTrimmingFollowTheirRules() throws Exception {
		// Doc paths reject javascript: links, while image paths pass only when they match the
		// configured pattern.
		assertTrue(manager.isValidPath(MediaTypesInTxtRsp.IMG, new Media("http://h/a.png")));
		assertFalse(manager.isValidPath(MediaTypesInTxtRsp.IMG, new Media("http://h/a.gif")));
		assertFalse(manager.isValidPath(MediaTypesInTxtRsp.DOC, new Media("javascript:go()")));
		assertTrue(manager.isValidPath(MediaTypesInTxtRsp.DOC, new Media("http://h/a.pdf")));
		assertTrue(manager.isValidImgBytes(DefaultImageRspHandlerTest.png(2, 2)));
		assertFalse(manager.isValidImgBytes("<html/>".getBytes()));
		// Leading and trailing whitespace goes and inner tabs are removed while the space stays:
		// "\t a\tb c \n" becomes "ab c".
		assertEquals("ab c", manager.trim("\t a\tb c \n"));
	}
}
