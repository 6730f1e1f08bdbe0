/*
 * Extends a response handler with sending a request and returning its response.
 */
package cn.fenverel.phone.extension.reqrsp;

import cn.fenverel.phone.extension.response.RspHandler;

public interface ReqRspHandler extends RspHandler {
	public IwResponse sendRequest(IwRequest iwRequest);
}
