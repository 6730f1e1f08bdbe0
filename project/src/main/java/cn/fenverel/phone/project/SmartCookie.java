/*
 * Extends Netty's Cookie with origin, expiry and creation time, an id, a string form and cloning.
 */
package cn.fenverel.phone.project;

import io.netty.handler.codec.http.Cookie;

public interface SmartCookie extends Cookie {
	public boolean isRspCookie();

	public boolean hasExpired();

	public String getCookieString();

	public SmartCookie clone();

	public String getId();

	public String toString();
	
	public long whenCreated();
}
