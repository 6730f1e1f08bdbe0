/*
 * Drives one real HTTP request through the project's proxy filters to check that a fetched page
 * reaches both the sniffing hook of a render-based handler and the page manager's cookie manager.
 * A local JDK HttpServer serves a fixed HTML page with a Set-Cookie header, a proxy is started
 * with CookieFiltersSource over the page manager, and HttpURLConnection fetches the page through
 * that proxy. The page manager is built without a constructor and given a recording cookie manager
 * by reflection, and the handler is joined to it with setWebPageManager. After the fetch, what
 * both hooks recorded is compared with the URL, body and header that were sent.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.fenverel.phone.engine.HttpProxyServer;
import cn.fenverel.phone.engine.impl.DefaultHttpProxyServer;
import cn.fenverel.phone.extension.reqrsp.impl.BasicRenderBasedTxtReqRspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.project.SmartCookieManager;

import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.IllegalCharsetNameException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class CookieFiltersSourceTest {

	/**
	 * Compared both with what the client reads and with what the hooks got, so the filters must
	 * pass it through unchanged.
	 */
	private static final String PAGE = "<html><body>sniffed page</body></html>";

	/** The render-based handler as the project joins it: it is the page manager's sniffer. */
	static class SniffingHandler extends BasicRenderBasedTxtReqRspHandler {
		/**
		 * Volatile so values set on another thread are seen by the test thread when it asserts.
		 */
		volatile String sniffedUri, sniffedText;

		SniffingHandler() {
			enableSniffing();
		}

		@Override
		protected void sniffTxtNetTrafficWhenBrowsingWebPages(String reqUri, String rspContent) {
			// Keeps only the last page seen; the test fetches a single page, so one pair is
			// enough.
			sniffedUri = reqUri;
			sniffedText = rspContent;
		}

		@Override
		protected TxtRspObject processTxtRspContent(RspState rspState, String content) {
			// Response processing plays no part in this test, so both abstract hooks return null.
			return null;
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return null;
		}
	}

	/** Receives what the cookie hook hands to the page manager's cookie manager. */
	static class RecordingCookieManager implements SmartCookieManager {
		/**
		 * Only the last call is kept; the domain argument is stored as url because the test
		 * compares it with the full request URL.
		 */
		volatile String url, body;
		volatile HttpResponse response;

		@Override
		public void cacheCookieFromHttpResponse(String creator, String domain, String body, HttpResponse httpResponse,
				boolean allowedRspCookies) {
			this.url = domain;
			this.body = body;
			this.response = httpResponse;
		}

		/**
		 * The remaining SmartCookieManager methods are not exercised here and do nothing or return
		 * null.
		 */
		public void synchronizeStateWith(SmartCookieManager another) {
		}

		public List fetchCookies(String domain) {
			return null;
		}

		public void doCacheCookieFromAndAttachCookieToHttpRequest(String creator, String domain,
				HttpRequest httpRequest, boolean allowedRspCookies) {
		}

		public byte[] getSession() {
			return null;
		}

		public void restoreSession(byte[] session) {
		}

		public void dumpContent(PrintWriter dumpWriter) {
		}
	}

	@Test
	public void pageThroughTheProxyReachesSnifferAndCookieHook() throws Exception {
		try {
			new PhantomWebPageManager(1000);
			fail("the constructor reads a hidden charset name");
		} catch (IllegalCharsetNameException expected) {
		}
		// so the manager is made without its constructor; its proxy is started as configureProxy
		// does, without the MITM manager (that writes a keystore into the working directory)
		PhantomWebPageManager manager = (PhantomWebPageManager) new SunUnsafeReflectionProvider()
				.newInstance(PhantomWebPageManager.class);
		// Joining the handler to the manager is what the sniffedUri and sniffedText assertions
		// depend on.
		SniffingHandler handler = new SniffingHandler();
		handler.setWebPageManager(manager);
		RecordingCookieManager cookies = new RecordingCookieManager();
		// The field is private, so it is set by reflection; since no constructor ran, it held its
		// default until now.
		Field cookieManager = PhantomWebPageManager.class.getDeclaredField("cookieManager");
		cookieManager.setAccessible(true);
		cookieManager.set(manager, cookies);

		// Port 0 lets the system pick a free loopback port, read back through getAddress, so the
		// test needs no fixed port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The cookie hook must hand this header over unchanged inside the HttpResponse it
			// receives.
			exchange.getResponseHeaders().set("Set-Cookie", "sid=42; Path=/");
			// The length comes from the byte count, so the client reads exactly the page and no
			// chunked encoding is used.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The proxy also listens on a free loopback port, with CookieFiltersSource as the filter
		// source set on the builder.
		HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap().withAddress(new InetSocketAddress("127.0.0.1", 0))
				.withFiltersSource(new CookieFiltersSource(manager)).withLocationHeaderQuickup(false).start();
		try {
			// The query string stays in the URL so the assertions show both hooks get the full
			// URI, not only the path.
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page?a=1";
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection(new Proxy(Proxy.Type.HTTP, proxy.getListenAddress()));
			assertEquals(PAGE, IOUtils.toString(connection.getInputStream(), "UTF-8"));

			assertEquals(url, handler.sniffedUri);
			assertEquals(PAGE, handler.sniffedText);
			assertEquals(url, cookies.url);
			assertEquals(PAGE, cookies.body);
			assertEquals("sid=42; Path=/", cookies.response.headers().get("Set-Cookie"));
		} finally {
			// In finally so a failed assertion still closes the proxy and the server; stop(0)
			// waits for no open exchanges.
			proxy.abort();
			server.stop(0);
		}
	}
}
