/*
 * Extends the settings view with mutators and with operations on Netty HTTP messages: caching and
 * attaching cookies, resolving response handlers by name, building image and document messages,
 * rewriting media URLs and caching image responses. It also declares lifecycle calls, dispose and
 * two kinds of state alignment with another project, plus access to the request pre-processor,
 * media manager and springboard manager. dirty pairs with the inherited isDirty.
 */
package cn.fenverel.phone.project;

import cn.fenverel.phone.api.Api;
import cn.fenverel.phone.api.TxtRspContentFormater;
import cn.fenverel.phone.extension.reqrsp.ReqRspHandler;
import cn.fenverel.phone.extension.request.RequestPreProcessor;
import cn.fenverel.phone.extension.request.SpringBoardManager;
import cn.fenverel.phone.extension.response.Context;
import cn.fenverel.phone.extension.response.MediaManager;
import cn.fenverel.phone.extension.response.RspHandler;

import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;

import java.nio.charset.Charset;
import java.util.Map;

public interface Project extends ControlledProject {
	public void dirty();

	/**
	 * return true if a specific Accept Type is allowed by this project
	 * 
	 * @param acceptType
	 * @return
	 */
	public boolean allowedReqAcceptType(String acceptType);

	public boolean allowedRspContentType(String contentType);

	public void addReqAcceptType(String acceptType);

	public void addRspContentType(String rspContentType);

	public void setId(String projectId);

	public void addApi(Api api);

	/**
	 * Mirrors SmartCookieManager's method of the same name, taking a host where that one takes a
	 * domain.
	 */
	public void doCacheCookieFromAndAttachCookieToHttpRequest(String creator,
			final String host, final HttpRequest httpRequest, boolean allowedRspCookies);

	public void cacheCookieFromHttpResponse(String creator, final String host,
			String content, HttpResponse nettyResponse, boolean allowedRspCookies);

	public void associateApiWithRspHandlerName(final String apiId,
			final String rspHandlerName);

	/**
	 * RspHandler and ReqRspHandler lookups take the same three arguments: handler name, Context
	 * and the map of compiled class references.
	 */
	public RspHandler getRspHandler(final String rspHandlerName,
			Context context, Map javaSourceToSpoonCompiledClazzReference);

	public ReqRspHandler getReqRspHandler(final String rspHandlerName,
			Context context, Map javaSourceToSpoonCompiledClazzReference);

	public TxtRspContentFormater getTxtRspContentFormater();

	public boolean shouldKeepSpecificClosure4JsonRspContent();

	public void setTxtRspContentFormater(TxtRspContentFormater formater);

	public void keepSpecificClosure4JsonRspContent(
			boolean shouldKeepSpecificClosure);

	public boolean setApiAliasName(String apiId, String alias);

	public void setMediaCaptureFromTxtResponseEnabled(
			boolean shouldUseTxtUrlCapturer);

	public void setImageInTxtQuickResponseEnabled(
			boolean shouldUseTxtUrlLastCatched);

	public MediaManager getMediaManager();

	public HttpMessage buildImgMessage(String httpUrl, String localUrl);
	
	public HttpRequest buildDocRequest(String fileUrl);

	public HttpResponse transformAndCacheImgRspIfNecessary(String url,
			HttpResponse httpResponse, String projectResPath);

	public HttpObject fixMediaUrlsTobeFullPath4RspIfNecessary(
			HttpObject httpObject, HttpRequest httpRequest, String shost, Charset charset);

	/**
	 * @param httpObject
	 * @param host
	 * @param charset
	 * @param enabled
	 * @return
	 */
	public HttpObject fixMediaUrlsTobeFullPath4Rsp(HttpObject httpObject,
			String host, Charset charset, boolean enabled);

	public void replaceHostPortIfNecessary(HttpRequest request);

	public void setLocationQuickupEnabled(boolean enabled);

	public void dispose();

	/**
	 * Both methods take another Project; SmartCookieManager declares a synchronizeStateWith of the
	 * same shape for its own cookie state.
	 */
	public void synchronizeStateWith(Project another);

	public void equalizeStateWith(Project another);

	public RequestPreProcessor getRequestPreProcessor();

	public SpringBoardManager loadSpringBoardManager();

	public boolean isLicenseValid();
}
