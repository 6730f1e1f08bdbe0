/*
 * Drives the DefaultApiFactory end to end. An Api is captured from a Netty request, its outgoing
 * request is rebuilt from another incoming one, responses pass through small text and image
 * handlers, samples are bound and served, and the Api is saved to an in-memory persistent manager.
 * The static helpers build full requests carrying a fixed Host and X-Token header and full
 * responses with a Content-Type, and ApiRulesTest reuses them.
 */
package cn.fenverel.phone.api.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.ImmutableParams;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.extension.response.impl.ImageRspHandler;
import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;
import cn.fenverel.phone.extension.response.impl.TxtRspHandler;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ApiJobsTest {

	/**
	 * Response object with one field, so the JSON formatter writes it as {"title":...}.
	 */
	static class Page extends TxtBaseResponse {
		String title;
	}

	/**
	 * Text handler that always reports the Login state and turns the content into a Page. The
	 * Page's title is the text with HTML tags removed, so <b>Hi</b> gives Hi.
	 */
	static class Txt extends TxtRspHandler {
		@Override
		protected TxtRspObject processTxtRspContent(RspState state, String content) {
			Page page = new Page();
			page.title = removeAllHtmlTags(content);
			return page;
		}

		@Override
		protected RspState checkTxtRspContentState(String content) {
			return RspState.Login;
		}
	}

	/**
	 * Image handler that replaces any image body with the two bytes 9, 9, so a test can tell the
	 * transformed body from the upstream one.
	 */
	static class Img extends ImageRspHandler {
		@Override
		protected byte[] processImageRspContent(RspState state, byte[] content) {
			return new byte[] { 9, 9 };
		}
	}

	/**
	 * A null body becomes an empty buffer, and a null contentType leaves Content-Type unset, as
	 * the GET cases need.
	 */
	static FullHttpRequest request(HttpMethod method, String uri, String contentType, String body) {
		FullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, uri,
				Unpooled.copiedBuffer(body == null ? "" : body, StandardCharsets.UTF_8));
		req.headers().set("Host", "shop.test:8080");
		req.headers().set("X-Token", "t1");
		if (contentType != null) {
			req.headers().set("Content-Type", contentType);
		}
		return req;
	}

	static FullHttpResponse response(HttpResponseStatus status, String contentType, byte[] body) {
		FullHttpResponse rsp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.copiedBuffer(body));
		rsp.headers().set("Content-Type", contentType);
		return rsp;
	}

	static String body(FullHttpRequest req) {
		return req.content().toString(StandardCharsets.UTF_8);
	}

	static String body(FullHttpResponse rsp) {
		return rsp.content().toString(StandardCharsets.UTF_8);
	}

	/**
	 * Collects values in the order of getParamNames, for cases where the test does not know a
	 * parameter's name.
	 */
	static List<String> values(ImmutableParams params) {
		List<String> values = new ArrayList<String>();
		for (Object name : params.getParamNames()) {
			values.add(params.getParam((String) name));
		}
		return values;
	}

	@Test
	public void capturesAnApiFromARequest() {
		// Host and port are taken from the Host header, and the path is taken without its query.
		DefaultApiImpl get = (DefaultApiImpl) new DefaultApiFactory().buildApi(
				request(HttpMethod.GET, "http://shop.test:8080/list?id=7&flag", null, null));
		HttpRequestWrapper holder = DefaultApiImpl.requestHolderOf(get);
		assertEquals("shop.test:8080", holder.getHostPort());
		assertEquals("/list", holder.getRequestPath());
		assertTrue(holder.getHeaders().getHeader("X-Token").contains("t1"));
		ImmutableParams query = get.getImmutableQueryParams();
		assertEquals("7", query.getParam("id"));
		// The key flag has no value, so it is stored with flag as its value under another name:
		// lookup by name fails, yet it is counted and listed among the values.
		assertFalse(query.containsName("flag"));
		assertEquals(2, query.count());
		assertTrue(values(query).contains("flag"));
		assertFalse(get.isTextualRequest());

		// Form bodies are split into parameters, but values stay percent-encoded, as pw shows.
		DefaultApiImpl form = (DefaultApiImpl) new DefaultApiFactory().buildApi(
				request(HttpMethod.POST, "/login", "application/x-www-form-urlencoded", "user=ann&pw=a%26b"));
		assertTrue(form.isTextualRequest());
		assertEquals("ann", form.getImmutableRequestContent().getParam("user"));
		assertEquals("a%26b", form.getImmutableRequestContent().getParam("pw"));

		String json = "{\"name\":\"x\",\"age\":1,\"vip\":false}";
		// A JSON body is not split; it is kept as a single value holding the whole text.
		DefaultApiImpl posted = (DefaultApiImpl) new DefaultApiFactory().buildApi(
				request(HttpMethod.POST, "/find", "application/json", json));
		assertEquals(Collections.singletonList(json), values(posted.getImmutableRequestContent()));
	}

	@Test
	public void rebuildsTheOutgoingRequest() {
		DefaultApiImpl api = (DefaultApiImpl) new DefaultApiFactory().buildApi(
				request(HttpMethod.POST, "/find?v=1", "application/json", "{\"name\":\"x\",\"age\":1,\"vip\":false,\"ratio\":0.5}"));
		// The JSON body captured at build time serves as a template. Values from the other
		// request's query replace those with matching names, numbers and booleans stay unquoted,
		// and the path stays /find.
		FullHttpRequest out = api.buildHttpRequest(
				request(HttpMethod.GET, "/other?name=bob&age=30&vip=true&ratio=2.5", null, null), null, null, null);
		assertEquals("{\"name\":\"bob\",\"age\":30,\"vip\":true,\"ratio\":2.5}", body(out));
		assertTrue(out.getUri(), out.getUri().startsWith("/find"));

		// q came encoded, so it is stored decoded as "a b" and written back as a+b. raw came
		// unencoded, so its comma is kept as it is.
		DefaultApiImpl listing = (DefaultApiImpl) new DefaultApiFactory().buildApi(
				request(HttpMethod.GET, "/list?q=a%20b&raw=x,y", null, null));
		assertEquals("/list?q=a+b&raw=x,y", listing.buildHttpRequest(request(HttpMethod.GET, "/list", null, null), null, null, null).getUri());
		assertEquals("a b", listing.getImmutableQueryParams().getParam("q"));

		Api paged = new DefaultApiFactory().buildApi(request(HttpMethod.GET, "/v1/items/list", null, null));
		// Group 1 of the pattern matches v1; mapping it to /v2/ in the call below turns
		// /v1/items/list into /v2/items/list.
		assertTrue(DefaultApiImpl.requestHolderOf((DefaultApiImpl) paged).setReqUriReplacementPatternStr("/(v1)/(items)"));
		Map<Integer, String> groups = new HashMap<Integer, String>();
		groups.put(1, "/v2/");
		FullHttpRequest moved = paged.buildHttpRequest(request(HttpMethod.GET, "/v1/items/list", null, null), groups, null, null);
		assertEquals("/v2/items/list", moved.getUri());
	}

	@Test
	public void transformsAResponse() {
		Api api = new DefaultApiFactory().buildApi(request(HttpMethod.GET, "/page", null, null));
		// The text handler's Page is formatted without a root, so <b>Hi</b> becomes {"title":"Hi"}
		// and the status stays OK.
		HttpResponse txt = api.transformHttpRspContent(
				response(HttpResponseStatus.OK, "text/html; charset=UTF-8", "<b>Hi</b>".getBytes(StandardCharsets.UTF_8)),
				new Txt(), TxtRspContentFormater.JSON, ApiRspContentType.TXT);
		assertEquals(HttpResponseStatus.OK, txt.getStatus());
		assertEquals("{\"title\":\"Hi\"}", body((FullHttpResponse) txt));

		HttpResponse img = api.transformHttpRspContent(response(HttpResponseStatus.OK, "image/png", new byte[] { 1, 2, 3 }),
				new Img(), TxtRspContentFormater.JSON, ApiRspContentType.IMAGE);
		assertArrayEquals(new byte[] { 9, 9 }, ((FullHttpResponse) img).content().array());

		// A response with headers only has no content to transform, and the same object comes
		// back.
		HttpResponse head = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		assertSame(head, api.transformHttpRspContent(head, new Txt(), TxtRspContentFormater.JSON, ApiRspContentType.TXT));
	}

	@Test
	public void bindsAndServesSamples() {
		Api api = new DefaultApiFactory().buildApi(request(HttpMethod.GET, "/page?q=abc", null, null));
		// No sample has been bound yet, so no original sample is returned.
		assertNull(api.getOriginalSampleResponse());
		FullHttpResponse sample = response(HttpResponseStatus.OK, "text/html", "<i>Yo</i>".getBytes(StandardCharsets.UTF_8));
		sample.headers().set("Content-Length", 9);
		api.bindSampleResponse(sample);
		assertEquals("<i>Yo</i>", body(api.getOriginalSampleResponse()));
		// The sample is transformed like a live response, and its Content-Length follows the new
		// body: the 9 bytes of <i>Yo</i> become the 14 of {"title":"Yo"}.
		FullHttpResponse transformed = api.getTransformedSampleResponse(new Txt(), TxtRspContentFormater.JSON);
		assertEquals("{\"title\":\"Yo\"}", body(transformed));
		assertEquals("14", transformed.headers().get("Content-Length"));
		// Sample request parameters are served as JSON under params; here that is the query q=abc.
		assertEquals("{\"params\":{\"q\":\"abc\"}}", body(api.getSampleReqParams(TxtRspContentFormater.JSON)));
	}

	@Test
	public void saveHandsEntityAndSamplesToThePersistentMgr() {
		Api api = new DefaultApiFactory().buildApi(request(HttpMethod.POST, "/login", "application/x-www-form-urlencoded", "user=ann"));
		api.bindSampleResponse(response(HttpResponseStatus.OK, "text/html", "ok".getBytes(StandardCharsets.UTF_8)));
		// The alias is set on the captured request content so that the saved entity can be checked
		// for it.
		DefaultApiImpl.requestHolderOf((DefaultApiImpl) api).getRequestContent().setAliasNameFor("user", "account");
		final Map<String, byte[]> stored = new HashMap<String, byte[]>();
		// The manager records what save hands it: the raw sample request body, the raw sample
		// response body, and an entity text holding the Api's id and the parameter alias.
		api.save(new ApiPersistentMgr() {
			public byte[] getApiEntityData() { return stored.get("entity"); }
			public byte[] getSampleReqData() { return null; }
			public byte[] getSampleRspData() { return null; }
			public byte[] getAdditionalSampleReqData(int index) { return null; }
			public byte[] getAdditionalSampleRspData(int index) { return null; }
			public boolean storeSampleReqData(byte[] data) { stored.put("req", data); return true; }
			public boolean storeSampleRspData(byte[] data) { stored.put("rsp", data); return true; }
			public boolean storeAdditionalSampleReqData(byte[] data, int index) { return true; }
			public boolean storeAdditionalSampleRspData(byte[] data, int index) { return true; }
			public boolean storeApiEntityData(byte[] data) { stored.put("entity", data); return true; }
		});
		assertEquals("user=ann", new String(stored.get("req"), StandardCharsets.UTF_8));
		assertEquals("ok", new String(stored.get("rsp"), StandardCharsets.UTF_8));
		String xml = new String(stored.get("entity"), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains(api.getId()) && xml.contains("account"));
	}

	@Test
	public void aliasMustBeNonBlankWithoutSpaces() {
		Api api = new DefaultApiFactory().buildApi(request(HttpMethod.GET, "/a", null, null));
		// An alias without spaces is accepted. A rejected alias, whether it contains a space or is
		// blank, leaves getAliasName returning the Api's id, even after an earlier alias was
		// accepted.
		assertTrue(api.setAliasName("list_items"));
		assertEquals("list_items", api.getAliasName());
		assertFalse(api.setAliasName("two words"));
		assertEquals(api.getId(), api.getAliasName());
		assertFalse(api.setAliasName("  "));
		assertEquals(api.getId(), api.getAliasName());
	}
}
