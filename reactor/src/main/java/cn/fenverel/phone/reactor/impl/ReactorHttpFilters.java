/*
 * Holds the state of one proxied exchange: clientToProxyRequest runs first and records the
 * request, the matched API, its handler and whether the answer was made locally. The cookie hooks
 * and proxyToClientResponse later read those fields. The project is looked up through the reactor
 * on every call rather than kept, so each hook sees the reactor's current project. Private helpers
 * convert between Netty messages and the extension's Iw request and response types, and copy a
 * rebuilt request over the original in place.
 */
package cn.fenverel.phone.reactor.impl;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.engine.HttpFiltersAdapter;
import cn.fenverel.phone.extension.reqrsp.IwParam;
import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.Pair;
import cn.fenverel.phone.extension.reqrsp.ReqRspHandler;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwParam;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwRequest;
import cn.fenverel.phone.extension.request.RequestPreProcessor;
import cn.fenverel.phone.extension.response.Context;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.impl.DefaultContext;
import cn.fenverel.phone.project.Project;
import cn.fenverel.phone.utils.HttpMessageUtils;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The reactor's filters for one request. Every request goes through the project's request
 * preprocessor, host-port replacement and cookies. A request whose last path segment is the alias
 * of one of the project's APIs is rebuilt as that API's request and its response is transformed by
 * the API's handler; a handler that performs requests itself answers without the upstream server.
 * Other responses get the project's image and media-link handling.
 */
class ReactorHttpFilters extends HttpFiltersAdapter {

	/** The request parameter whose value the handlers find as the API key. */
	static final String APIKEY_PARAM = "apikey";

	/**
	 * Gives access to the reactor whose project and ports every hook uses.
	 */
	final ReactorFiltersSource source;
	/**
	 * Set by clientToProxyRequest and read by the response cookie hook, which takes its URL from
	 * this request rather than from its own url argument.
	 */
	private HttpRequest request;
	/**
	 * Non-null when the last path segment named an API alias; proxyToClientResponse then
	 * transforms the upstream answer through it.
	 */
	private Api api;
	private RspHandler handler;
	/**
	 * True once a ReqRspHandler answered locally; its response was already transformed, so
	 * proxyToClientResponse passes it through untouched.
	 */
	private boolean answered = false;

	ReactorHttpFilters(ReactorFiltersSource source) {
		this.source = source;
	}

	private Project project() {
		return DefaultReactor.getProject(source.reactor);
	}

	@Override
	public HttpResponse clientToProxyRequest(HttpObject httpObject) {
		// Only the HttpRequest head of a request is processed; any other object returns null and
		// goes on unchanged.
		if (!(httpObject instanceof HttpRequest)) {
			return null;
		}
		request = (HttpRequest) httpObject;
		Project project = project();
		RequestPreProcessor preProcessor = project.getRequestPreProcessor();
		if (preProcessor != null) {
			// The pre-processor may change the request in place and return null, or return a
			// replacement; only a different FullHttpRequest is copied over, and any other return
			// value is ignored.
			FullHttpMessage processed = preProcessor.preprocessRequest(request.getUri(),
					request.getProtocolVersion().text(), request);
			if (processed instanceof FullHttpRequest && processed != request) {
				copyInto((FullHttpRequest) processed, request);
			}
		}
		// For /app/news?q=2 the path is /app/news and the alias looked up is news; a path ending
		// in / gives an empty alias.
		String path = HttpMessageUtils.getRequestPathWithoutQueryString(request.getUri());
		api = project.getApiByAliasName(StringUtils.substringAfterLast(path, "/"));
		if (api != null) {
			handler = project.getRspHandler(api.getId(), buildContext(request, path), null);
			// The API builds a new request from the client's, and host-port replacement is applied
			// to that new request, not to the original.
			FullHttpRequest apiRequest = api.buildHttpRequest(request, null, null, null);
			project.replaceHostPortIfNecessary(apiRequest);
			if (handler instanceof ReqRspHandler) {
				answered = true;
				// The handler performs the request itself, so nothing is sent upstream; its answer
				// is converted, transformed and returned to the client directly.
				IwResponse iwResponse = ((ReqRspHandler) handler).sendRequest(toIwRequest(apiRequest));
				return withContentLength(api.transformHttpRspContent(toHttpResponse(iwResponse), handler,
						project.getTxtRspContentFormater(), api.getRspContentType()));
			}
			// Otherwise the original request object takes over the API request's method, URI,
			// headers and body, so the rebuilt request is what goes on.
			copyInto(apiRequest, request);
		} else {
			project.replaceHostPortIfNecessary(request);
		}
		return null;
	}

