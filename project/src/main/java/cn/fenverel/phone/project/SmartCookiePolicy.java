package cn.fenverel.phone.project;

import java.net.URI;

/**
 * Permission Control Policy which decides whether a cookie can be accepted
 * 
 */
public interface SmartCookiePolicy {
	/**
	 * Accepts every cookie.
	 */
	public static final SmartCookiePolicy ACCEPT_ALL = new AcceptAllCookiePolicy();

	/**
	 * Rejects every cookie.
	 */
	public static final SmartCookiePolicy ACCEPT_NONE = new RejectAllCookiePolicy();

	public static final SmartCookiePolicy ACCEPT_ORIGINAL_SERVER = new OriginalServerCookiePolicy();

	/**
	 * Decides if cookie should be accepted
	 * 
	 * @param origin
	 * @param cookie
	 * @return true if cookie valid
	 */
	boolean shouldAccept(URI origin, SmartCookie cookie);
}
