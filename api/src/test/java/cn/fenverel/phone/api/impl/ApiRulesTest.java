/*
 * Pins down the rules below the Api. It covers how the query decoder's flags let the encoder
 * rebuild a query as it came, and how JSON templates are filled. It also checks when the formatter
 * wraps output in a root, which charset decodes responses and which one is written, and how error
 * responses are handled.
 */
package cn.fenverel.phone.api.impl;

import static org.junit.Assert.*;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.ApiRspContentType;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.engine.impl.SmartQueryStringDecoder;
import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ApiRulesTest {

	@Test
	public void decoderFlagsRebuildTheQueryAsItCame() {
		// Both ; and & separate parameters, and names keep their order. a is marked as ending a
		// semicolon section and c as a key without a value. Only d, which came percent-encoded,
		// must be encoded again.
		SmartQueryStringDecoder decoder = new SmartQueryStringDecoder("/p?a=1;b=x,y&c&d=%7Bz%7D");
		Map<String, List<String>> params = decoder.parameters();
		assertEquals(Arrays.asList("a", "b", "c", "d"), Arrays.asList(params.keySet().toArray()));
		assertEquals("{z}", params.get("d").get(0));
		assertTrue(decoder.isSemicolonSectionTail("a"));
		assertFalse(decoder.isSemicolonSectionTail("b"));
		assertTrue(decoder.isSingleKey("c"));
		assertFalse(decoder.shouldBeEncoded("b"));
		assertTrue(decoder.shouldBeEncoded("d"));

		// Feeding back each value with the decoder's flags, using null for a single key, yields
		// the original query text.
		SmartQueryStringEncoder encoder = new SmartQueryStringEncoder("/p", StandardCharsets.UTF_8);
		for (String name : params.keySet()) {
			encoder.addParam(name, decoder.isSingleKey(name) ? null : params.get(name).get(0),
					decoder.shouldBeEncoded(name), decoder.isSemicolonSectionTail(name));
		}
		assertEquals("/p?a=1;b=x,y&c&d=%7Bz%7D", encoder.toString());

		// With no path and with URI decoding turned off, the value stays %7Bz%7D as given and is
		// not marked for encoding.
		SmartQueryStringDecoder raw = new SmartQueryStringDecoder("d=%7Bz%7D", StandardCharsets.UTF_8, false);
		raw.decodingUri(false);
		assertEquals("%7Bz%7D", raw.parameters().get("d").get(0));
		assertFalse(raw.shouldBeEncoded("d"));
	}

	@Test
	public void jsonTemplatePrefersFullPathsAndFillsNestedJsonStrings() {
		// user.age matches the full path and wins over age, and name fills the nested user.name. k
		// fills a key inside the JSON held in the string meta, and false stays a boolean. n is
		// absent, so 2 stays.
		DefaultParams params = new DefaultParams();
		params.addParam("user.age", "5", true, false);
		params.addParam("age", "6", true, false);
		params.addParam("name", "zed", true, false);
		params.addParam("k", "false", true, false);
		String filled = JsonReplacer.fillTemplate(
				"{\"user\":{\"age\":1,\"name\":\"a\"},\"meta\":\"{\\\"k\\\":true}\",\"n\":2}", params);
		assertEquals("{\"user\":{\"age\":5,\"name\":\"zed\"},\"meta\":\"{\\\"k\\\":false}\",\"n\":2}", filled);
		assertEquals("{\"n\":2}", JsonReplacer.fillTemplate("{\"n\":2}", params));
		// Once n is given, 2.5 replaces 2 as a number, while null values in the template stay
		// null.
		params.addParam("n", "2.5", true, false);
		assertEquals("{\"gone\":null,\"n\":2.5}", JsonReplacer.fillTemplate("{\"gone\":null,\"n\":2}", params));
	}

	@Test
	public void formatterWrapsInTheObjectNameOnlyWhenAskedAndSetsJsonType() {
		TxtBaseResponse page = new TxtBaseResponse();
		page.setObjectName("page");
		assertEquals("{}", TxtRspContentFormater.JSON.doFormat(page));
		// The flag lives on the shared JSON constant, so it is reset in finally to keep other
		// tests' output unwrapped.
		TxtRspContentFormater.JSON.keepSpecificJsonClosure(true);
		try {
			assertEquals("{\"page\":{}}", TxtRspContentFormater.JSON.doFormat(page));
		} finally {
			TxtRspContentFormater.JSON.keepSpecificJsonClosure(false);
		}
		HttpHeaders headers = new DefaultHttpHeaders();
		TxtRspContentFormater.JSON.fixContentType(headers, "UTF-8");
		assertEquals("application/json; charset=UTF-8", headers.get("Content-Type"));
	}

	@Test
	public void sampleCharsetDecodesLaterResponsesAndOutputIsUtf8() {
		Charset gbk = Charset.forName("GBK");
		Api api = new DefaultApiFactory().buildApi(ApiJobsTest.request(HttpMethod.GET, "/cn", null, null));
		// The GBK charset of the sample becomes the Api's decoding charset for later responses.
		api.bindSampleResponse(ApiJobsTest.response(HttpResponseStatus.OK, "text/html; charset=GBK", "<p>样例</p>".getBytes(gbk)));
		assertEquals(gbk, api.getRspContentDecodingCharset());
		FullHttpResponse out = (FullHttpResponse) api.transformHttpRspContent(
				ApiJobsTest.response(HttpResponseStatus.OK, "text/html; charset=GBK", "<p>你好</p>".getBytes(gbk)),
				new ApiJobsTest.Txt(), TxtRspContentFormater.JSON, ApiRspContentType.TXT);
		// Live output is written as UTF-8 with a matching Content-Type, while the transformed
		// sample is read back as GBK.
		assertEquals("{\"title\":\"你好\"}", ApiJobsTest.body(out));
		assertEquals("{\"title\":\"样例\"}", api.getTransformedSampleResponse(new ApiJobsTest.Txt(), TxtRspContentFormater.JSON).content().toString(gbk));
		assertEquals("application/json; charset=UTF-8", out.headers().get("Content-Type"));
	}

	@Test
	public void errorResponsesPassThroughOrOnlyGetTheirStatusMapped() {
		Api api = new DefaultApiFactory().buildApi(ApiJobsTest.request(HttpMethod.GET, "/f", null, null));
		FullHttpResponse missing = ApiJobsTest.response(HttpResponseStatus.NOT_FOUND, "image/png", new byte[] { 1 });
		// A 404 comes back as the same object, with its status unchanged.
		assertSame(missing, api.transformHttpRspContent(missing, new ApiJobsTest.Txt(), TxtRspContentFormater.JSON, ApiRspContentType.TXT));
		assertEquals(HttpResponseStatus.NOT_FOUND, missing.getStatus());

		// With a non-text sample bound, a failing text response comes back as the same object.
		// Only its status changes, to OK, and its body is untouched.
		api.bindSampleResponse(ApiJobsTest.response(HttpResponseStatus.OK, "application/pdf", new byte[] { 2 }));
		FullHttpResponse failed = ApiJobsTest.response(HttpResponseStatus.INTERNAL_SERVER_ERROR, "text/html", "<b>x</b>".getBytes(StandardCharsets.UTF_8));
		HttpResponse out = api.transformHttpRspContent(failed, new ApiJobsTest.Txt(), TxtRspContentFormater.JSON, ApiRspContentType.TXT);
		assertSame(failed, out);
		assertEquals(HttpResponseStatus.OK, out.getStatus());
		assertEquals("<b>x</b>", ApiJobsTest.body(failed));
	}
}