	@Override
	public String getSessionIdFromRequestAfterProxyToServerRequest(HttpRequest request) {
		// Every request through a reactor uses one cookie session, keyed by the project's id.
		return project().getId();
	}

	@Override
	public void doCacheCookieFromAndAttachCookieToHttpRequestAfterProxyToServerRequest(String sessionId,
			HttpRequest request, boolean forMainPage) {
		// Caching the request's own cookies is always allowed here, whatever forMainPage is.
		project().doCacheCookieFromAndAttachCookieToHttpRequest(sessionId,
				HttpMessageUtils.getFullRequestUri(request), request, true);
	}

	@Override
	public void cacheCookieFromHttpResponseBeforeServerToProxyResponse(String sessionId, String url, String text,
			HttpResponse response) {
		// The url argument is not used; the full URI of the request recorded in
		// clientToProxyRequest is used instead.
		project().cacheCookieFromHttpResponse(sessionId, HttpMessageUtils.getFullRequestUri(request), text, response,
				true);
	}

	@Override
	public HttpObject proxyToClientResponse(HttpObject httpObject, HttpRequest httpRequest, String url) {
		// Locally answered responses and objects that are not responses go out as they are.
		if (answered || !(httpObject instanceof HttpResponse)) {
			return httpObject;
		}
		Project project = project();
		HttpResponse response = (HttpResponse) httpObject;
		if (api != null) {
			return withContentLength(api.transformHttpRspContent(response, handler, project.getTxtRspContentFormater(),
					api.getRspContentType()));
		}
		// For other responses, images may be transformed and cached, and anything else goes to the
		// media-link rewrite with the request's host and port and the response charset, falling
		// back to the default charset.
		if (HttpMessageUtils.isImageContentMessage(response)) {
			return project.transformAndCacheImgRspIfNecessary(url, response, null);
		}
		return project.fixMediaUrlsTobeFullPath4RspIfNecessary(response, httpRequest,
				HttpMessageUtils.identifyHostAndPort(httpRequest),
				HttpMessageUtils.getMessageContentCharset(response, HttpMessageUtils.DEFAULT_CHARSET));
	}

	/**
	 * The context of the API's handler: the reactor's and the shadow reactor's host:port with
	 * scheme, the request context path and the API key.
	 */
	private Context buildContext(HttpRequest request, String path) {
		DefaultContext context = new DefaultContext(new HashMap<String, String>(), project().getIwResources());
		// The host is the local address the client connected to when the channel context is known;
		// otherwise it is the request's Host header, or empty when that is absent.
		String host = ctx != null && ctx.channel().localAddress() instanceof InetSocketAddress
				? ((InetSocketAddress) ctx.channel().localAddress()).getAddress().getHostAddress()
				: HttpHeaders.getHost(request, "");
		context.setContextInfo(Context.REACTOR_HOSTPORT_WITH_SCHEME,
				"http://" + host + ":" + source.reactor.getReactoringPort());
		context.setContextInfo(Context.SHADOW_REACTOR_HOSTPORT_WITH_SCHEME,
				"http://" + host + ":" + source.reactor.getShadowReactoringPort());
		// For /app/own the context path is /app; a path with no slash at all is kept whole.
		context.setContextInfo(Context.REQUEST_CONTEXT_PATH, StringUtils.substringBeforeLast(path, "/"));
		List<String> apikey = new QueryStringDecoder(request.getUri()).parameters().get(APIKEY_PARAM);
		// Set to empty first so the entry exists even without a key; with ?apikey=k1&apikey=k2
		// only k1 is used.
		context.setContextInfo(Context.APIKEY_PARAM, "");
		if (apikey != null) {
			context.setContextInfo(Context.APIKEY_NAME, APIKEY_PARAM);
			context.setContextInfo(Context.APIKEY_VALUE, apikey.get(0));
			// the handlers append this to the media links they write
			context.setContextInfo(Context.APIKEY_PARAM, "&" + APIKEY_PARAM + "=" + apikey.get(0));
		}
		return context;
	}

