/*
 * Tests the text and image response handlers through minimal subclasses. States come from
 * checkRspContentState and objects from processRspContent. Failures become an ExceptionResponse
 * for text and an empty byte array for images.
 */
package cn.fenverel.phone.extension.response.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;

import org.junit.Test;

public class RspHandlerTest {

	static class Page extends TxtBaseResponse {
		String text;
	}

	static class Txt extends AdvancedTxtRspHandler {
		@Override
		protected TxtRspObject processTxtRspContent(RspState state, String content) {
			if (content.equals("boom")) throw new IllegalStateException();
			Page page = new Page();
			page.text = removeAllHtmlTags(content);
			// Empty content yields a null object, which the handler replaces with an error
			// response.
			return content.isEmpty() ? null : page;
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			// A null state from this hook is reported as Login by checkRspContentState.
			return content.isEmpty() ? RspState.Logout : null;
		}
	}

	static class Img extends ImageRspHandler {
		@Override
		protected byte[] processImageRspContent(RspState state, byte[] content) {
			return content;
		}
	}

	@Test
	public void textHandlerTurnsHtmlIntoItsObjectAndGivesBackHints() {
		Txt h = new Txt();
		h.registerHintInfo("page", "2");
		assertEquals(RspState.Login, h.checkRspContentState("<p>Hi <b>you</b></p>"));
		assertEquals("Hi you", ((Page) h.processRspContent(RspState.Login, "<p>Hi <b>you</b></p>")).text);
		// A hint registered before processing can still be read afterwards.
		assertEquals("2", h.getProcessingHint("page"));
	}

	@Test
	public void textHandlerStatesAndFailures() {
		Txt h = new Txt();
		assertEquals(RspState.Logout, h.checkRspContentState(""));
		// Bytes handed to the text handler give the Exception state.
		assertEquals(RspState.Exception, h.checkRspContentState(new byte[0]));
		assertEquals("Internal Server Error!", ((ExceptionResponse) h.processRspContent(RspState.Login, "")).getErrorTxt());
		// A null object and a thrown exception both end in the same error text.
		assertEquals("Internal Server Error!", ((ExceptionResponse) h.processRspContent(RspState.Login, "boom")).getErrorTxt());
	}

	@Test
	public void imageHandlerReturnsItsBytes() {
		Img h = new Img();
		byte[] img = {1, 2};
		assertEquals(RspState.Login, h.checkRspContentState(img));
		assertSame(img, h.processRspContent(RspState.Login, img));
	}

	@Test
	public void imageHandlerRejectsNonBytes() {
		Img h = new Img();
		assertEquals(RspState.Exception, h.checkRspContentState("x"));
		// Non-byte content is answered with an empty array rather than an exception.
		assertArrayEquals(new byte[0], (byte[]) h.processRspContent(RspState.Login, "x"));
	}
}
