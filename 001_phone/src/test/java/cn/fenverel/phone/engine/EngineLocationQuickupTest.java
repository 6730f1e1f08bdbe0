package cn.fenverel.phone.engine;

import static org.junit.Assert.assertEquals;

import cn.fenverel.phone.engine.impl.DefaultHttpProxyServer;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EngineLocationQuickupTest {

	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean moved = exchange.getRequestURI().getPath().equals("/old");
			byte[] body = (moved ? "moved" : "new page").getBytes("UTF-8");
			if (moved) {
				exchange.getResponseHeaders().set("Location", "/new");
			}
			exchange.sendResponseHeaders(moved ? 302 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static String fetchThroughProxy(boolean quickup) throws Exception {
		HttpProxyServer proxy = DefaultHttpProxyServer.bootstrap()
				.withAddress(new InetSocketAddress("127.0.0.1", 0))
				.withFiltersSource(new HttpFiltersSourceAdapter()).withLocationHeaderQuickup(quickup).start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/old")
					.openConnection(new Proxy(Proxy.Type.HTTP, proxy.getListenAddress()));
			connection.setInstanceFollowRedirects(false);
			return connection.getResponseCode() + " " + IOUtils.toString(connection.getInputStream(), "UTF-8");
		} finally {
			proxy.abort();
		}
	}

	@Test
	public void redirectIsFollowedByTheProxyOnlyWithQuickup() throws Exception {
		assertEquals("200 new page", fetchThroughProxy(true));
		assertEquals("302 moved", fetchThroughProxy(false));
	}
}
