package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.SmartCookie;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Decodes a Cookie or Set-Cookie header value into smart cookies; netty does
 * the parsing.
 */
final class SmartCookieDecoder {

	static int mode;

	private SmartCookieDecoder() {
	}

	/**
	 * @param header
	 *            the header value
	 * @param rspCookie
	 *            true for cookies received in a response, false for cookies
	 *            sent in a request
	 * @return the cookies in the header
	 */
	static Set<SmartCookie> decode(String header, boolean rspCookie) {
		Set<SmartCookie> cookies = new LinkedHashSet<SmartCookie>();
		for (Cookie c : CookieDecoder.decode(header)) {
			SmartCookieImpl cookie = new SmartCookieImpl(c.getName(), c.getValue());
			cookie.setComment(c.getComment());
			cookie.setCommentUrl(c.getCommentUrl());
			cookie.setDiscard(c.isDiscard());
			cookie.setDomain(c.getDomain());
			cookie.setHttpOnly(c.isHttpOnly());
			cookie.setMaxAge(c.getMaxAge());
			cookie.setPath(c.getPath());
			cookie.setPorts(c.getPorts());
			cookie.setSecure(c.isSecure());
			cookie.setVersion(c.getVersion());
			cookie.setCookieSource(rspCookie);
			cookies.add(cookie);
		}
		return cookies;
	}
}
