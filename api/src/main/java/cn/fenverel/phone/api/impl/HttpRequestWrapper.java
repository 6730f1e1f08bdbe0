/*
 * Captures an incoming HTTP request as scheme, version, method, host and port, path, headers,
 * query parameters and body parameters, and later builds new Netty FullHttpRequest objects from
 * that captured shape, filled with values taken from another incoming request. The constructor
 * that takes a Netty HttpRequest does the capture: it decodes the URI query, and for full POST
 * requests it classifies the body and decodes it. buildRequest then either regenerates the body
 * from the captured content parameters or copies the incoming body bytes. Both routes share
 * buildRequestUri, which merges the incoming values, routes prefixed names into path-group values,
 * URI replacements and two headers, and rewrites the path with an optional regex. The nested
 * XStream converter writes and reads the captured fields as named child nodes and passes sample
 * body bytes to an ApiPersistentMgr. Names, prefixes and defaults come from two static string
 * tables, each decoded by a positional XOR when the class loads.
 */
package cn.fenverel.phone.api.impl;

import cn.fenverel.phone.api.ApiPersistentMgr;
import cn.fenverel.phone.api.Headers;
import cn.fenverel.phone.api.ImmutableParams;
import cn.fenverel.phone.api.Params;
import cn.fenverel.phone.engine.impl.SmartQueryStringDecoder;
import cn.fenverel.phone.utils.CloneUtils;
import cn.fenverel.phone.utils.HttpMessageUtils;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpRequestWrapper {
	/**
	 * These initial values matter only where a constructor leaves a field alone. The Netty
	 * constructor, for example, keeps the default content type and empty body params for any
	 * request that is not a full POST.
	 */
	private String scheme = stringTable[45];
	private String httpVersion = HttpVersion.HTTP_1_1.text();
	private String httpMethod = HttpMethod.GET.name();
	/**
	 * The Netty constructor appends every header of the captured request to this instance.
	 * Outgoing requests get a filtered copy and never this object.
	 */
	private Headers headers = new DefaultHeaders();
	private String hostPort = stringTable[50];
	private String requestPath = "";
	private Params queryParams = DefaultParams.getEmptyDefaultParams();
	private Params requestContent = DefaultParams.getEmptyDefaultParams();
	private String requestContentType = stringTable[48];
	private Charset requestContentCharset = HttpMessageUtils.DEFAULT_CHARSET;
	/**
	 * When true, buildRequestUri returns an absolute URI (scheme, separator, hostPort, then path).
	 * It is set true only when the captured URI parses as a java.net.URL.
	 */
	private boolean schemeHostInforInUri = false;
	/**
	 * If this is null, the path goes out unchanged. Otherwise, in buildRequestUri the first match
	 * in the path is replaced by the concatenation of its groups, and any group can be overridden
	 * by number.
	 */
	private Pattern reqUriReplacementPattern = null;
	/**
	 * Extra parameter sets, filled only through the setters, which drop empty sets. The converter
	 * persists them, but request building never reads them.
	 */
	private ArrayList alternativeRequestContentParams = new ArrayList();
	private ArrayList alternativeRequestQueryParams = new ArrayList();
	/**
	 * The raw body captured from a full POST request. The converter hands it to the persistent
	 * manager as the primary sample.
	 */
	private byte[] sampleReqContentBytes = new byte[0];

	/**
	 * Further sample bodies. Their list position becomes their 1-based storage index in the
	 * converter.
	 */
	private List additionalSampleReqContentBytesList = new ArrayList();

	/**
	 * Construct.
	 */
	public HttpRequestWrapper(
			String scheme, String httpVersion, String httpMethod, boolean schemeHostInforInUri,
			String hostPort, String requestPath, Pattern reqUriReplacementPattern,
			Params requestContent, String requestContentType, String charsetName,
			Headers headers,
			Params queryParams,
			ArrayList alternativeRequestQueryParams, ArrayList alternativeRequestContentParams) {
		// Used by the converter's unmarshal. Every value is stored as given, with no parsing,
		// except the charset name.
		this.scheme = scheme;
		this.httpVersion = httpVersion;
		this.httpMethod = httpMethod;
		this.schemeHostInforInUri = schemeHostInforInUri;
		this.hostPort = hostPort;
		this.requestPath = requestPath;
		this.reqUriReplacementPattern = reqUriReplacementPattern;
		this.requestContent = requestContent;
		this.headers = headers;
		this.queryParams = queryParams;
		// An unknown, malformed or null charset name makes Charset.forName throw. The catch then
		// falls back to the default charset, so a bad stored name never stops loading.
		try {
			this.requestContentCharset = Charset.forName(charsetName);
		} catch (Exception e) {
			this.requestContentCharset = HttpMessageUtils.DEFAULT_CHARSET;
		}
		this.requestContentType = requestContentType;
		this.alternativeRequestQueryParams = alternativeRequestQueryParams;
		this.alternativeRequestContentParams = alternativeRequestContentParams;
	}

	/**
	 * Construct and initialize from a netty HttpRequest.
	 */
	public HttpRequestWrapper(HttpRequest request) {
		String uri = request.getUri();
		DefaultApiImpl.getLogger().debug(stringTable[44] + uri);
		// new URL succeeds only for absolute URIs. For "/a?b=1" it throws MalformedURLException
		// because there is no protocol, so the scheme falls back to a table value and rebuilt URIs
		// stay relative.
		try {
			this.scheme = new URL(uri).getProtocol();
			this.schemeHostInforInUri = true;
		} catch (MalformedURLException e) {
			this.scheme = stringTable[46];
			this.schemeHostInforInUri = false;
		}
		this.httpVersion = request.getProtocolVersion().text();
		this.httpMethod = request.getMethod().name();
		// Host and port come from the request via HttpMessageUtils and pass through ApiManager
		// before being stored, and every built request later sends this value as a header.
		this.hostPort = ApiManager.getReplaceableHostPort(HttpMessageUtils.identifyHostAndPort(request));
		this.requestPath = HttpMessageUtils.getRequestPathWithoutQueryString(uri);

		// This cleanup runs on the caller's request headers in place, before the copy. The
		// captured headers and the caller's request therefore both lack whatever it removes.
		HttpMessageUtils.cleanupHttpHeadersOfCacheControl(request.headers());
		// Every value of a repeated header is kept, because getAll returns the whole list for each
		// name.
		for (String headerName : request.headers().names()) {
			List headerValues = request.headers().getAll(headerName);
			this.headers.addHeader(headerName, headerValues);
		}

		// Passing true makes the decoder treat its input as a full URI rather than a bare query
		// string. That differs from the body decoding further down.
		SmartQueryStringDecoder decoder = new SmartQueryStringDecoder(uri);
		decoder.decodingUri(true);
		Map<String, List<String>> decodedParameters = decoder.parameters();
		for (String queryParamName : decodedParameters.keySet()) {
			// A name the decoder reports as a single key is stored in flipped form, so
			// encodeParams later writes it back as a bare name. Any other name keeps only its
			// first value: "?a=1&a=2" stores a=1.
			boolean pickSingleKey = decoder.isSingleKey(queryParamName);
			if (pickSingleKey) {
				this.queryParams.addParamByFlippingNameToValue(queryParamName, decoder.shouldBeEncoded(queryParamName), decoder.isSemicolonSectionTail(queryParamName));
			} else {
				this.queryParams.addParam(queryParamName, decodedParameters.get(queryParamName).get(0), decoder.shouldBeEncoded(queryParamName), decoder.isSemicolonSectionTail(queryParamName));
			}
		}

		// Only POST bodies are examined. For PUT, PATCH or any other method, the content type,
		// charset and sample bytes keep their defaults.
		boolean mayHaveContent = request.getMethod().equals(HttpMethod.POST);
		if (!mayHaveContent) {
			return;
		}
		// A POST that is not a FullHttpRequest has no aggregated content here. Nothing from its
		// body is captured, and sampleReqContentBytes stays empty.
		if (request instanceof FullHttpRequest) {
			FullHttpRequest fhr = (FullHttpRequest) request;

			this.requestContentType = HttpMessageUtils.getContentType(fhr);
			this.requestContentCharset = HttpMessageUtils.getMessageContentCharset(fhr, null);
			// Reading from a copy leaves the caller's buffer and reader index untouched.
			// getBytes(0, ...) reads from an absolute index, and release frees only the copy.
			ByteBuf dupeOfContentByteBuf = fhr.content().copy();
			byte[] contentBytes = new byte[dupeOfContentByteBuf.readableBytes()];
			dupeOfContentByteBuf.getBytes(0, contentBytes);
			dupeOfContentByteBuf.release();

			// The header-based flags decide whether the body is read as text at all. Form-encoded,
			// JSON and any text content type all qualify, and other types skip straight to storing
			// the bytes.
			boolean isMayBeHTML = false, isMayBeJSONOrMightBeKV = false, isMayBeJSON = false;
			isMayBeJSONOrMightBeKV = HttpMessageUtils.is_X_WWW_FORM_URLENCODED_Message(fhr);
			if (isMayBeJSONOrMightBeKV) {
				isMayBeJSON = HttpMessageUtils.is_JSON_Message(fhr);
			} else {
				isMayBeJSON = HttpMessageUtils.is_JSON_Message(fhr);
			}
			isMayBeHTML = HttpMessageUtils.isTextContentMessage(fhr);
			boolean requestWithpostValue = (isMayBeJSONOrMightBeKV || isMayBeJSON || isMayBeHTML);
			if (requestWithpostValue) {
				String postBody = new String(contentBytes, this.requestContentCharset);
				boolean bodyNotBlank = postBody != null && !StringUtils.isBlank(postBody);

				// a non-blank body decides by its own look whether it is JSON
				if (bodyNotBlank) {
					// If the body looks like JSON, the form flag is cleared even when the header
					// said form-encoded, so a JSON body is never split into form pairs. A blank
					// body keeps the header-based flags.
					isMayBeJSON = cn.fenverel.phone.utils.StringUtils.isJsonLike(postBody);
					if (isMayBeJSON) {
						isMayBeJSONOrMightBeKV = false;
					}
				}

				// The header's own content type is replaced with one of two table values.
				// buildRequestContent compares requestContentType against table entries to choose
				// between filling a JSON template and form-encoding.
				String contentTypeForRequest;
				if (isMayBeJSON) {
					contentTypeForRequest = stringTable[49];
				} else {
					contentTypeForRequest = stringTable[47];
				}
				this.requestContentType = contentTypeForRequest;

				// An empty body adds no parameters, whatever its type.
				if (contentBytes.length > 0) {
					if (isMayBeJSONOrMightBeKV) {
						// parse the form-encoded body into the request content params
						SmartQueryStringDecoder contentDecoder = new SmartQueryStringDecoder(postBody, this.requestContentCharset, false);
						contentDecoder.decodingUri(false);
						Map<String, List<String>> decodedContentParameters = contentDecoder.parameters();
						for (String contentParamName : decodedContentParameters.keySet()) {
							boolean pickSingleKey = contentDecoder.isSingleKey(contentParamName);
							if (pickSingleKey) {
								this.requestContent.addParamByFlippingNameToValue(contentParamName, contentDecoder.shouldBeEncoded(contentParamName), contentDecoder.isSemicolonSectionTail(contentParamName));
							} else {
								this.requestContent.addParam(contentParamName, decodedContentParameters.get(contentParamName).get(0), contentDecoder.shouldBeEncoded(contentParamName), contentDecoder.isSemicolonSectionTail(contentParamName));
							}
						}
					} else if (isMayBeJSON) {
						// The whole JSON body becomes one flipped parameter. The JSON branch of
						// buildRequestContent relies on this and returns an empty body unless
						// exactly one parameter name exists.
						this.requestContent.addParamByFlippingNameToValue(postBody, false, false);
					}
				}
			}
			// The bytes are kept for every full POST, including non-text bodies that were never
			// parsed.
			this.sampleReqContentBytes = contentBytes;
		}
	}

	/**
	 * textualRequest chooses the body strategy. With true, the body is rebuilt from the captured
	 * content params merged with incoming values. With false, the incoming request's body bytes
	 * are copied unchanged. Both routes get the URI from buildRequestUri.
	 */
	FullHttpRequest buildRequest(HttpRequest request, Map pathGroupValues, Map replacement, Map dynamicParamsMap, boolean textualRequest) {
		FullHttpRequest result = null;
		result = textualRequest ?
				this.buildRequestWithContent(request, pathGroupValues, replacement, dynamicParamsMap)
				:
				this.buildRequestCopy(request, pathGroupValues, replacement, dynamicParamsMap);
		return result;
	}


	/**
	 * A fresh DefaultHttpHeaders is built on every call, so building a request never changes the
	 * captured headers.
	 */
	private HttpHeaders copyFilteredHeaders() {
		HttpHeaders headers = new DefaultHttpHeaders();
		Iterator<String> headerNamesIter = this.headers.getHeaderNames().iterator();
		while (headerNamesIter.hasNext()) {
			String headerName = headerNamesIter.next();
			boolean excluded = false;
			// Three header names from the string table are left out, compared case-insensitively.
			// Once one comparison matches, the later ones are not evaluated.
			excluded = excluded ? excluded : stringTable[20].equalsIgnoreCase(headerName);
			excluded = excluded ? excluded : stringTable[21].equalsIgnoreCase(headerName);
			excluded = excluded ? excluded : stringTable[22].equalsIgnoreCase(headerName);
			if (excluded) {
				continue;
			}
			headers.add(headerName, this.headers.getHeader(headerName));
		}
		return headers;
	}

	/**
	 * The incoming request is parsed by the Netty constructor into a throwaway wrapper. Its query
	 * and body params, cloned and merged into one Params, become the values merged into the
	 * captured shape.
	 */
	private FullHttpRequest buildRequestCopy(HttpRequest inRequest, Map pathGroupValues, Map replacement, Map dynamicParamsMap) {
		HttpRequestWrapper wrapper = new HttpRequestWrapper(inRequest);

		Params params = CloneUtils.clone(wrapper.getQueryParams());
		params.addParams(CloneUtils.clone(wrapper.getRequestContent()));

		HttpHeaders headers = this.copyFilteredHeaders();

		// buildRequestUri can also set headers (host, entries built from prefixed params, content
		// type). It must therefore run before the headers are copied onto the new request.
		String uri = buildRequestUri(params, pathGroupValues, replacement, headers);
		FullHttpRequest request = null;
		if (inRequest instanceof FullHttpRequest) {
			// The body is copied from the incoming full request. The length header is set from the
			// byte count, so it matches the copied content exactly.
			byte[] sampleReqContentBytes = HttpMessageUtils.copyBytesFromByteBuffer(((FullHttpRequest) inRequest).content());
			ByteBuf contentByteBuf = Unpooled.copiedBuffer(sampleReqContentBytes);
			request = new DefaultFullHttpRequest(HttpVersion.valueOf(httpVersion), HttpMethod.valueOf(httpMethod), uri, contentByteBuf);
			// A non-full incoming request gets an empty body and a length of 0.
			headers.set(stringTable[39], sampleReqContentBytes.length);
		} else {
			request = new DefaultFullHttpRequest(HttpVersion.valueOf(httpVersion), HttpMethod.valueOf(httpMethod), uri);
			headers.set(stringTable[41], 0);
		}

		// set replaces every header of the new request with the prepared set, so headers added to
		// request before this line would be lost.
		request.headers().set(headers);

		// A header value read from the incoming request under one table name is carried to the
		// outgoing request under another table name. This happens only when the value is not
		// blank.
		String forwardedHeaderValue = inRequest.headers().get(stringTable[40]);
		if (StringUtils.isNotBlank(forwardedHeaderValue)) {
			request.headers().set(stringTable[42], forwardedHeaderValue);
		}
		DefaultApiImpl.getLogger().debug(stringTable[43] + request);

		return request;
	}

	/**
	 * Differs from buildRequestCopy only in the body. This route synthesizes the body from the
	 * captured content params with incoming values substituted.
	 */
	private FullHttpRequest buildRequestWithContent(HttpRequest inRequest, Map pathGroupValues, Map replacement, Map dynamicParamsMap) {
		HttpRequestWrapper wrapper = new HttpRequestWrapper(inRequest);

		Params params = CloneUtils.clone(wrapper.getQueryParams());
		params.addParams(CloneUtils.clone(wrapper.getRequestContent()));

		HttpHeaders headers = this.copyFilteredHeaders();

		FullHttpRequest request = null;
		// If the captured request had no body params, the new request has no body and a length of
		// 0. This holds even when the incoming request has a body.
		if (this.requestContent.count() == 0) {
			request = new DefaultFullHttpRequest(HttpVersion.valueOf(httpVersion), HttpMethod.valueOf(httpMethod), buildRequestUri(params, pathGroupValues, replacement, headers));
			headers.set(stringTable[31], 0);
		} else {
			// The body is built before the URI. Both calls work on their own clones of the merged
			// params, so this order does not change either result.
			String requestBody = buildRequestContent(params, dynamicParamsMap);
			DefaultApiImpl.getLogger().debug(stringTable[28] + requestBody);
			// The length header counts bytes in the captured charset, not characters. With UTF-8,
			// "a=é" is 3 characters but 4 bytes.
			byte[] requestBodyBytes = requestBody.getBytes(requestContentCharset);
			ByteBuf content = Unpooled.copiedBuffer(requestBodyBytes);
			request = new DefaultFullHttpRequest(HttpVersion.valueOf(httpVersion), HttpMethod.valueOf(httpMethod), buildRequestUri(params, pathGroupValues, replacement, headers), content);
			headers.set(stringTable[30], requestBodyBytes.length);
		}
		request.headers().set(headers);
		DefaultApiImpl.getLogger().debug(stringTable[29] + request);
		return request;
	}

	private String buildRequestContent(Params paras, Map dynamicParamsMap) {
		// Cloning keeps the captured template intact across calls. Each built request starts from
		// the same stored values.
		Params contentParams = CloneUtils.clone(this.requestContent);
		// now start to bind dynamic value
		dynamicParamsMap = dynamicParamsMap == null ? new HashMap<>() : dynamicParamsMap;

		// JSON route: the single stored param holds the captured JSON body, which JsonReplacer
		// fills with the incoming params. With zero params, or two or more, the body is empty.
		if (stringTable[4].equalsIgnoreCase(this.requestContentType)) {
			int count = contentParams.getParamNames().size();
			if (count != 1) {
				return "";
			}
			String onlyParamName = (String) contentParams.getParamNames().iterator().next();
			return JsonReplacer.fillTemplate(contentParams.getParam(onlyParamName), paras);
		}
		// Only the form content type from the table is encoded as name=value pairs. Any other type
		// yields an empty body, even though the caller already found content params.
		if (!stringTable[2].equalsIgnoreCase(this.requestContentType)) {
			return "";
		}

		Iterator it;
		// An incoming value replaces the stored param with the same name. Failing that, it
		// replaces the param whose alias matches, and updateParamByAliasName returns that param's
		// real name. An incoming name matching neither is dropped.
		for (it = paras.getParamNames().iterator(); it.hasNext(); ) {
			String queryAliasName = (String) it.next();
			String queryPara = paras.getParam(queryAliasName);

			String queryName = queryAliasName;
			if (contentParams.containsName(queryAliasName)) {
				contentParams.updateParam(queryAliasName, queryPara);
			} else if (contentParams.containsAliasName(queryAliasName)) {
				queryName = contentParams.updateParamByAliasName(queryAliasName, queryPara);
			}

			// prefixed params are moved into the dynamic params map
			boolean valueNeedExtract = queryName.startsWith(stringTable[0]);
			// A non-null dynamicParamsMap from the caller is changed in place: each extracted
			// value is added to it. The param is then marked ignored, so it is not encoded under
			// its prefixed name.
			if (valueNeedExtract) {
				dynamicParamsMap.put(queryName.replace(stringTable[1], ""), queryPara);
			}

			if (valueNeedExtract) {
				contentParams.ignore(queryName);
			}
		}

		// Every dynamic entry, both extracted and caller-supplied, overwrites the content param of
		// that name. For a given name, these values win over the incoming values set by the loop
		// above.
		for (String dynamicParamName : (Set<String>) dynamicParamsMap.keySet()) {
			contentParams.updateParam(dynamicParamName, (String) dynamicParamsMap.get(dynamicParamName));
		}

		return encodeParams("", contentParams, this.requestContentCharset).toString().replaceFirst("", "").replaceFirst(stringTable[3], "");
	}

	private String buildRequestUri(Params pairs, Map pathGroupValues, Map replacement, HttpHeaders headers) {
		Params paras = CloneUtils.clone(this.queryParams);
		// A caller's maps are filled in place with path-group and replacement values found in
		// pairs. Null maps are replaced with local ones whose contents are discarded.
		pathGroupValues = pathGroupValues == null ? new HashMap<>() : pathGroupValues;
		replacement = replacement == null ? new HashMap<>() : replacement;

		if (pairs != null) {
			Map<String, String> separatedEntryMap = new HashMap<>();
			Map<String, String> joinedEntryMap = new HashMap<>();
			for (String name : (Set<String>) pairs.getParamNames()) {
				String value = pairs.getParam(name);
				String strippedValue = StringUtils.strip(value);
				// Only when the stripped value still holds whitespace are all spaces removed from
				// the original value. "a b " gives "ab" (split drops the trailing empty piece). "
				// a\tb" keeps its tab, because only spaces are split on.
				if (StringUtils.containsWhitespace(strippedValue)) {
					value = StringUtils.join(value.split(" "), "");
				}

				// Same name-or-alias resolution as buildRequestContent. keyName holds the resolved
				// stored name, so the ignore below targets the stored param even after the prefix
				// is stripped.
				if (paras.containsName(name)) {
					paras.updateParam(name, value);
				} else if (paras.containsAliasName(name)) {
					name = paras.updateParamByAliasName(name, value);
				}
				String keyName = name;

				boolean removeFromRequestContent = false;

				// The prefixes are tested in a fixed order and the first match wins. Each match
				// removes the param from the encoded query and sends its value to a replacement, a
				// path group or one of two header builders.
				if (name.startsWith(stringTable[7])) {
					removeFromRequestContent = true;
					name = name.replace(stringTable[9], "");
					replacement.put(name, value);
				} else if (name.startsWith(stringTable[14])) {
					removeFromRequestContent = true;
					try {
						// The text left after removing the prefix must be a group number. A
						// non-numeric suffix is skipped without error, but the param is still
						// removed from the query. The map key is an autoboxed Integer, so a
						// caller-supplied pathGroupValues must use Integer keys to match
						// containsKey(gi) below.
						int seq = Integer.parseInt(name.replace(stringTable[8], ""));
						pathGroupValues.put(seq, value);
					} catch (Exception e) {
						// no group number after the prefix
					}
				} else if (name.startsWith(stringTable[5])) {
					removeFromRequestContent = true;
					name = name.replace(stringTable[11], "");
					separatedEntryMap.put(name, value);
				} else if (name.startsWith(stringTable[13])) {
					removeFromRequestContent = true;
					joinedEntryMap.put(name.replace(stringTable[16], ""), value);
				}

				if (removeFromRequestContent) {
					paras.ignore(keyName);
				}
			}
			// Both header builders run even when their maps are empty. Each then leaves its header
			// untouched.
			setSeparatedEntriesHeader(separatedEntryMap, headers);
			setJoinedEntriesHeader(joinedEntryMap, headers);
		}

		// replacement is never null here. Its entries, whether supplied by the caller or collected
		// above, overwrite query params by exact name, with the same space squeezing.
		if (replacement != null) {
			for (String name : (Set<String>) replacement.keySet()) {
				String value = (String) replacement.get(name);
				String strippedValue = StringUtils.strip(value);
				if (StringUtils.containsWhitespace(strippedValue)) {
					value = StringUtils.join(value.split(" "), "");
				}
				paras.updateParam(name, value);
			}
		}

		String encodedUri = "";
		String uri = this.requestPath;
		// An empty captured path skips both rewriting and query encoding. The URI is then empty
		// or, in absolute form, just scheme and host.
		if (StringUtils.isNotEmpty(uri)) {
			if (this.reqUriReplacementPattern != null) {
				StringBuffer replacementBuf = new StringBuffer();
				Matcher pathMatcher = this.reqUriReplacementPattern.matcher(uri);
				// Only the first match is replaced, and the whole match is replaced by its groups
				// joined together, so literal text inside the match is dropped. Pattern
				// "/user/(\d+)/(\w+)" on "/api/user/12/info" with group 1 set to "99" gives
				// "/api99info".
				if (pathMatcher.find()) {
					int groupCount = pathMatcher.groupCount();
					String groupVal = "";
					for (int gi = 1; gi <= groupCount; gi++) {
						// replacement parameter
						if (pathGroupValues != null && pathGroupValues.containsKey(gi)) {
							groupVal = groupVal + (String) pathGroupValues.get(Integer.valueOf(gi));
						} else {
							groupVal = groupVal + pathMatcher.group(gi);
						}
					}
					// quoteReplacement makes any "$" or "\" in the values literal. Without it,
					// appendReplacement would read them as group references.
					pathMatcher.appendReplacement(replacementBuf, Matcher.quoteReplacement(groupVal));
				}
				// With no match, appendTail copies the whole path unchanged. With a match, it adds
				// the text after the match.
				pathMatcher.appendTail(replacementBuf);
				uri = replacementBuf.toString();
			}
			// The query string is built from the merged clone, leaving out params marked ignored.
			encodedUri = encodeParams(uri, paras, this.requestContentCharset).toString();
		}

		// The outgoing host header always carries the captured hostPort, not the host of the
		// request being replayed.
		headers.set(stringTable[18], this.hostPort);
		// The captured content type goes into a header only when the header already present is
		// neither JSON nor form-encoded and the captured type equals one of two table values.
		String currentContentType = headers.get(stringTable[19]);
		if (currentContentType != null
				&& !HttpMessageUtils.is_JSON_Message(currentContentType)
				&& !HttpMessageUtils.is_X_WWW_FORM_URLENCODED_Message(currentContentType)) {
			boolean keepOwnContentType = stringTable[17].equalsIgnoreCase(this.requestContentType)
					|| stringTable[6].equalsIgnoreCase(this.requestContentType);
			if (keepOwnContentType) {
				headers.set(stringTable[12], this.requestContentType);
			}
		}

		encodedUri = StringUtils.isBlank(encodedUri) ? "" : encodedUri;

		// An absolute URI is produced only for requests captured from an absolute URI. Otherwise
		// the path-and-query form is returned.
		String result = this.schemeHostInforInUri ? (this.scheme + stringTable[15] + this.hostPort + encodedUri) : encodedUri;
		DefaultApiImpl.getLogger().debug(stringTable[10] + result);

		return result;
	}

	/**
	 * Builds one header value from the separated entries and appends it to any value already
	 * present after a table separator. An empty or null map leaves the header untouched.
	 */
	private void setSeparatedEntriesHeader(Map entryMap, HttpHeaders headers) {
		if (entryMap == null || headers == null) {
			return;
		}
		String headerValue = "";
		String existingValue = headers.get(stringTable[26]);
		StringBuilder entries = new StringBuilder();
		Iterator entryIterator = entryMap.keySet().iterator();
		while (entryIterator.hasNext()) {
			String key = (String) entryIterator.next();
			entries.append(key + "" + (String) entryMap.get(key) + stringTable[24]);
		}
		// The header is written only when at least one entry exists.
		if (entries.length() > 0) {
			headerValue = existingValue == null ? entries.toString() : new StringBuilder().append(existingValue).append(stringTable[25]).append(entries.toString()).toString();
			headerValue = headerValue.substring(0, headerValue.lastIndexOf(""));
			DefaultApiImpl.getLogger().debug(stringTable[23] + headerValue);
			headers.set(stringTable[27], headerValue);
		}

	}

	/**
	 * Works like setSeparatedEntriesHeader, with its own header names. Each entry is built from
	 * key and value and added to any existing value, and nothing is written for an empty map.
	 */
	private void setJoinedEntriesHeader(Map entryMap, HttpHeaders headers) {

		if (entryMap == null || headers == null) {
			return;
		}
		String headerValue = stringTable[37];
		String existingValue = headers.get(stringTable[35]);

		StringBuilder entries = new StringBuilder();
		Iterator entryIterator = entryMap.keySet().iterator();
		while (entryIterator.hasNext()) {
			String key = (String) entryIterator.next();
			entries.append(key + "" + (String) entryMap.get(key) + "");
		}
		if (entries.length() > 0) {
			headerValue = existingValue == null ? entries.toString() : new StringBuilder().append(existingValue).append("").append(entries.toString()).toString();
			headerValue = headerValue.substring(0, headerValue.lastIndexOf(""));
			DefaultApiImpl.getLogger().debug(stringTable[36] + headerValue);
			headers.set(stringTable[38], headerValue);
		}

	}

	/**
	 * Params go out in the order getParamNames returns them. Each param's own encoding flag and
	 * semicolon-tail flag are passed through to SmartQueryStringEncoder.
	 */
	private SmartQueryStringEncoder encodeParams(String uriPathAndHost, Params paras, Charset charset) {

		SmartQueryStringEncoder encoder = new SmartQueryStringEncoder(uriPathAndHost, charset);

		for (String queryName : (Set<String>) paras.getParamNames()) {
			boolean ignoreNameOnly = paras.shouldIgnore(queryName);
			boolean nameisValue = !ignoreNameOnly && paras.isNameToValueFlippedParam(queryName);
			// Ignored params are skipped. A flipped param is written as a bare name whose text is
			// its stored value (value null). Any other param is written as name and value.
			if (ignoreNameOnly) {
			} else if (nameisValue) {
				encoder.addParam(paras.getParam(queryName), null, paras.isParamValueEncodingEnabled(queryName), paras.isSemicolonAsTheSectionTail(queryName));
			} else {
				encoder.addParam(queryName, paras.getParam(queryName), paras.isParamValueEncodingEnabled(queryName), paras.isSemicolonAsTheSectionTail(queryName));
			}
		}
		return encoder;
	}

	public String getHostPort() {
		return hostPort;
	}

	public String getScheme() {
		return this.scheme;
	}

	public String getHttpVersion() {
		return this.httpVersion;
	}

	public String getHttpMethod() {
		return this.httpMethod;
	}

	public String getRequestPath() {
		return this.requestPath;
	}

	public Params getRequestContent() {
		return this.requestContent;
	}

	/**
	 * Returns the same instance as getRequestContent, typed as ImmutableParams. No copy is made.
	 */
	public ImmutableParams getImmutableRequestContent() {
		return this.requestContent;
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	/**
	 * Null means no path rewriting. The converter writes an empty string in that case, and
	 * unmarshal turns a blank value back into null.
	 */
	public String getReqUriReplacementPatternStr() {
		return this.reqUriReplacementPattern == null ? null : this.reqUriReplacementPattern.pattern();
	}

	/**
	 * @return true if supplied pattern string is valid
	 */
	public boolean setReqUriReplacementPatternStr(String regExPatternStr) {
		// An invalid pattern leaves the previous pattern in place, and the method returns false.
		try {
			this.reqUriReplacementPattern = Pattern.compile(regExPatternStr);
		} catch (PatternSyntaxException pse) {
			return false;
		}
		return true;
	}

	public String getRequestContentCharset() {
		return this.requestContentCharset.name();
	}

	public Headers getHeaders() {
		return headers;
	}

	public Params getQueryParams() {
		return queryParams;
	}

	public ImmutableParams getImmutableQueryParams() {
		return queryParams;
	}

	/**
	 * Returns a new converter on every call, bound to the given manager and sample-storage flag.
	 */
	public static Converter getStorageConverter(ApiPersistentMgr persistentMgr, boolean skipSampleStorage) {
		return new HttpRequestWrapperConverter(persistentMgr, skipSampleStorage);
	}

	/**
	 * Data getter: isSchemeHostInforInUri.
	 */
	public boolean isSchemeHostInforInUri() {
		return this.schemeHostInforInUri;
	}

	/**
	 * Compares scheme, host and port, method, version and path by exact equality, then the
	 * headers, query params and content params through keysetEquals. Later checks are skipped once
	 * one fails.
	 */
	public boolean isTheSameHttpRequestClass(Object compared) {
		if (compared == null || !(compared instanceof HttpRequestWrapper)) {
			return false;
		} else {
			HttpRequestWrapper inputReq = (HttpRequestWrapper) compared;
			boolean equalFlag = false;
			equalFlag = inputReq.getScheme().equals(this.getScheme());
			equalFlag = equalFlag ? inputReq.getHostPort().equals(this.getHostPort()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getHttpMethod().equals(this.getHttpMethod()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getHttpVersion().equals(this.getHttpVersion()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getRequestPath().equals(this.getRequestPath()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getHeaders().keysetEquals(this.getHeaders()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getQueryParams().keysetEquals(this.getQueryParams()) : equalFlag;
			equalFlag = equalFlag ? inputReq.getRequestContent().keysetEquals(this.getRequestContent()) : equalFlag;
			return equalFlag;
		}
	}

	public void setAlternativeRequestQueryParams(ImmutableParams alternativeRequestQueryParams) {
		// An empty set is ignored, so the stored lists never hold empty entries added through
		// these setters. Duplicate sets are appended again.
		if (alternativeRequestQueryParams.count() <= 0) {
			return;
		}
		this.getAlternativeRequestQueryParams().add(alternativeRequestQueryParams);
	}

	public void setAlternativeRequestContentParams(ImmutableParams alternativeRequestContentParams) {
		if (alternativeRequestContentParams.count() <= 0) {
			return;
		}
		this.getAlternativeRequestContentParams().add(alternativeRequestContentParams);
	}

	/**
	 * Recreates the list if the constructor received null, so the converter can always iterate it.
	 */
	private ArrayList getAlternativeRequestQueryParams() {
		if (this.alternativeRequestQueryParams == null) {
			this.alternativeRequestQueryParams = new ArrayList();
		}
		return this.alternativeRequestQueryParams;
	}

	private ArrayList getAlternativeRequestContentParams() {
		if (this.alternativeRequestContentParams == null) {
			this.alternativeRequestContentParams = new ArrayList();
		}
		return this.alternativeRequestContentParams;
	}

	/**
	 * Callers never get null. A missing sample reads as an empty array.
	 */
	public byte[] getSampleReqContentBytes() {
		if (this.sampleReqContentBytes == null) {
			this.sampleReqContentBytes = new byte[0];
		}
		return sampleReqContentBytes;
	}

	public List getAdditionalSampleReqContentBytesList() {
		if (this.additionalSampleReqContentBytesList == null) {
			this.additionalSampleReqContentBytesList = new ArrayList();
		}
		return additionalSampleReqContentBytesList;
	}

	/**
	 * @return true if success
	 */
	public boolean setAdditionalSampleReqContentBytes(byte[] sampleReqContentBytesInput) {
		// Null is stored as an empty array so that list positions, and with them the 1-based
		// storage indices, stay in step with the calls.
		byte[] sampleReqContentBytes = sampleReqContentBytesInput == null ? new byte[0] : sampleReqContentBytesInput;
		return this.getAdditionalSampleReqContentBytesList().add(sampleReqContentBytes);
	}

	/**
	 * These static accessors let the nested converter reach the private lists. They return the
	 * live lists, not copies.
	 */
	static ArrayList<ImmutableParams> alternativeQueryParamsOf(HttpRequestWrapper self) {
		return self.getAlternativeRequestQueryParams();
	}

	static ArrayList<ImmutableParams> alternativeContentParamsOf(HttpRequestWrapper self) {
		return self.getAlternativeRequestContentParams();
	}
	/** Data setter: sampleReqContentBytes. */
	static byte[] setSampleReqContentBytes(HttpRequestWrapper self, byte[] param) {
		// Replaces the field with exactly what the converter loaded, including null.
		// getSampleReqContentBytes later turns null into an empty array.
		self.sampleReqContentBytes = param;
		return param;
	}
	/**
	 * Replaces the list wholesale. The converter passes the list it just loaded from the
	 * persistent manager.
	 */
	static List setAdditionalSampleReqContentBytesList(HttpRequestWrapper self, List param) {
		self.additionalSampleReqContentBytesList = param;
		return param;
	}

	/**
	 * Decoded once in the static initializer below. Fields are initialized in textual order, so
	 * stringTable must be assigned before any instance is created.
	 */
	private static final String[] stringTable;

	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "",
				""
		};
		// Each character is XORed with a key chosen by its position modulo 5. XOR undoes itself,
		// so the same routine turns stored strings back into readable ones. interning makes equal
		// decoded strings share one instance.
		String[] table = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int length = chars.length;
			int pos = 0;
			while (pos < length) {
				// Position 7 uses the key for 7 % 5 = 2, so characters at positions 2, 7, 12 and
				// so on share a key.
				chars[pos] = (char) (chars[pos] ^ xorKey(pos));
				pos++;
			}
			table[index] = new String(chars).intern();
		}
		stringTable = table;
	}

	/**
	 * The five keys repeat for positions 0 to 4, 5 to 9, and so on.
	 */
	private static int xorKey(int pos) {
		switch (pos % 5) {
			case 0:
				return 54;
			case 1:
				return 57;
			case 2:
				return 51;
			case 3:
				return 63;
			default:
				return 124;
		}
	}

/**
 * special converter used for persistent HttpRequestWrapper
 */
public static class HttpRequestWrapperConverter implements Converter {
    /**
     * Turns a wrapper into named XML child nodes and back. Sample body bytes are kept out of the
     * XML and go through the persistent manager.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpRequestWrapperConverter.class);

    /**
     * When true, marshal and unmarshal both skip the persistent manager, so the XML round-trips
     * without any sample bodies.
     */
    private boolean skipSampleStorage;
    /**
     * Used only for sample storage and loading. It is not part of the XML output.
     */
    private transient volatile ApiPersistentMgr persistentMgr;

    /**
     * Node names and default values, decoded once at class load.
     */
    private static final String[] keyStrings;

    static {
        // node names are kept XOR-encoded and decoded once on class load
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "" };
        keyStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            keyStrings[i] = decodeKeyString(encoded[i]);
        }
    }

    /**
     * Same positional XOR scheme as the outer class, with its own five keys.
     */
    private static String decodeKeyString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 123;
                    break;
            }
            // Position 6 uses the key for 6 % 5 = 1.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    @SuppressWarnings("unused")
    private HttpRequestWrapperConverter() {
        super();
        // Do nothing.
    }

	public HttpRequestWrapperConverter(ApiPersistentMgr persistentMgr, boolean skipSampleStorage) {
		super();
		this.persistentMgr = persistentMgr;
		this.skipSampleStorage = skipSampleStorage;
	}

	/**
	 * Only HttpRequestWrapper itself is accepted, and subclasses are not, because the test is
	 * exact class equality.
	 */
	@SuppressWarnings("rawtypes")
    public boolean canConvert(Class type) {
        return HttpRequestWrapper.class.equals(type);
    }

    /**
     * Child nodes are written in a fixed order, but unmarshal accepts them in any order. Headers
     * and params are written through their own storage converters.
     */
    public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
        HttpRequestWrapper obj = (HttpRequestWrapper) object;

        writer.startNode(keyStrings[26]);
        writer.setValue(obj.getScheme());
        writer.endNode();

        writer.startNode(keyStrings[34]);
        writer.setValue(obj.getHttpVersion());
        writer.endNode();

        writer.startNode(keyStrings[36]);
        writer.setValue(obj.getHttpMethod());
        writer.endNode();

        writer.startNode(keyStrings[32]);
        writer.setValue(obj.getHostPort());
        writer.endNode();

        writer.startNode(keyStrings[29]);
        context.convertAnother(obj.getHeaders(), DefaultHeaders.getStorageConverter());
        writer.endNode();

        writer.startNode(keyStrings[35]);
        writer.setValue(String.valueOf(obj.isSchemeHostInforInUri()));
        writer.endNode();

        writer.startNode(keyStrings[30]);
        writer.setValue(obj.getRequestPath());
        writer.endNode();

        writer.startNode(keyStrings[22]);
        context.convertAnother(obj.getQueryParams(), DefaultParams.getStorageConverter());
        writer.endNode();

        // A wrapping node is opened only when alternatives exist, so an empty list leaves no trace
        // in the XML. Open and close are decided by the same size test, which keeps the nesting
        // balanced.
        if(HttpRequestWrapper.alternativeQueryParamsOf(obj).size() > 0) {
        	writer.startNode(keyStrings[23]);
        };
        for (ImmutableParams alternativeParams : HttpRequestWrapper.alternativeQueryParamsOf(obj)) {
            writer.startNode(keyStrings[21]);
            context.convertAnother(alternativeParams, DefaultParams.getStorageConverter());
            writer.endNode();
        }
        if(HttpRequestWrapper.alternativeQueryParamsOf(obj).size() > 0) {
        	writer.endNode();
        }

        writer.startNode(keyStrings[31]);
        // A missing pattern is written as an empty string, which unmarshal reads back as null.
        writer.setValue(obj.getReqUriReplacementPatternStr() == null ? "" : obj.getReqUriReplacementPatternStr());
        writer.endNode();

        writer.startNode(keyStrings[28]);
        context.convertAnother(obj.getRequestContent(), DefaultParams.getStorageConverter());
        writer.endNode();

        if(HttpRequestWrapper.alternativeContentParamsOf(obj).size() > 0) {
        	writer.startNode(keyStrings[27]);
        };
        for (ImmutableParams alternativeParams : HttpRequestWrapper.alternativeContentParamsOf(obj)) {
            writer.startNode(keyStrings[33]);
            context.convertAnother(alternativeParams, DefaultParams.getStorageConverter());
            writer.endNode();
        }
        if(HttpRequestWrapper.alternativeContentParamsOf(obj).size() > 0) {
        	writer.endNode();
        }

        writer.startNode(keyStrings[25]);
        writer.setValue(obj.getRequestContentType());
        writer.endNode();

        writer.startNode(keyStrings[24]);
        writer.setValue(obj.getRequestContentCharset());
        writer.endNode();
        
        // store sample request content
		if (!skipSampleStorage) {
			// Samples are stored after the XML nodes are written, as a side effect of marshal.
			storeSampleReqContent(obj);
			storeAdditionalSampleReqContents(obj);
        }
    }

    /**
     * Any node that is absent keeps the default set below. Unknown node names are skipped, so
     * older or extra nodes do not break loading.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
    	// default values
        String scheme = keyStrings[19];
        // These defaults match the outer class field defaults for version and method.
        String httpVersion = HttpVersion.HTTP_1_1.text();
        String httpMethod = HttpMethod.GET.name();
        boolean schemeHostInforInUri = false;
        String hostPort = null;
        Headers headers = new DefaultHeaders();
        String requestPath = "";
        Pattern reqUriReplacementPattern = null;
        Params queryParams = DefaultParams.getEmptyDefaultParams();
        Params requestContent = DefaultParams.getEmptyDefaultParams();
        String requestContentType = keyStrings[11];
        String requestContentCharset = HttpMessageUtils.DEFAULT_CHARSET.name();
        ArrayList<ImmutableParams> alternativeQueryParamsList = new ArrayList<ImmutableParams>();
        ArrayList<ImmutableParams> alternativeContentParamsList = new ArrayList<ImmutableParams>();
        // go through all the child nodes, the order of child nodes is not important
        while (reader.hasMoreChildren()) {
            // Each branch reads at most one node, and moveUp at the bottom returns to the parent
            // whichever branch ran.
            reader.moveDown();
            if (keyStrings[2].equals(reader.getNodeName())) {
                scheme = reader.getValue();
            } else if (keyStrings[6].equals(reader.getNodeName())) {
                httpVersion = reader.getValue();
            } else if (keyStrings[10].equals(reader.getNodeName())) {
                httpMethod = reader.getValue();
            } else if (keyStrings[15].equals(reader.getNodeName())) {
                hostPort = reader.getValue();
            } else if (keyStrings[1].equals(reader.getNodeName())) {
                // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text,
                // including a missing value, gives false.
                schemeHostInforInUri = Boolean.parseBoolean(reader.getValue());
            } else if (keyStrings[9].equals(reader.getNodeName())) {
                requestPath = reader.getValue();
            } else if (keyStrings[18].equals(reader.getNodeName())) {
            	// A blank or invalid pattern is loaded as null rather than failing, so a damaged
            	// value just turns path rewriting off.
            	String replacementPatternStr = reader.getValue();
            	if (StringUtils.isBlank(replacementPatternStr)) {
            		reqUriReplacementPattern = null;
            	} else {
	                try {
	                	reqUriReplacementPattern = Pattern.compile(reader.getValue());
	                } catch (PatternSyntaxException ex) {
	                    reqUriReplacementPattern = null;
	                }
            	}
            } else if (keyStrings[13].equals(reader.getNodeName())) {
                // The params are read by DefaultParams' own converter from inside the current
                // node.
                queryParams = (Params) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter());
            } else if (keyStrings[14].equals(reader.getNodeName())) {
                // Only children with the expected element name are read. Other children are
                // stepped into and back out of without being read, so the reader stays positioned
                // correctly.
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (keyStrings[16].equals(reader.getNodeName())) {
                        alternativeContentParamsList.add((ImmutableParams) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter()));
                    }
                    reader.moveUp();
                }
            } else if (keyStrings[8].equals(reader.getNodeName())) {
                requestContentType = reader.getValue();
            } else if (keyStrings[0].equals(reader.getNodeName())) {
                requestContentCharset = reader.getValue();
            } else if (keyStrings[12].equals(reader.getNodeName())) {
                headers = (Headers) context.convertAnother(context.currentObject(), DefaultHeaders.class, DefaultHeaders.getStorageConverter());
            } else if (keyStrings[20].equals(reader.getNodeName())) {
                requestContent = (Params) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter());
            } else if (keyStrings[5].equals(reader.getNodeName())) {
                while (reader.hasMoreChildren()) {
                    reader.moveDown();
                    if (keyStrings[7].equals(reader.getNodeName())) {
                        alternativeQueryParamsList.add((ImmutableParams) context.convertAnother(context.currentObject(), DefaultParams.class, DefaultParams.getStorageConverter()));
                    }
                    reader.moveUp();
                }
            }
            reader.moveUp();
        }
        // derive the default host/port from the scheme when none was stored
        if (hostPort == null) {
            // When no host node was stored, the host and port default to one of two table values,
            // chosen by a case-insensitive comparison of the scheme.
            if (scheme.equalsIgnoreCase(keyStrings[4])) {
                hostPort = keyStrings[3];
            } else {
                hostPort = keyStrings[17];
            }
        }
        
        // The charset name passes through the first constructor, which falls back to the default
        // charset when the name is invalid.
        HttpRequestWrapper obj = new HttpRequestWrapper(
    			scheme, httpVersion, httpMethod, schemeHostInforInUri, hostPort, 
    			requestPath, reqUriReplacementPattern, requestContent, requestContentType, 
    			requestContentCharset, headers, queryParams, 
    			alternativeQueryParamsList, alternativeContentParamsList);
        
        // load sample request content
        if (!skipSampleStorage) {
        	// Loaded samples replace the constructor's defaults. A null primary sample later reads
        	// back as an empty array.
        	HttpRequestWrapper.setSampleReqContentBytes(obj, loadSampleReqContent());
        	HttpRequestWrapper.setAdditionalSampleReqContentBytesList(obj, loadAdditionalSampleReqContents());
        }
        return obj;
    }
    
    //------------------------------------------------------------------------------------------------
    // store/load sample request content
    //------------------------------------------------------------------------------------------------
    
    private void storeSampleReqContent(HttpRequestWrapper obj) {
    	// The getter turns null into an empty array, so a wrapper with no captured body still
    	// stores an empty primary sample.
    	if (obj.getSampleReqContentBytes() != null) {
    		persistentMgr.storeSampleReqData(obj.getSampleReqContentBytes());
    	}
    }
    
    private void storeAdditionalSampleReqContents(HttpRequestWrapper obj) {
    	// The getter never returns null, so the null check only guards against a subclass or
    	// future change in that getter.
    	List<byte[]> additionalSampleReqDataList = obj.getAdditionalSampleReqContentBytesList();
    	if (additionalSampleReqDataList != null) {
    		for (int i = 0; i < additionalSampleReqDataList.size(); i++) {
    			// Indices start at 1, matching the counter that loadAdditionalSampleReqContents
    			// starts from.
    			persistentMgr.storeAdditionalSampleReqData(additionalSampleReqDataList.get(i), i+1);
    		}
    	}
    }
    
    private byte[] loadSampleReqContent() {
    	// May return null, which setSampleReqContentBytes stores as is.
    	return persistentMgr.getSampleReqData();
    }
    
    private List<byte[]> loadAdditionalSampleReqContents() {
    	// Always returns a list, empty when the manager has nothing at index 1.
    	List<byte[]> res = new ArrayList<byte[]>();
    	byte[] data = null;
    	int i = 1;
		// Loading stops at the first index that returns null. If samples 1 and 3 exist but 2 does
		// not, only sample 1 is loaded.
		while((data = persistentMgr.getAdditionalSampleReqData(i++)) != null) {
			res.add(data);
		}
		return res;
    }

}
}
