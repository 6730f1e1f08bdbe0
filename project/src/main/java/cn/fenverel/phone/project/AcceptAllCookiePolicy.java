package cn.fenverel.phone.project;

import java.net.URI;

final class AcceptAllCookiePolicy implements SmartCookiePolicy {

	/**
	 * Will never reject any cookie
	 * 
	 * @param origin
	 *            the origin
	 * @param cookie
	 *            the cookie
	 * @return always true
	 */
	@Override
	public boolean shouldAccept(URI origin, SmartCookie cookie) {
		return true;
	}

}
