/*
 * Checks the bookkeeping of DefaultProjectImpl without persistence: the API registry with ids,
 * unique aliases and handler names, allowed request and response types, host and port replacement
 * in requests, and the calls to thread cleanup listeners. APIs are dynamic proxies that answer
 * only getId and the alias getter and setter, with the alias held in a one-element array.
 */
package cn.fenverel.phone.project.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.project.ResourceCleanupListener;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProjectRegistryTest {
	static Api api(final String id) {
		// A one-element array so the lambda can change the alias it captures.
		final String[] alias = { id };
		return (Api) Proxy.newProxyInstance(Api.class.getClassLoader(), new Class[] { Api.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getId": return id;
			case "getAliasName": return alias[0];
			case "setAliasName": alias[0] = (String) a[0]; return true;
			// Any other Api method returns null, which throws NullPointerException for a primitive
			// return type, so the project code under test may only rely on these three methods.
			default: return null;
			}
		});
	}

	@Test
	public void apiRegistry() {
		DefaultProjectImpl project = new DefaultProjectImpl("loc", null);
		Api a1 = api("a1"), a2 = api("a2");
		project.addApi(a1);
		project.addApi(a2);
		// Ids come back in the order the APIs were added.
		assertEquals(Arrays.asList("a1", "a2"), project.getApiIds());
		assertSame(a2, project.getApi("a2"));
		assertTrue(project.setApiAliasName("a1", "list"));
		// "list" already belongs to a1, so a2 cannot take it; the unknown id "nope" also gives
		// false.
		assertFalse("aliases are unique", project.setApiAliasName("a2", "list"));
		assertFalse(project.setApiAliasName("nope", "other"));
		assertSame(a1, project.getApiByAliasName("list"));
		assertNull(project.getApiByAliasName("other"));
		project.associateApiWithRspHandlerName("a2", "p.H");
		assertEquals("p.H", project.getRspHanlderClassBinaryName("a2"));
		assertNull(project.getRspHanlderClassBinaryName("a1"));
		assertTrue("an API with no handler gets the default", project.getRspHandler("a1", null, null) instanceof DefaultTxtRspHandler);
		project.addRootUrl("http://h/");
		assertEquals("[http://h/]", project.listRootUrls().toString());
		// After these changes the project reports itself dirty.
		assertTrue(project.isDirty());
	}

	@Test
	public void allowedTypesAndHostPortReplacement() {
		DefaultProjectImpl project = new DefaultProjectImpl("loc", null);
		assertTrue("nothing configured allows all", project.allowedReqAcceptType("image/png"));
		project.addReqAcceptType("text/html");
		project.addRspContentType("application/json");
		// A list header passes when one of its types is allowed, as text/html is here.
		assertTrue(project.allowedReqAcceptType("text/html,application/xhtml+xml"));
		assertFalse(project.allowedReqAcceptType("image/png"));
		// Parameters after the type are ignored: "application/json; charset=UTF-8" matches
		// application/json.
		assertTrue(project.allowedRspContentType("application/json; charset=UTF-8"));
		assertFalse(project.allowedRspContentType("text/css"));

		project.updateHostPortReplacementIndex("old.test:8080", "127.0.0.1:9090");
		HttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "http://old.test:8080/a?b=1");
		HttpHeaders.setHost(req, "old.test:8080");
		project.replaceHostPortIfNecessary(req);
		assertEquals("127.0.0.1:9090", HttpHeaders.getHost(req));
		assertEquals("http://127.0.0.1:9090/a?b=1", req.getUri());
		// A host that is not in the index is left as it is.
		HttpRequest other = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/x");
		HttpHeaders.setHost(other, "else.test");
		project.replaceHostPortIfNecessary(other);
		assertEquals("else.test", HttpHeaders.getHost(other));
	}

	@Test
	public void cleanupThreadResourceNotifiesEveryListener() {
		DefaultProjectImpl project = new DefaultProjectImpl("loc", null);
		final List<Object> seen = new ArrayList<Object>();
		ResourceCleanupListener l1 = evt -> seen.add("l1"), l2 = evt -> seen.add("l2");
		project.addThreadResourceCleanupListener(l1);
		project.addThreadResourceCleanupListener(l2);
		project.cleanupThreadResource();
		// Listeners are called in the order they were added, once each.
		assertEquals(Arrays.asList("l1", "l2"), seen);
	}
}
