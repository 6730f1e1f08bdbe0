package cn.fenverel.phone.engine.impl;

import io.netty.handler.codec.http.HttpConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Query string decoder in the manner of
 * {@link io.netty.handler.codec.http.QueryStringDecoder} that also keeps, per
 * parameter: whether it was a single key without '=', whether its value is to
 * be encoded again when the query is rebuilt (false for a value that an
 * encoder would change but that came unencoded, or, without decoding, that
 * came encoded), and whether its section ended with ';' instead of '&'.
 * Parameters keep their order; the flags follow a name's first section.
 */
public class SmartQueryStringDecoder {

	private final String source;

	private final Charset charset;

	private final boolean hasPath;

	private boolean decoding = true;

	private Map<String, List<String>> params;

	private final Set<String> singleKeys = new HashSet<String>();

	private final Map<String, Boolean> encodingFlags = new HashMap<String, Boolean>();

	private final Set<String> semicolonTails = new HashSet<String>();

	public SmartQueryStringDecoder(String uri) {
		this(uri, HttpConstants.DEFAULT_CHARSET, true);
	}

	public SmartQueryStringDecoder(String uri, Charset charset, boolean hasPath) {
		if (uri == null) {
			throw new NullPointerException("uri");
		}
		if (charset == null) {
			throw new NullPointerException("charset");
		}
		this.source = uri;
		this.charset = charset;
		this.hasPath = hasPath;
	}

	/**
	 * Whether names and values are URL-decoded (default true).
	 */
	public void decodingUri(boolean decoding) {
		this.decoding = decoding;
		this.params = null;
	}

	public Map<String, List<String>> parameters() {
		if (params == null) {
			decodeParams();
		}
		return params;
	}

	public boolean isSingleKey(String name) {
		parameters();
		return singleKeys.contains(name);
	}

	public boolean shouldBeEncoded(String name) {
		parameters();
		Boolean flag = encodingFlags.get(name);
		return flag == null || flag.booleanValue();
	}

	public boolean isSemicolonSectionTail(String name) {
		parameters();
		return semicolonTails.contains(name);
	}

	private void decodeParams() {
		params = new LinkedHashMap<String, List<String>>();
		singleKeys.clear();
		encodingFlags.clear();
		semicolonTails.clear();
		String query = source;
		if (hasPath) {
			int pos = query.indexOf('?');
			if (pos < 0) {
				return;
			}
			query = query.substring(pos + 1);
		}
		int start = 0;
		while (start < query.length()) {
			int end = start;
			while (end < query.length() && query.charAt(end) != '&' && query.charAt(end) != ';') {
				end++;
			}
			addSection(query.substring(start, end), end < query.length() && query.charAt(end) == ';');
			start = end + 1;
		}
	}

	private void addSection(String section, boolean semicolonTail) {
		int eq = section.indexOf('=');
		String rawName = eq < 0 ? section : section.substring(0, eq);
		String name = decode(rawName);
		if (StringUtils.isBlank(name)) {
			return;
		}
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>(1);
			params.put(name, values);
			String raw = eq < 0 ? rawName : section.substring(eq + 1);
			String decoded = eq < 0 ? name : decode(raw);
			encodingFlags.put(name, !decoded.equals(raw) || encode(raw).equals(raw));
			if (eq < 0) {
				singleKeys.add(name);
			}
			if (semicolonTail) {
				semicolonTails.add(name);
			}
		}
		values.add(eq < 0 ? "" : decode(section.substring(eq + 1)));
	}

	private String decode(String s) {
		if (!decoding) {
			return s;
		}
		try {
			return URLDecoder.decode(s, charset.name());
		} catch (IllegalArgumentException e) {
			return s;
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private String encode(String s) {
		try {
			return URLEncoder.encode(s, charset.name());
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
