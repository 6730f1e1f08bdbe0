/*
 * Exercises the cookie manager through its public calls: Set-Cookie headers of responses are
 * cached according to the policy, requests get matching cookies attached and hand over their own,
 * and the store can be listed, dumped as text, copied as session bytes, merged or synchronised
 * from another manager. The helpers build a Netty response or request, always under session id
 * "s1", and return the Cookie header the manager leaves on the request, so most checks are string
 * comparisons.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.fenverel.phone.project.SmartCookieManager;
import cn.fenverel.phone.project.SmartCookiePolicy;

import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpHeaders.Names;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class SmartCookieManagerTest {

	/**
	 * Adds each Set-Cookie value as a separate header, then caches them with caching allowed; the
	 * null argument is the text passed to the manager.
	 */
	private static void respond(SmartCookieManager manager, String url, String... setCookies) throws Exception {
		HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		for (String setCookie : setCookies) {
			response.headers().add(Names.SET_COOKIE, setCookie);
		}
		manager.cacheCookieFromHttpResponse("s1", url, null, response, true);
	}

	/**
	 * Returns the request's Cookie header after the manager has taken in the cookies already on it
	 * (storing them only when allowed is true) and attached the stored ones; the result is null
	 * when the header was never set.
	 */
	private static String attach(SmartCookieManager manager, String host, String uri, String cookie,
			boolean allowed) {
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, uri);
		if (cookie != null) {
			request.headers().set(Names.COOKIE, cookie);
		}
		manager.doCacheCookieFromAndAttachCookieToHttpRequest("s1", host, request, allowed);
		return request.headers().get(Names.COOKIE);
	}

	/**
	 * Captures what dumpContent writes as one string, so two managers can be compared.
	 */
	private static String dump(SmartCookieManager manager) {
		StringWriter out = new StringWriter();
		manager.dumpContent(new PrintWriter(out));
		return out.toString();
	}

	@Test
	public void cachesResponseCookiesUnderPolicy() throws Exception {
		SmartCookieManager all = new SmartCookieManagerImpl(SmartCookiePolicy.ACCEPT_ALL);
		respond(all, "http://www.a.com/x", "sid=1", "far=2; Domain=b.com");
		assertEquals(1, all.fetchCookies("www.a.com").size());
		assertEquals(1, all.fetchCookies("www.b.com").size());

		SmartCookieManager none = new SmartCookieManagerImpl(SmartCookiePolicy.ACCEPT_NONE);
		respond(none, "http://www.a.com/x", "sid=1");
		assertTrue(none.fetchCookies("www.a.com").isEmpty());

		SmartCookieManager origin = new SmartCookieManagerImpl();
		respond(origin, "www.a.com", "sid=1", "up=3; Domain=.a.com", "far=2; Domain=b.com");
		assertEquals(2, origin.fetchCookies("www.a.com").size());
		assertTrue(origin.fetchCookies("www.b.com").isEmpty());

		respond(origin, "www.a.com", "sid=1; Max-Age=0");
		assertEquals(1, origin.fetchCookies("www.a.com").size());
		assertEquals("up=3", attach(origin, "www.a.com", "/", null, true));
	}

	@Test
	public void responseCookiesNotCachedWhenNotAllowed() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		HttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.headers().add(Names.SET_COOKIE, "sid=1");
		// The last argument false means nothing is stored even though the Set-Cookie header is
		// present.
		manager.cacheCookieFromHttpResponse("s1", "www.a.com", null, response, false);
		assertTrue(manager.fetchCookies("www.a.com").isEmpty());
	}

	@Test
	public void attachesMatchingCookiesAndTakesInRequestCookies() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		// doc=2 is limited to /docs, so a request for /shop gets sid=1 alone, while a request for
		// /docs/x gets both.
		respond(manager, "http://www.a.com/login", "sid=1; Path=/", "doc=2; Path=/docs");
		assertEquals("sid=1", attach(manager, "www.a.com", "/shop?q=1", null, true));
		// An absolute URI is matched by its path too, and the request's own cookie own=9 stays in
		// the resulting header.
		String header = attach(manager, "www.a.com", "http://www.a.com/docs/x", "own=9", false);
		assertTrue(header, header.contains("sid=1") && header.contains("doc=2") && header.contains("own=9"));
		assertNull(attach(manager, "www.b.com", "/", null, true));
		// the request's own cookie is stored only when allowed, and wins over a stored one
		assertEquals(2, manager.fetchCookies("www.a.com").size());
		// Now stored: own=9 is new, making 3 cookies, and sid=5 replaces sid=1 instead of adding a
		// fourth.
		attach(manager, "www.a.com", "/", "own=9; sid=5", true);
		assertEquals(3, manager.fetchCookies("www.a.com").size());
		header = attach(manager, "www.a.com", "/", null, true);
		assertTrue(header, header.contains("own=9") && header.contains("sid=5") && !header.contains("sid=1"));
	}

	@Test
	public void fetchesCookiesOfDomain() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		respond(manager, "http://www.a.com/", "sid=1");
		respond(manager, "http://www.b.com/", "other=2");
		assertEquals(1, manager.fetchCookies("www.a.com").size());
		// the cookie string joins name and value with a hidden (empty) separator
		String cookie = (String) manager.fetchCookies("www.a.com").get(0);
		assertTrue(cookie, cookie.startsWith("sid") && cookie.endsWith("1"));
	}

	@Test
	public void sessionBytesRestoreSameCookies() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		// Max-Age, Secure and HttpOnly are set so that the session bytes must carry more than name
		// and value to make the dumps equal.
		respond(manager, "http://www.a.com/", "sid=1; Path=/; Max-Age=600; Secure; HttpOnly", "lang=en; Path=/");
		SmartCookieManager other = new SmartCookieManagerImpl();
		respond(other, "http://www.c.com/", "gone=1");
		other.restoreSession(manager.getSession());
		assertEquals(dump(manager), dump(other));
		assertTrue(other.fetchCookies("www.c.com").isEmpty());
		assertEquals(attach(manager, "www.a.com", "/", null, true), attach(other, "www.a.com", "/", null, true));
	}

	@Test
	public void synchronizesStateWithAnother() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		respond(manager, "http://www.a.com/", "sid=1");
		SmartCookieManager other = new SmartCookieManagerImpl();
		// The state is copied at this moment: a later deletion in manager through Max-Age=0 does
		// not reach other, which still sends sid=1.
		other.synchronizeStateWith(manager);
		assertEquals("sid=1", attach(other, "www.a.com", "/", null, true));
		respond(manager, "http://www.a.com/", "sid=1; Max-Age=0");
		assertEquals("sid=1", attach(other, "www.a.com", "/", null, true));
	}

	@Test
	public void mergedSessionKeepsTheLaterCreatedCookies() throws Exception {
		SmartCookieManagerImpl older = new SmartCookieManagerImpl();
		respond(older, "http://www.a.com/", "sid=old", "lang=en");
		// The pause gives the two sid cookies different creation times, so the merge has a later
		// one to keep.
		Thread.sleep(5);
		SmartCookieManagerImpl manager = new SmartCookieManagerImpl();
		respond(manager, "http://www.a.com/", "sid=new");
		// Merging in either direction keeps sid=new, the later created, and adds lang=en, which
		// only the older manager had.
		manager.mergeSession(older.getSession());
		assertEquals("sid=new; lang=en", attach(manager, "www.a.com", "/", null, true));
		older.mergeSession(manager.getSession());
		assertEquals("sid=new; lang=en", attach(older, "www.a.com", "/", null, true));
	}

	@Test
	public void dumpsContent() throws Exception {
		SmartCookieManager manager = new SmartCookieManagerImpl();
		respond(manager, "http://www.a.com/", "sid=1");
		String dump = dump(manager);
		assertTrue(dump, dump.startsWith("//www.a.com") && dump.contains("sid") && dump.contains("www.a.com"));
	}
}
