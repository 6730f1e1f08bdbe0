package cn.fenverel.phone.engine;

import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.google.common.net.HostAndPort;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters doing nothing by themselves. Besides LittleProxy's callbacks they offer the engine's
 * hooks, called from those callbacks: the session and cookie hooks when the request goes to the
 * server and when its response comes back, and a response hook that knows the request and its URL
 * when the response goes to the client. The request is handed over by the
 * {@link HttpFiltersSourceAdapter} that made the filters.
 */
public class HttpFiltersAdapter implements HttpFilters {

	private static final Logger logger = LoggerFactory.getLogger(HttpFiltersAdapter.class);

	protected HttpRequest originalRequest = null;
	protected ChannelHandlerContext ctx = null;
	private boolean locationHeaderQuickup = false;
	private String sessionId = null;

	void bind(HttpRequest originalRequest, ChannelHandlerContext ctx, boolean locationHeaderQuickup) {
		this.originalRequest = originalRequest;
		this.ctx = ctx;
		this.locationHeaderQuickup = locationHeaderQuickup;
	}

	/**
	 * The session the request belongs to, asked when the request goes to the server.
	 */
	public String getSessionIdFromRequestAfterProxyToServerRequest(HttpRequest request) {
		return null;
	}

	/**
	 * Called with the request going to the server, so that its cookies are cached and the cached
	 * ones attached; forMainPage tells a page (accepting text/html) from its resources.
	 */
	public void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(String sessionId,
			HttpRequest request, boolean forMainPage) {
	}

	/**
	 * Called with the server's response before the other filters see it, with the arguments in the
	 * order SmartCookieManager.cacheCookieFromHttpResponse takes them: the session id, the full
	 * request URL and the response text (null unless the response is whole).
	 */
	public void cacheCookieFromHttpResponseBeforeServerToProxyResponse(String sessionId, String url, String text,
			HttpResponse response) {
	}

	/**
	 * Called with each response object going to the client, with the request and its full URL.
	 */
	public HttpObject proxyToClientResponse(HttpObject httpObject, HttpRequest httpRequest, String url) {
		return httpObject;
	}

	@Override
	public HttpResponse clientToProxyRequest(HttpObject httpObject) {
		return null;
	}

	@Override
	public HttpResponse proxyToServerRequest(HttpObject httpObject) {
		if (httpObject instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) httpObject;
			sessionId = getSessionIdFromRequestAfterProxyToServerRequest(request);
			String accept = request.headers().get(HttpHeaders.Names.ACCEPT);
			doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(sessionId, request,
					accept != null && accept.contains("text/html"));
		}
		return null;
	}

	@Override
	public void proxyToServerRequestSending() {
	}

	@Override
	public void proxyToServerRequestSent() {
	}

	@Override
	public HttpObject serverToProxyResponse(HttpObject httpObject) {
		if (httpObject instanceof HttpResponse && originalRequest != null) {
			HttpResponse response = (HttpResponse) httpObject;
			String text = response instanceof FullHttpResponse
					? ((FullHttpResponse) response).content().toString(HttpMessageUtils.getMessageContentCharset(response, null)) : null;
			cacheCookieFromHttpResponseBeforeServerToProxyResponse(sessionId, getFullRequestUrl(), text, response);
			if (locationHeaderQuickup && response instanceof FullHttpResponse) {
				return quickupLocation((FullHttpResponse) response);
			}
		}
		return httpObject;
	}

	@Override
	public void serverToProxyResponseTimedOut() {
	}

	@Override
	public void serverToProxyResponseReceiving() {
	}

	@Override
	public void serverToProxyResponseReceived() {
	}

	@Override
	public HttpObject proxyToClientResponse(HttpObject httpObject) {
		if (originalRequest == null) {
			return httpObject;
		}
		return proxyToClientResponse(httpObject, originalRequest, getFullRequestUrl());
	}

	@Override
	public void proxyToServerConnectionQueued() {
	}

	/**
	 * Resolves the server here: LittleProxy's own resolution calls a Guava method that the Guava
	 * of this build no longer has. An address that does not resolve stays unresolved, so the
	 * connection fails as for any unreachable server.
	 */
	@Override
	public InetSocketAddress proxyToServerResolutionStarted(String resolvingServerHostAndPort) {
		HostAndPort hostAndPort = HostAndPort.fromString(resolvingServerHostAndPort);
		return new InetSocketAddress(hostAndPort.getHost(), hostAndPort.getPortOrDefault(80));
	}

	@Override
	public void proxyToServerResolutionFailed(String hostAndPort) {
	}

	@Override
	public void proxyToServerResolutionSucceeded(String serverHostAndPort, InetSocketAddress resolvedRemoteAddress) {
	}

	@Override
	public void proxyToServerConnectionStarted() {
	}

	@Override
	public void proxyToServerConnectionSSLHandshakeStarted() {
	}

	@Override
	public void proxyToServerConnectionFailed() {
	}

	@Override
	public void proxyToServerConnectionSucceeded(ChannelHandlerContext serverCtx) {
	}

	private String getFullRequestUrl() {
		String uri = originalRequest.getUri();
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			return uri;
		}
		boolean secure = ctx != null && ctx.pipeline().get(SslHandler.class) != null;
		return (secure ? "https://" : "http://") + HttpHeaders.getHost(originalRequest, "") + uri;
	}

	/**
	 * Answers a redirect of a GET with the page its Location header points to, fetched here.
	 */
	private HttpObject quickupLocation(FullHttpResponse response) {
		String location = response.headers().get(HttpHeaders.Names.LOCATION);
		int status = response.getStatus().code();
		if (location == null || status < 300 || status >= 400 || !HttpMethod.GET.equals(originalRequest.getMethod())) {
			return response;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(getFullRequestUrl()), location).openConnection();
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] content = in == null ? new byte[0] : IOUtils.toByteArray(in);
			FullHttpResponse followed = new DefaultFullHttpResponse(response.getProtocolVersion(),
					HttpResponseStatus.valueOf(code), Unpooled.wrappedBuffer(content));
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				String name = header.getKey();
				if (name != null && !name.equalsIgnoreCase(HttpHeaders.Names.TRANSFER_ENCODING)
						&& !name.equalsIgnoreCase(HttpHeaders.Names.CONNECTION)) {
					followed.headers().set(name, header.getValue());
				}
			}
			HttpHeaders.setContentLength(followed, content.length);
			return followed;
		} catch (IOException e) {
			logger.warn("Location " + location + " not followed: " + e);
			return response;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
