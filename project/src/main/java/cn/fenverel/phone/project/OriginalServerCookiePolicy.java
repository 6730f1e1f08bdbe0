package cn.fenverel.phone.project;

import java.net.URI;
import java.util.Locale;

final class OriginalServerCookiePolicy implements SmartCookiePolicy {

	/**
	 * Accepts only a cookie whose domain is the origin's host or a domain
	 * above it
	 * 
	 * @param origin
	 *            the origin
	 * @param cookie
	 *            the cookie
	 * @return true if the cookie's domain matches the origin's host
	 */
	@Override
	public boolean shouldAccept(URI origin, SmartCookie cookie) {
		if (origin == null || origin.getHost() == null || cookie == null
				|| cookie.getDomain() == null) {
			return false;
		}
		String host = origin.getHost().toLowerCase(Locale.ENGLISH);
		String domain = cookie.getDomain().toLowerCase(Locale.ENGLISH);
		if (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}

}
