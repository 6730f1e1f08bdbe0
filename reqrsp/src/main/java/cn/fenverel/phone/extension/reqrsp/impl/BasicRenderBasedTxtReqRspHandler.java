/*
 * Supplies the browsing step of the render-based handler as one page load: the driver opens the
 * full URL built from the request's scheme, host, port, path and path parameters.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;

import org.openqa.selenium.WebDriver;

public abstract class BasicRenderBasedTxtReqRspHandler extends
		RenderBasedTxtReqRspHandler {

	@Override
	protected final void performWebPageBrowsingActions(WebDriver webdriver,
			IwRequest iwRequest) {
		webdriver.get(getFullRequestPathWithPathParams(iwRequest));
	}
}
