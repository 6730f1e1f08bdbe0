package cn.fenverel.phone.project;

import java.net.URI;

final class RejectAllCookiePolicy implements SmartCookiePolicy {

	/**
	 * Will always reject any cookie
	 * 
	 * @param origin
	 *            the origin
	 * @param cookie
	 *            the cookie
	 * @return always false
	 */
	@Override
	public boolean shouldAccept(URI origin, SmartCookie cookie) {
		return false;
	}

}
