/*
 * Holds cookies in memory in a map keyed by host, each host mapping cookie ids to cookies, and
 * guards every state-changing method with the store's lock. add keeps each id under at most one
 * host and treats an expired cookie as a delete. Lookups prune expired cookies as they go.
 * getCookieBytes writes the store as a flat record stream, and mergeCookies reads the same stream
 * back, keeping the later-created cookie for each id. restoreCookies and clone are both built on
 * that round trip.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.SmartCookie;
import cn.fenverel.phone.project.SmartCookiePolicy;
import cn.fenverel.phone.project.SmartCookieStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps smart cookies in memory, by the host that set them and by their id.
 */
class SmartCookieStoreImpl implements SmartCookieStore {

	/** host URI -> (cookie id -> cookie) */
	private final Map<URI, Map<String, SmartCookie>> jar = new LinkedHashMap<URI, Map<String, SmartCookie>>();

	/**
	 * Stores the cookie under the URI's host, replacing a cookie of the same
	 * id; an expired cookie (Max-Age 0) only removes that cookie.
	 */
	@Override
	public synchronized void add(URI url, SmartCookie cookie) {
		// The id is removed under every host first, so a cookie that moves to a new host leaves no
		// copy behind under the old one.
		for (Map<String, SmartCookie> cookies : jar.values()) {
			cookies.remove(cookie.getId());
		}
		// An expired cookie (for example Max-Age 0) is not stored, so adding it only deletes the
		// held cookie with that id.
		if (cookie.hasExpired()) {
			return;
		}
		URI key = URI.create("//" + url.getHost());
		Map<String, SmartCookie> cookies = jar.get(key);
		if (cookies == null) {
			cookies = new LinkedHashMap<String, SmartCookie>();
			jar.put(key, cookies);
		}
		cookies.put(cookie.getId(), cookie);
	}

