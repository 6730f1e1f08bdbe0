/*
 * Declares a URI-keyed cookie store that can be cloned, disposed, dumped and saved to or restored
 * from bytes.
 */
package cn.fenverel.phone.project;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Stores smart cookies by URI.
 */
public interface SmartCookieStore {
	void add(URI url, SmartCookie cookie);

	/**
	 * get returns a Map, while getAsList returns the cookies for a URI as a List.
	 */
	Map get(URI url);

	List getAsList(URI uri);

	List getCookies();

	List getURIs();

	boolean dispose();

	void dumpContent(PrintWriter dumpWriter);

	SmartCookieStore clone();

	byte[] getCookieBytes();

	void restoreCookies(byte[] cookieBytes);

}
