/*
 * Declares a browser-driven page manager: it hands out a Selenium WebDriver for a request,
 * collects rendered pages as responses, waits for loading, builds the full URL and is destroyed at
 * the end. A NetTrafficSniffer, once set, receives the traffic seen while browsing.
 */
package cn.fenverel.phone.extension.reqrsp;

import java.nio.charset.Charset;
import java.util.List;

import org.openqa.selenium.WebDriver;

public interface WebPageManager {
	public WebDriver getWebDriver(IwRequest iwRequest) throws Exception;
	public List<IwResponse> getRenderedWebPages();
	public void destroy();
	public void waitForLoading();
	public String getFullRequestPathWithParams(IwRequest iwRequest);

	public void setNetTrafficSniffer(NetTrafficSniffer sniffer);
	public interface NetTrafficSniffer{
		public boolean isSniffingEnabled();
		public void sniffNetTrafficWhenBrowsingWebPages(String reqUri, byte[] rspContent, Charset rspContentCharset,boolean isTxtRsp);
	}
}
