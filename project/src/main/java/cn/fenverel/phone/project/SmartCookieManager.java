package cn.fenverel.phone.project;

import cn.fenverel.phone.user.exception.ApiKeyExpiredException;
import cn.fenverel.phone.user.exception.ApiKeyNotExistException;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.List;

/**
 * 
 * A manager to manage all smart cookies within a project context
 * 
 */
public interface SmartCookieManager {
	void synchronizeStateWith(SmartCookieManager another);

	/**
	 * 
	 * @param creator
	 * @param domain
	 * @param body
	 * @param httpResponse
	 * @param allowedRspCookies
	 */
	void cacheCookieFromHttpResponse(final String creator,
			final String domain, final String body,
			final HttpResponse httpResponse,
			boolean allowedRspCookies) throws URISyntaxException,
			ApiKeyExpiredException, ApiKeyNotExistException;

	/**
	 * @param domain
	 * @return
	 */
	public List fetchCookies(String domain);

	/**
	 * @param creator
	 * @param domain
	 * @param httpRequest
	 * @param allowedRspCookies
	 */
	public void doCacheCookieFromAndAttachCookieToHttpRequest(
			final String creator, final String domain,
			final HttpRequest httpRequest,
			boolean allowedRspCookies);

	public byte[] getSession();

	public void restoreSession(byte[] session);

	public void dumpContent(PrintWriter dumpWriter);


}
