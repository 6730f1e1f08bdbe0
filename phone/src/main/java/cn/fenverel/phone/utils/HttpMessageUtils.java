/*
 * Static helpers over netty HTTP messages. The content type checks go through mediaType, which
 * drops parameters and lower-cases the type. Reading and rewriting the charset share one regular
 * expression for the charset parameter. The uri helpers use LittleProxy's ProxyUtils to take the
 * host and path out of absolute proxy request uris, and fall back to the Host header for relative
 * ones.
 */
package cn.fenverel.phone.utils;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpHeaders.Names;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.CharsetUtil;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.littleshoot.proxy.impl.ProxyUtils;

/**
 * Helpers on netty http messages: content type checks, charsets, header cleanup, uri parts.
 */
public final class HttpMessageUtils {

	public static final Charset DEFAULT_CHARSET = CharsetUtil.UTF_8;

	/**
	 * Matches an optional ';' and then charset=name, in any case, with or without quotes. Group 1
	 * is the name, for example UTF-8 in text/html; charset="UTF-8".
	 */
	private static final Pattern CHARSET_PARAM = Pattern.compile("(?i);?\\s*charset\\s*=\\s*\"?([^;\"\\s]+)\"?");

	private static final String[] CACHE_CONTROL_HEADERS = { Names.CACHE_CONTROL, Names.PRAGMA, Names.EXPIRES, Names.ETAG,
			Names.LAST_MODIFIED, Names.IF_MODIFIED_SINCE, Names.IF_NONE_MATCH };

	private static final String[] COOKIE_HEADERS = { Names.COOKIE, Names.SET_COOKIE, Names.SET_COOKIE2 };

	private HttpMessageUtils() {
	}

	/**
	 * @return the media type of the message, lower case and without parameters, or null
	 */
	public static String getContentType(HttpMessage message) {
		return mediaType(message.headers().get(Names.CONTENT_TYPE));
	}

	private static String mediaType(String contentType) {
		if (StringUtils.isBlank(contentType)) {
			return null;
		}
		// Example: " Text/HTML ; charset=utf-8" gives "text/html".
		return StringUtils.substringBefore(contentType, ";").trim().toLowerCase(Locale.ENGLISH);
	}

	public static boolean is_X_WWW_FORM_URLENCODED_Message(HttpMessage message) {
		return is_X_WWW_FORM_URLENCODED_Message(message.headers().get(Names.CONTENT_TYPE));
	}

	public static boolean is_X_WWW_FORM_URLENCODED_Message(String contentType) {
		return HttpHeaders.Values.APPLICATION_X_WWW_FORM_URLENCODED.equals(mediaType(contentType));
	}

	public static boolean is_JSON_Message(HttpMessage message) {
		return is_JSON_Message(message.headers().get(Names.CONTENT_TYPE));
	}

	public static boolean is_JSON_Message(String contentType) {
		String type = mediaType(contentType);
		// A substring test, so application/json, text/json and application/ld+json all count.
		return type != null && type.contains("json");
	}

	public static boolean isTextContentMessage(HttpMessage message) {
		String type = getContentType(message);
		return type != null && (type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("javascript"));
	}

	public static boolean isImageContentMessage(HttpMessage message) {
		String type = getContentType(message);
		return type != null && type.startsWith("image/");
	}

	public static boolean isResponseStatusOK(HttpResponse response) {
		return response.getStatus().code() == 200;
	}

	public static void setDefaultTxtContentTypeInHeaderIfNecessary(HttpMessage message) {
		if (!message.headers().contains(Names.CONTENT_TYPE)) {
			message.headers().set(Names.CONTENT_TYPE, "text/html; charset=" + DEFAULT_CHARSET.name());
		}
	}

	/**
	 * @return the charset named in the content type, else defaultCharset, else DEFAULT_CHARSET
	 */
	public static Charset getMessageContentCharset(HttpMessage message, Charset defaultCharset) {
		Charset fallback = defaultCharset == null ? DEFAULT_CHARSET : defaultCharset;
		String contentType = message.headers().get(Names.CONTENT_TYPE);
		if (contentType == null) {
			return fallback;
		}
		Matcher m = CHARSET_PARAM.matcher(contentType);
		if (!m.find()) {
			return fallback;
		}
		try {
			// Charset.forName throws for an illegal or unsupported name, and the catch turns that
			// into the fallback.
			return Charset.forName(m.group(1));
		} catch (Exception e) {
			return fallback;
		}
	}

	public static void replaceCharsetForContentTypeInHttpHeader(HttpHeaders headers, Charset charset) {
		String contentType = headers.get(Names.CONTENT_TYPE);
		if (contentType == null) {
			return;
		}
		// Removes every charset parameter, its leading ';' included, and then appends one. With
		// UTF-8, "text/html;charset=GBK" becomes "text/html; charset=UTF-8". A message without a
		// Content-Type gets none.
		String type = CHARSET_PARAM.matcher(contentType).replaceAll("");
		headers.set(Names.CONTENT_TYPE, type + "; charset=" + charset.name());
	}

	/**
	 * @return the readable bytes, leaving the buffer's indexes as they are
	 */
	public static byte[] copyBytesFromByteBuffer(ByteBuf buf) {
		byte[] bytes = new byte[buf.readableBytes()];
		// The absolute getBytes leaves readerIndex where it was, so the buffer can still be read
		// or forwarded afterwards.
		buf.getBytes(buf.readerIndex(), bytes);
		return bytes;
	}

	public static void removeTheContentDispositionHeader(HttpMessage message) {
		message.headers().remove("Content-Disposition");
	}

	public static void cleanupHttpHeadersOfCacheControl(HttpHeaders headers) {
		for (String name : CACHE_CONTROL_HEADERS) {
			headers.remove(name);
		}
	}

	public static void cleanupHttpHeadersOfCookies(HttpHeaders headers) {
		for (String name : COOKIE_HEADERS) {
			headers.remove(name);
		}
	}

	/**
	 * @return host[:port] from an absolute request uri, else the Host header
	 */
	public static String identifyHostAndPort(HttpRequest request) {
		// A proxy request carries an absolute uri that holds the host. An origin-form uri such as
		// /index.html yields blank, so the Host header is used instead, and that header may itself
		// be null.
		String hostPort = ProxyUtils.parseHostAndPort(request.getUri());
		if (StringUtils.isBlank(hostPort)) {
			hostPort = request.headers().get(Names.HOST);
		}
		return hostPort;
	}

	public static String getRequestPathWithoutQueryString(String uri) {
		String path = isUriBeginsWithHttpOrHttpsScheme(uri) ? ProxyUtils.stripHost(uri) : uri;
		return StringUtils.substringBefore(path, "?");
	}

	public static String getFullRequestUri(HttpRequest request) {
		String uri = request.getUri();
		if (isUriBeginsWithHttpOrHttpsScheme(uri)) {
			return uri;
		}
		return "http://" + identifyHostAndPort(request) + uri;
	}

	public static boolean isUriBeginsWithHttpOrHttpsScheme(String uri) {
		return StringUtils.startsWithIgnoreCase(uri, "http://") || StringUtils.startsWithIgnoreCase(uri, "https://");
	}

	/**
	 * Resolves a media path against the page it was found in; an absolute path stays as it is.
	 */
	public static String fixMediaPathTobeAbsolutePath(String baseUrl, String path) {
		try {
			return new URL(new URL(baseUrl), path).toString();
		} catch (Exception e) {
			return path;
		}
	}
}
