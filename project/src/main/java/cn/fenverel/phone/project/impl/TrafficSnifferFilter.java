package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.engine.HttpFiltersAdapter;
import cn.fenverel.phone.extension.reqrsp.WebPageManager;
import cn.fenverel.phone.user.exception.ApiKeyExpiredException;
import cn.fenverel.phone.user.exception.ApiKeyNotExistException;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.net.URISyntaxException;

class TrafficSnifferFilter extends HttpFiltersAdapter {
	private static final String[] STRINGS = { decode(""), decode("") };

	final CookieFiltersSource filtersSource;

	TrafficSnifferFilter(final CookieFiltersSource filtersSource) {
		super();
		this.filtersSource = filtersSource;
	}

	// Strings are stored XOR-encoded with a rolling five-value key
	private static String decode(final String encoded) {
		final int[] key = { 60, 51, 21, 39, 45 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	@Override
	public String getSessionIdFromRequestAfterProxyToServerRequest(
			final HttpRequest request) {
		return STRINGS[1];
	}

	@Override
	public void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(
			String sessionId, final HttpRequest request, boolean forMainPage) {
	}

	@Override
	public void cacheCookieFromHttpResponseBeforeServerToProxyResponse(
			final String sessionId, final String url, final String text,
			final HttpResponse response) {
		try {
			PhantomWebPageManager.getCookieManager(this.filtersSource.owner)
			.cacheCookieFromHttpResponse(sessionId,
					url, text, response, true);
		} catch (URISyntaxException | ApiKeyExpiredException | ApiKeyNotExistException e) {
			PhantomWebPageManager.getLogger().error(e.toString());
		}
	}

	@Override
	public HttpObject proxyToClientResponse(final HttpObject obj,
			final HttpRequest httpRequest, final String url) {
		HttpResponse response = null;
		//sniffer
		if (httpRequest == null || obj == null || !(obj instanceof FullHttpResponse)) {
			return obj;
		}
		response = (FullHttpResponse) obj;
		final WebPageManager.NetTrafficSniffer trafficSniffer = PhantomWebPageManager
				.getNetTrafficSniffer(this.filtersSource.owner);
		if (trafficSniffer != null && trafficSniffer.isSniffingEnabled()) {
			PhantomWebPageManager.getLogger().debug(STRINGS[0]);
			//add content type if absent
			HttpMessageUtils.setDefaultTxtContentTypeInHeaderIfNecessary(response);
			//send to sniffer
			final FullHttpResponse fullResp = (FullHttpResponse) response;
			trafficSniffer.sniffNetTrafficWhenBrowsingWebPages(url,
					HttpMessageUtils.copyBytesFromByteBuffer(fullResp.content()),
					HttpMessageUtils.getMessageContentCharset(fullResp, null),
					HttpMessageUtils.isTextContentMessage(fullResp));
		}
		return obj;
	}
}
