package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.SmartCookie;
import cn.fenverel.phone.project.SmartCookieManager;
import cn.fenverel.phone.project.SmartCookiePolicy;

import io.netty.handler.codec.http.ClientCookieEncoder;
import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.HttpHeaders.Names;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the cookies of a project's traffic in one store, under a policy
 * (by default only cookies for the server that sets them), and attaches them
 * to the requests they match.
 */
public class SmartCookieManagerImpl implements SmartCookieManager {

	private static final Logger logger = LoggerFactory.getLogger(SmartCookieManagerImpl.class);

	private final SmartCookieStoreImpl store = new SmartCookieStoreImpl();

	private final SmartCookiePolicy policy;

	public SmartCookieManagerImpl() {
		this(SmartCookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	public SmartCookieManagerImpl(SmartCookiePolicy policy) {
		this.policy = policy;
	}

	@Override
	public void synchronizeStateWith(SmartCookieManager another) {
		restoreSession(another.getSession());
	}

	/**
	 * Caches the cookies of the response's Set-Cookie headers when allowed;
	 * domain is the host or the URL the response came from.
	 */
	@Override
	public void cacheCookieFromHttpResponse(String creator, String domain, String body, HttpResponse httpResponse,
			boolean allowedRspCookies) throws URISyntaxException {
		if (!allowedRspCookies) {
			return;
		}
		URI origin = originOf(domain);
		for (String header : httpResponse.headers().getAll(Names.SET_COOKIE)) {
			for (SmartCookie cookie : SmartCookieDecoder.decode(header, true)) {
				cache(creator, origin, cookie);
			}
		}
	}

	/**
	 * Lists the cookie strings of the stored cookies that go to the domain.
	 */
	@Override
	public List fetchCookies(String domain) {
		List cookies = new ArrayList();
		try {
			URI origin = originOf(domain);
			for (SmartCookie cookie : (List<SmartCookie>) store.getCookies()) {
				if (SmartCookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(origin, cookie)) {
					cookies.add(cookie.getCookieString());
				}
			}
		} catch (URISyntaxException e) {
			logger.warn(e.toString());
		}
		return cookies;
	}

	/**
	 * Caches the request's own cookies when allowed and sets the stored
	 * cookies that match the request's domain and path on it; the request's
	 * own cookies win over stored ones of the same name.
	 */
	@Override
	public void doCacheCookieFromAndAttachCookieToHttpRequest(String creator, String domain, HttpRequest httpRequest,
			boolean allowedRspCookies) {
		try {
			URI uri = originOf(domain).resolve(new URI(httpRequest.getUri()));
			Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();
			for (SmartCookie cookie : (List<SmartCookie>) store.getAsList(uri)) {
				cookies.put(cookie.getName(), cookie);
			}
			for (String header : httpRequest.headers().getAll(Names.COOKIE)) {
				for (SmartCookie cookie : SmartCookieDecoder.decode(header, false)) {
					cookies.put(cookie.getName(), cookie);
					if (allowedRspCookies) {
						cache(creator, uri, cookie);
					}
				}
			}
			if (!cookies.isEmpty()) {
				httpRequest.headers().set(Names.COOKIE, ClientCookieEncoder.encode(cookies.values()));
			}
		} catch (URISyntaxException e) {
			logger.warn(e.toString());
		}
	}

	@Override
	public byte[] getSession() {
		return store.getCookieBytes();
	}

	@Override
	public void restoreSession(byte[] session) {
		store.restoreCookies(session);
	}

	/** Adds the cookies of a session to this one's; see {@link SmartCookieStoreImpl#mergeCookies}. */
	public void mergeSession(byte[] session) {
		store.mergeCookies(session);
	}

	@Override
	public void dumpContent(PrintWriter dumpWriter) {
		store.dumpContent(dumpWriter);
	}

	/**
	 * Gives the cookie the origin's host and directory when it names none and
	 * stores it if the policy accepts it.
	 */
	private void cache(String creator, URI origin, SmartCookie cookie) {
		if (cookie.getDomain() == null) {
			cookie.setDomain(origin.getHost());
		}
		if (cookie.getPath() == null) {
			String path = origin.getPath();
			cookie.setPath(path == null || path.lastIndexOf('/') < 0 ? "/" : path.substring(0, path.lastIndexOf('/') + 1));
		}
		if (policy.shouldAccept(origin, cookie)) {
			store.add(origin, cookie);
			logger.debug("{}: {}", creator, cookie);
		}
	}

	/**
	 * @return the URI of a URL, or of a host[:port]
	 */
	private static URI originOf(String domain) throws URISyntaxException {
		URI uri = new URI(domain);
		return uri.getHost() != null ? uri : new URI(null, domain, "/", null, null);
	}
}
