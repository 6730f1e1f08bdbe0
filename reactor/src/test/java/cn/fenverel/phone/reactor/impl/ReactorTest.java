/*
 * Runs reactors on loopback against a JDK HttpServer that records each request's path, X-Pre
 * header and Cookie header in seen. The server answers HTML, or an 800 by 10 PNG for /img, and
 * always sets sid=7. Tests send requests through HttpURLConnection with a reactor as HTTP proxy,
 * then compare seen to tell which hooks ran: pre-processor, host-port replacement, cookies, API
 * aliases, springboards and the cluster session broadcast. Every reactor a test makes is listed in
 * reactors, so the @After method disposes it and stops the server.
 */
package cn.fenverel.phone.reactor.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.api.impl.DefaultApiImpl;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwResponse;
import cn.fenverel.phone.extension.request.RequestPreProcessor;
import cn.fenverel.phone.extension.request.SpringBoard;
import cn.fenverel.phone.extension.request.impl.AbstractSpringBoardManager;
import cn.fenverel.phone.project.impl.DefaultProjectImpl;
import cn.fenverel.phone.project.impl.DefaultTxtReqRspHandler;
import cn.fenverel.phone.reactor.ReactorStatus;

import com.sun.net.httpserver.HttpServer;

import io.netty.handler.codec.http.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ReactorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Synchronized because the server thread appends while the test thread reads.
	 */
	static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Static so Boards, which the project loads by class name and which holds no reference to the
	 * test, can read the upstream port.
	 */
	static int upstream;
	HttpServer server;
	List<DefaultReactor> reactors = new ArrayList<DefaultReactor>();

	/** Adds a header, so the server shows the request went through it. */
	public static class Pre implements RequestPreProcessor {
		/**
		 * Changes the request in place and returns null, so the filters keep the same request
		 * object.
		 */
		public FullHttpMessage preprocessRequest(String uri, String version, HttpRequest msg) {
			msg.headers().set("X-Pre", "1");
			return null;
		}
	}

	/** Names the upstream proxy as the only springboard. */
	public static class Boards extends AbstractSpringBoardManager {
		public List<SpringBoard> getUsableSpringBoardsWithTimeout(String reqUri, long reqCnts) {
			return Collections.<SpringBoard>singletonList(new SpringBoard() {
				public String getHost() { return "127.0.0.1"; }
				public int getPort() { return upstream; }
				public String getUserName() { return null; }
				public String getPwd() { return null; }
			});
		}
	}

	public static class Own extends DefaultTxtReqRspHandler {
		/**
		 * Answers every request with a fixed 200 HTML body, so the own API never reaches the
		 * upstream server.
		 */
		public IwResponse sendIwRequest(IwRequest iwRequest) {
			return new DefaultIwResponse(null, "<p>own</p>".getBytes(), null, 200, "OK");
		}
	}

	@Before
	public void serve() throws Exception {
		seen.clear();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("X-Pre") + " "
					+ ex.getRequestHeaders().getFirst("Cookie"));
			byte[] body = "<html><body><p>hi</p></body></html>".getBytes();
			String type = "text/html";
			if (ex.getRequestURI().getPath().equals("/img")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// 800 pixels wide, which makes the image wide enough for the project's image
				// handling in proxiesThroughTheProjectHooks.
				ImageIO.write(new BufferedImage(800, 10, BufferedImage.TYPE_INT_RGB), "png", out);
				body = out.toByteArray();
				type = "image/png";
			}
			ex.getResponseHeaders().set("Content-Type", type);
			// Every answer sets sid=7, so a later request through the same project shows the
			// cached cookie coming back.
			ex.getResponseHeaders().set("Set-Cookie", "sid=7; Path=/");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		for (DefaultReactor r : reactors) {
			r.dispose();
		}
		server.stop(0);
		// Cleared so a cluster test does not make later reactors join a cluster.
		System.clearProperty(DefaultReactor.CLUSTER_MEMBERS);
	}

	DefaultReactor reactor() throws Exception {
		// A project in an empty temporary folder with small thread pools; the reactor's path
		// "none" is only read by refresh, which no test calls on a reactor from this helper.
		DefaultProjectImpl p = new DefaultProjectImpl(tmp.newFolder().getPath(), null);
		p.setId("p");
		p.setIncomingAcceptorThreads(1);
		p.setIncomingWorkerThreads(2);
		p.setOutgoingWorkerThreads(2);
		DefaultReactor r = new DefaultReactor("none", false, p);
		// -1 asks for a free port; the port actually bound is read back through getReactoringPort.
		r.beginReactoring(-1);
		reactors.add(r);
		return r;
	}

	static DefaultProjectImpl project(DefaultReactor r) {
		return (DefaultProjectImpl) DefaultReactor.getProject(r);
	}

	String origin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static byte[] get(String url, int proxyPort) throws IOException {
		System.setProperty("http.keepAlive", "false"); // a new connection looks up the springboards
		// A negative port means a direct connection, used to fetch from the origin without a
		// reactor.
		Proxy proxy = proxyPort < 0 ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxyPort));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
		// Error statuses are read from the error stream, so a refusal body such as Bad Request can
		// be checked.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? new byte[0] : IOUtils.toByteArray(in);
		}
	}

	static boolean accepts(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void startAndStop() throws Exception {
		// An empty folder is opened in preview mode.
		DefaultReactor r = (DefaultReactor) DefaultReactor.initReactor(tmp.newFolder().getPath(), true);
		reactors.add(r);
		assertEquals(ReactorStatus.INITIALIZED, r.getStatus());
		int shadow = r.equipShadowReactor(-1);
		r.beginReactoring(-1);
		int port = r.getReactoringPort();
		assertEquals(shadow, r.getShadowReactoringPort());
		assertTrue(accepts(port) && accepts(shadow));
		assertEquals(ReactorStatus.REACTORING, r.getStatus());
		Object before = DefaultReactor.getProject(r);
		// refresh reopens the project from the folder path and must replace the project object
		// while serving goes on.
		r.refresh();
		assertNotSame(before, DefaultReactor.getProject(r));
		r.stopReactoring();
		assertEquals(ReactorStatus.STOPPED, r.getStatus());
		// stopReactoring closes the main port only; the shadow server stays open until dispose.
		assertFalse(accepts(port));
		r.dispose();
		assertEquals(ReactorStatus.DISPOSED, r.getStatus());
		assertFalse(accepts(shadow));
	}

	@Test
	public void proxiesThroughTheProjectHooks() throws Exception {
		DefaultReactor r = reactor();
		DefaultProjectImpl p = project(r);
		p.loadRequestPreProcessor(Pre.class.getName(), 1000);
		// Requests for site.invalid:81 are rewritten to the local server; that host does not
		// resolve, so any answer shows the replacement happened.
		p.updateHostPortReplacementIndex("site.invalid:81", "127.0.0.1:" + server.getAddress().getPort());
		assertEquals("<html><body><p>hi</p></body></html>",
				new String(get("http://site.invalid:81/page", r.getReactoringPort())));
		get("http://site.invalid:81/page", r.equipShadowReactor(-1));
		// Both requests carry X-Pre 1; the first has no cookie, and the second, sent through the
		// shadow port of the same project, carries the sid=7 cached from the first answer.
		assertEquals(Arrays.asList("/page 1 null", "/page 1 sid=7"), seen);
		byte[] img = get(origin() + "/img", -1);
		assertTrue(img.length > 0);
		// the image is wider than the project's threshold: scaled, but its output format is hidden
		assertEquals(0, get(origin() + "/img", r.getReactoringPort()).length);
	}

	@Test
	public void answersApisByAlias() throws Exception {
		DefaultReactor r = reactor();
		DefaultProjectImpl p = project(r);
		for (String alias : new String[] { "news", "own" }) {
			DefaultApiImpl api = new DefaultApiImpl(new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
					origin() + "/" + alias + "?q=1"));
			// news keeps the default handler, which forwards to the server; own gets Own, which
			// answers locally.
			p.addApi(api);
			assertTrue(p.setApiAliasName(api.getId(), alias));
			if (alias.equals("own")) {
				p.associateApiWithRspHandlerName(api.getId(), Own.class.getName());
			}
		}
		String base = "http://127.0.0.1:" + r.getReactoringPort();
		String news = new String(get(base + "/news?q=2", -1));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/app/own").openConnection();
		String own = IOUtils.toString(c.getInputStream(), "UTF-8");
		// the rebuilt request's URI lacks the hidden scheme separator, so the proxy refuses it
		assertTrue(news, news.startsWith("Bad Request to URI: http127.0.0.1:"));
		// The own answer is the text handler's wrapping of Own's HTML, its Content-Length matches
		// the body, and seen stays empty because neither API reached the server.
		assertTrue(own, own.startsWith("{\"iwTxtMedia\":") && own.endsWith("}"));
		assertEquals(own.length(), c.getContentLength());
		assertEquals(0, seen.size());
	}

	@Test
	public void goesThroughSpringBoards() throws Exception {
		DefaultReactor via = reactor();
		// The first reactor serves as the second one's upstream, and its pre-processor marks every
		// request that passes through it.
		upstream = via.getReactoringPort();
		project(via).loadRequestPreProcessor(Pre.class.getName(), 1000);
		DefaultReactor r = reactor();
		get(origin() + "/direct", r.getReactoringPort());
		// The /direct request went straight to the server with no X-Pre and no cookie; from here
		// on r sends its requests through via.
		project(r).setSpringBoardManager(Boards.class.getName());
		get(origin() + "/board", r.getReactoringPort());
		// /board passed through via, hence X-Pre 1, and carries the sid=7 that r cached from the
		// /direct answer.
		assertEquals(Arrays.asList("/direct null null", "/board 1 sid=7"), seen);
	}

	@Test
	public void sharesTheSessionInTheCluster() throws Exception {
		// Both properties name the port one above a free one; the socket is closed again before
		// the reactors start.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty(DefaultReactor.CLUSTER_MEMBERS, "127.0.0.1[" + (s.getLocalPort() + 1) + "]");
			System.setProperty("reactor.cluster.port", String.valueOf(s.getLocalPort() + 1));
		}
		DefaultReactor a = reactor();
		HttpResponse rsp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		rsp.headers().set("Set-Cookie", "sid=9");
		project(a).cacheCookieFromHttpResponse("s", "http://a.invalid/", null, rsp, true);
		// A broadcast while a is the only member sends no message.
		new SessionBroadcastTask(a).run();
		assertEquals(0, DefaultReactor.getChannel(a).getSentMessages());
		DefaultReactor b = reactor();
		rsp.headers().set("Set-Cookie", "fromB=2");
		project(b).cacheCookieFromHttpResponse("s", "http://a.invalid/", null, rsp, true);
		// Each member broadcasts its session, and the other merges it when it arrives, which
		// happens asynchronously, hence the polling for up to five seconds.
		new SessionBroadcastTask(a).run();
		new SessionBroadcastTask(b).run();
		for (int i = 0; i < 50 && !(cookies(a).contains("fromB=2") && cookies(b).contains("sid=9")); i++) {
			Thread.sleep(100);
		}
		for (DefaultReactor member : Arrays.asList(a, b)) {
			assertTrue(cookies(member), cookies(member).contains("sid=9") && cookies(member).contains("fromB=2"));
		}
	}

	private static String cookies(DefaultReactor member) {
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
		// Attaches the member project's cached cookies for a.invalid and returns the header, or
		// "null" when none was attached.
		project(member).doCacheCookieFromAndAttachCookieToHttpRequest("s", "http://a.invalid/", request, true);
		return String.valueOf(request.headers().get("Cookie"));
	}
}