	/**
	 * @return id -> cookie of the unexpired cookies whose domain and path
	 *         match the URI
	 */
	@Override
	public synchronized Map get(URI uri) {
		Map<String, SmartCookie> matches = new LinkedHashMap<String, SmartCookie>();
		// A missing or empty path is treated as "/", which matches every cookie path beginning
		// with "/".
		String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
		// getCookies also removes expired cookies from the jar, so a lookup can shrink the store.
		for (SmartCookie cookie : (List<SmartCookie>) getCookies()) {
			// The domain is checked through the ACCEPT_ORIGINAL_SERVER policy against the URI, and
			// the path by prefix. A cookie with path /app matches /app/x, and a null cookie path
			// matches every request path.
			if (SmartCookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie)
					&& (cookie.getPath() == null || path.startsWith(cookie.getPath()))) {
				matches.put(cookie.getId(), cookie);
			}
		}
		return matches;
	}

	@Override
	public List getAsList(URI uri) {
		// Not synchronized itself, but get holds the lock while building the map that is copied
		// here.
		return new ArrayList(get(uri).values());
	}

	/**
	 * @return all unexpired cookies; expired ones are dropped
	 */
	@Override
	public synchronized List getCookies() {
		List<SmartCookie> all = new ArrayList<SmartCookie>();
		for (Map<String, SmartCookie> cookies : jar.values()) {
			for (Iterator<SmartCookie> it = cookies.values().iterator(); it.hasNext();) {
				SmartCookie cookie = it.next();
				if (cookie.hasExpired()) {
					it.remove();
				} else {
					all.add(cookie);
				}
			}
		}
		return all;
	}

	@Override
	public synchronized List getURIs() {
		return new ArrayList<URI>(jar.keySet());
	}

	@Override
	public synchronized boolean dispose() {
		jar.clear();
		return true;
	}

	@Override
	public synchronized void dumpContent(PrintWriter dumpWriter) {
		for (Map.Entry<URI, Map<String, SmartCookie>> entry : jar.entrySet()) {
			dumpWriter.println(entry.getKey());
			for (SmartCookie cookie : entry.getValue().values()) {
				dumpWriter.println(cookie);
			}
		}
		dumpWriter.flush();
	}

	@Override
	public SmartCookieStore clone() {
		SmartCookieStoreImpl copy = new SmartCookieStoreImpl();
		// A serialize-and-read round trip, so the copy holds its own SmartCookieImpl objects
		// rather than sharing this store's.
		copy.restoreCookies(getCookieBytes());
		return copy;
	}

	@Override
	public synchronized byte[] getCookieBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (Map.Entry<URI, Map<String, SmartCookie>> entry : jar.entrySet()) {
				for (SmartCookie cookie : entry.getValue().values()) {
					// Each record starts with true, followed by the host key, six flagged strings,
					// max-age, version, four flags, creation time, and a port count with that many
					// ports. A final false ends the stream.
					out.writeBoolean(true);
					out.writeUTF(entry.getKey().toString());
					for (String s : new String[] { cookie.getName(), cookie.getValue(), cookie.getDomain(),
							cookie.getPath(), cookie.getComment(), cookie.getCommentUrl() }) {
						// The flag keeps null apart from the empty string, since writeUTF cannot
						// write null.
						out.writeBoolean(s != null);
						out.writeUTF(s == null ? "" : s);
					}
					out.writeLong(cookie.getMaxAge());
					out.writeInt(cookie.getVersion());
					out.writeBoolean(cookie.isSecure());
					out.writeBoolean(cookie.isHttpOnly());
					out.writeBoolean(cookie.isDiscard());
					out.writeBoolean(cookie.isRspCookie());
					out.writeLong(cookie.whenCreated());
					out.writeInt(cookie.getPorts().size());
					for (Integer port : cookie.getPorts()) {
						out.writeInt(port);
					}
				}
			}
			// The end marker that stops the read loop in mergeCookies. An empty store produces
			// just this one boolean.
			out.writeBoolean(false);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Replaces the stored cookies with those in the bytes of
	 * {@link #getCookieBytes()}.
	 */
	@Override
	public synchronized void restoreCookies(byte[] cookieBytes) {
		// Clearing first means that bytes holding only the end marker leave the store empty.
		jar.clear();
		mergeCookies(cookieBytes);
	}

	/**
	 * Adds the cookies of another store's bytes to the held ones; of two
	 * cookies with the same id, the one created later stays.
	 */
	synchronized void mergeCookies(byte[] cookieBytes) {
		// Fields are read in exactly the order getCookieBytes writes them, so a change to either
		// method must be matched in the other. Truncated bytes raise EOFException, wrapped as
		// UncheckedIOException, and any records read before the failure stay added.
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(cookieBytes))) {
			while (in.readBoolean()) {
				URI uri = URI.create(in.readUTF());
				String[] s = new String[6];
				for (int i = 0; i < s.length; i++) {
					boolean present = in.readBoolean();
					String value = in.readUTF();
					s[i] = present ? value : null;
				}
				SmartCookieImpl cookie = new SmartCookieImpl(s[0], s[1]);
				cookie.setDomain(s[2]);
				cookie.setPath(s[3]);
				cookie.setComment(s[4]);
				cookie.setCommentUrl(s[5]);
				cookie.setMaxAge(in.readLong());
				cookie.setVersion(in.readInt());
				cookie.setSecure(in.readBoolean());
				cookie.setHttpOnly(in.readBoolean());
				cookie.setDiscard(in.readBoolean());
				cookie.setCookieSource(in.readBoolean());
				cookie.setCreatedTime(in.readLong());
				int[] ports = new int[in.readInt()];
				for (int i = 0; i < ports.length; i++) {
					ports[i] = in.readInt();
				}
				cookie.setPorts(ports);
				// On equal creation times the incoming cookie replaces the held one, because the
				// check is strictly "later". An incoming cookie that has expired still reaches add
				// and deletes the held cookie with its id.
				if (!isHeldCreatedLater(cookie)) {
					add(uri, cookie);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Searches every host map, because add keeps each id under only one host.
	 */
	private boolean isHeldCreatedLater(SmartCookie cookie) {
		for (Map<String, SmartCookie> cookies : jar.values()) {
			SmartCookie held = cookies.get(cookie.getId());
			if (held != null && held.whenCreated() > cookie.whenCreated()) {
				return true;
			}
		}
		return false;
	}
}