	/**
	 * Copies version, method, URI and headers in place, so callers keep using the same request
	 * object; the body is replaced only when the target is itself a full request and a different
	 * object, and it is read through a duplicate so the source's reader index stays put.
	 */
	private static void copyInto(FullHttpRequest from, HttpRequest to) {
		to.setProtocolVersion(from.getProtocolVersion());
		to.setMethod(from.getMethod());
		to.setUri(from.getUri());
		// set replaces every header already on the target with the source's.
		to.headers().set(from.headers());
		if (to instanceof FullHttpRequest && to != from) {
			((FullHttpRequest) to).content().clear().writeBytes(from.content().duplicate());
		}
	}

	private static IwRequest toIwRequest(FullHttpRequest request) {
		// Scheme, host, port and path come from the full request URI; a URI without an explicit
		// port gives -1 from getPort.
		URI uri = URI.create(HttpMessageUtils.getFullRequestUri(request));
		List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
		// Repeated headers become separate pairs, in order.
		for (Map.Entry<String, String> header : request.headers()) {
			headers.add(new Pair<String, String>(header.getKey(), header.getValue()));
		}
		Charset charset = HttpMessageUtils.getMessageContentCharset(request, HttpMessageUtils.DEFAULT_CHARSET);
		List<IwParam> contentParams = new ArrayList<IwParam>();
		// Body parameters are parsed only for form-encoded requests; the body is decoded with the
		// message charset, and false tells the decoder the string has no path before the
		// parameters.
		if (HttpMessageUtils.is_X_WWW_FORM_URLENCODED_Message(request)) {
			contentParams = toIwParams(new QueryStringDecoder(request.content().toString(charset), charset, false));
		}
		// Query parameters come from the request URI and are decoded with the same charset.
		return new DefaultIwRequest(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath(), headers,
				toIwParams(new QueryStringDecoder(request.getUri(), charset)), contentParams, charset);
	}

	private static List<IwParam> toIwParams(QueryStringDecoder decoder) {
		List<IwParam> params = new ArrayList<IwParam>();
		// Each value of a multi-valued parameter becomes its own IwParam, so a=1&a=2 gives two
		// entries.
		for (Map.Entry<String, List<String>> param : decoder.parameters().entrySet()) {
			for (String value : param.getValue()) {
				params.add(new DefaultIwParam(param.getKey(), value));
			}
		}
		return params;
	}

	/** The transform replaces a full answer's body: its length is the one sent. */
	private static HttpResponse withContentLength(HttpResponse response) {
		// A response that is not full is returned with its headers unchanged.
		if (response instanceof FullHttpResponse) {
			HttpHeaders.setContentLength(response, ((FullHttpResponse) response).content().readableBytes());
		}
		return response;
	}

	private static HttpResponse toHttpResponse(IwResponse iwResponse) {
		// Missing contents become an empty body and a Content-Length of 0; a null reason phrase
		// becomes empty.
		byte[] contents = iwResponse.getContents() == null ? new byte[0] : iwResponse.getContents();
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
				new HttpResponseStatus(iwResponse.getStatusCode(), StringUtils.defaultString(iwResponse.getReasonPhrase())),
				Unpooled.wrappedBuffer(contents));
		if (iwResponse.getHeaders() != null) {
			// Headers are added rather than set, so repeated names such as Set-Cookie keep every
			// value.
			for (Pair<String, String> header : iwResponse.getHeaders()) {
				response.headers().add(header.first(), header.second());
			}
		}
		// Set after the handler's headers, so the length matches the body even if the handler
		// supplied its own Content-Length.
		HttpHeaders.setContentLength(response, contents.length);
		return response;
	}
}
