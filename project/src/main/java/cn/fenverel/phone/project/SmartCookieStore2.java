/*
 * Has the same members as SmartCookieStore except that get returns a List and there is no
 * getAsList.
 */
package cn.fenverel.phone.project;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;

/**
 * Stores smart cookies by URI.
 */
public interface SmartCookieStore2 {
	void add(URI url, SmartCookie cookie);

	List get(URI url);

	List getCookies();

	List getURIs();

	boolean dispose();

	void dumpContent(PrintWriter dumpWriter);

	SmartCookieStore2 clone();

	byte[] getCookieBytes();

	void restoreCookies(byte[] cookieBytes);

}
