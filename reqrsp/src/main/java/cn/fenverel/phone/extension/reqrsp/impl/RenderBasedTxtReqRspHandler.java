/*
 * Answers a request by driving a browser. The page manager supplies a WebDriver for the request,
 * the subclass performs its browsing actions on it, and the pages the manager rendered are then
 * checked in order with checkRspContentState. The first page whose state is known and not
 * Exception is returned; otherwise a dummy response is returned. The handler also registers itself
 * as the manager's traffic sniffer, passes text traffic to an overridable hook while sniffing is
 * on, and destroys the manager in clean.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.WebPageManager;
import cn.fenverel.phone.extension.response.RspState;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;

public abstract class RenderBasedTxtReqRspHandler extends TxtReqRspHandler implements WebPageManager.NetTrafficSniffer {

	private WebPageManager webpageManager = null;
	private boolean sniffing = false;
	/**
	 * Only the first manager is kept and linked back to this handler as its sniffer; later calls
	 * change nothing.
	 */
	public final void setWebPageManager(WebPageManager manager){
		if (webpageManager == null) {
			webpageManager = manager;
			webpageManager.setNetTrafficSniffer(this);
		}
	}

	@Override
	public final IwResponse sendIwRequest(IwRequest iwRequest) {
		IwResponse rsp = null;
		// With no request or no manager there is nothing to browse, so a dummy response is
		// returned at once.
		if (iwRequest == null || webpageManager == null) {
			rsp = DefaultIwResponse.getDummyIwResponse();
			return rsp;
		}
		try {			
			WebDriver renderedWebpageDriver = webpageManager.getWebDriver(iwRequest);
			performWebPageBrowsingActions(renderedWebpageDriver, iwRequest);
			// Pages are scanned in the manager's order. A page judged Exception is skipped, and so
			// is one whose state is null, so a later page can still be chosen.
			rsp = getTheFirstWebPageNotInExpectedStatusUsingBreathFirstTraversal(RspState.Exception);
			if(rsp != null)
				return rsp;
		} catch (Exception e) {
			e.printStackTrace();
			rsp = DefaultIwResponse.getDummyIwResponse(e.toString());
		}
		
		if (rsp == null)
		{
			rsp = DefaultIwResponse.getDummyIwResponse();
		}
		return rsp;
	}

	/**
	 * 子类实现该方法来对已经实例化的webdriver实例执行浏览操作
	 * 
	 * @param webdriver
	 */
	protected abstract void performWebPageBrowsingActions(WebDriver webdriver,IwRequest iwRequest) throws Exception;

	/**
	 * Returns an empty list before a manager is set or after clean has released it.
	 */
	protected List<IwResponse> getCurrentRenderedWebPages() {
		List<IwResponse> rsps = null;
		if (webpageManager != null)
			rsps = webpageManager.getRenderedWebPages();
		else
			rsps = new ArrayList<IwResponse>();
		return rsps;
	}
	protected void waitForLoading() {
		if (webpageManager != null)
			webpageManager.waitForLoading();
	}
	/**
	 * An interruption ends the wait early and is only printed.
	 */
	protected void waitFor(int timeoutMS) {
		try {
			Thread.sleep(timeoutMS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	protected boolean isOneOfRenderedWebPagesInExpectedStatus(RspState expectedRspState) {
		return getTheFirstWebPageInExpectedStatusUsingBreathFirstTraversal(expectedRspState) != null;
	}
	/**
	 * Returns the first page, in list order, whose content state equals the expected one. Returns
	 * null if none matches or the expected state is null. Each page's bytes are decoded with that
	 * page's own charset before the check.
	 */
	protected IwResponse getTheFirstWebPageInExpectedStatusUsingBreathFirstTraversal(RspState expectedRspState) {
		IwResponse rsp = null;

		if (expectedRspState != null) {
			List<IwResponse> rsps = getCurrentRenderedWebPages();

			if (rsps != null) {
				for (IwResponse iwResponse : rsps) {
					String rspContent = new String(iwResponse.getContents(), iwResponse.getCharset());
					RspState rspState = checkRspContentState(rspContent);
					if (rspState != null && rspState.equals(expectedRspState)) {
						rsp = iwResponse;
						break;
					}
				}
			}
		}
		return rsp;
	}
	
	/**
	 * Mirrors the method above but picks the first page with a known state that differs from the
	 * expected one. Pages with a null state match neither method.
	 */
	protected IwResponse getTheFirstWebPageNotInExpectedStatusUsingBreathFirstTraversal(RspState expectedRspState) {
		IwResponse rsp = null;

		if (expectedRspState != null) {
			List<IwResponse> rsps = getCurrentRenderedWebPages();

			if (rsps != null) {
				for (IwResponse iwResponse : rsps) {
					String rspContent = new String(iwResponse.getContents(), iwResponse.getCharset());
					RspState rspState = checkRspContentState(rspContent);
					if (rspState != null && !rspState.equals(expectedRspState)) {
						rsp = iwResponse;
						break;
					}
				}
			}
		}
		return rsp;
	}
	
	protected String getFullRequestPathWithPathParams(IwRequest iwRequest) {
		String finalReqPathWithPathParams = null;
		if (webpageManager != null)
			finalReqPathWithPathParams = webpageManager.getFullRequestPathWithParams(iwRequest);
		else {
			StringBuilder reqPath = new StringBuilder();
			reqPath.append(iwRequest.getScheme()).append("://").append(iwRequest.getHost()).append(":")
					.append(iwRequest.getPort()).append(iwRequest.getRequestPath());

			Map<String, String> params = iwRequest.getRequestPathParams();

			if (!params.isEmpty())
				reqPath.append("?");

			for (String key : params.keySet())
				reqPath.append(key + "=" + params.get(key) + "&");

			// Only the single trailing & left by the loop is dropped; with no params, no ? is
			// added either.
			finalReqPathWithPathParams = StringUtils.removeEnd(reqPath.toString(), "&");
		}

		return finalReqPathWithPathParams;
	}

	///////////////////
	// NetTrafficSniffer
	///////////////////
	protected void enableSniffing() {
		// Sniffing starts off. The flag is exposed to the manager through isSniffingEnabled.
		sniffing = true;
	}
	protected void disableSniffing() {
		sniffing = false;
	}
	@Override
	public final boolean isSniffingEnabled() {
		return sniffing;
	}

	@Override
	public void sniffNetTrafficWhenBrowsingWebPages(String reqUri, byte[] rspContent,
			Charset thePossibleRspContentCharset, boolean isTxtRsp) {
		try {
			// Only text responses with a URI, content and charset reach the hook. Any exception
			// from decoding or from the hook is swallowed and never reaches the caller.
			if (isTxtRsp && rspContent != null && reqUri != null && thePossibleRspContentCharset != null) {
				sniffTxtNetTrafficWhenBrowsingWebPages(reqUri,
						new String(rspContent, thePossibleRspContentCharset));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empty by default; subclasses override it to receive each decoded text response.
	 */
	protected void sniffTxtNetTrafficWhenBrowsingWebPages(String reqUri, String rspContent) {
	}

	@Override
	public final void clean() {
		// Parent cleanup runs first, then the manager is destroyed and released. An error from
		// destroy is ignored, and in that case the field keeps the manager.
		super.clean();
		try {
			if (webpageManager != null) {
				webpageManager.destroy();
				webpageManager = null;
			}
		} catch (Exception ex) {
		}
	}

}
