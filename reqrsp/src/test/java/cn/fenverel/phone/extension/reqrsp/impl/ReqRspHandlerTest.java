/*
 * Drives each handler's sendRequest through small subclasses whose hook returns whatever the send
 * Supplier gives, so one instance can be switched between a fixed response, null and a throw. The
 * tests expect the subclass's response to pass through as is, and expect the handler to build its
 * own fallback response for a null result or a thrown exception.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.extension.reqrsp.IwParam;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;

import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;

public class ReqRspHandlerTest {
	/**
	 * Compared by identity, so the handler must return this very object rather than one rebuilt
	 * from it.
	 */
	static final IwResponse OWN = new DefaultIwResponse(null, "own".getBytes(), null, 200, "OK");

	static class Txt extends TxtReqRspHandler {
		Supplier<IwResponse> send;

		@Override
		public IwResponse sendIwRequest(IwRequest request) {
			return send.get();
		}

		@Override
		protected TxtRspObject processTxtRspContent(RspState state, String content) {
			return null;
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return null;
		}
	}

	static class Img extends ImageReqRspHandler {
		Supplier<IwResponse> send;

		@Override
		public IwResponse processIwRequest(IwRequest request) {
			return send.get();
		}

		@Override
		protected byte[] processImageRspContent(RspState state, byte[] content) {
			return content;
		}
	}

	static class Render extends BasicRenderBasedTxtReqRspHandler {
		@Override
		protected TxtRspObject processTxtRspContent(RspState state, String content) {
			return null;
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return null;
		}
	}

	/**
	 * Decodes a body with the response's own charset and is used only on responses the handler
	 * itself builds.
	 */
	static String body(IwResponse rsp) {
		return new String(rsp.getContents(), rsp.getCharset());
	}

	@Test
	public void txtHandlerAnswersWithItsOwnResponse() {
		Txt h = new Txt();
		h.send = () -> OWN;
		assertSame(OWN, h.sendRequest(DefaultIwRequest.getDummyIwRequest()));
		h.send = () -> null;
		// A null hook result becomes an empty text body, and a null request still gets an answer.
		assertEquals("", body(h.sendRequest(null)));
		h.send = () -> { throw new IllegalStateException(); };
		assertTrue(body(h.sendRequest(null)).contains("terminated"));
	}

	@Test
	public void imageHandlerAnswersWithItsOwnResponse() {
		Img h = new Img();
		h.send = () -> OWN;
		assertSame(OWN, h.sendRequest(null));
		h.send = () -> null;
		assertEquals(0, h.sendRequest(null).getContents().length);
		h.send = () -> { throw new IllegalStateException("down"); };
		// Unlike the text handler, the image handler puts the exception's toString text in its
		// fallback body.
		assertEquals("java.lang.IllegalStateException: down", body(h.sendRequest(null)));
	}

	@Test
	public void renderHandlerWithoutPageManager() {
		Render h = new Render();
		IwRequest req = new DefaultIwRequest("https", "example.org", 8443, "/p", null,
				Arrays.<IwParam>asList(new DefaultIwParam("k", "v"), new DefaultIwParam("k2", "v2")), null, null);
		// Without a page manager the render handler answers with an empty body.
		assertEquals("", body(h.sendRequest(req)));
		// Path params are appended as a query in list order and joined by &.
		assertEquals("https://example.org:8443/p?k=v&k2=v2", h.getFullRequestPathWithPathParams(req));
		// Port 0 falls back to 443 for https.
		assertEquals("https://example.org:443/p", h.getFullRequestPathWithPathParams(
				new DefaultIwRequest("https", "example.org", 0, "/p", null, null, null, null)));
	}
}
