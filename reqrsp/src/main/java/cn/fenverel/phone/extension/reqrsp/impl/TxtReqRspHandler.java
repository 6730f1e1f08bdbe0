/*
 * Adds timeout handling around a subclass's sendIwRequest. When the inherited methodExecuteManager
 * is set, the request runs through executeWithTimeout inside a Callable. That Callable first
 * injects thread context with this handler's string and class loader; otherwise the request runs
 * directly. A timeout or any other exception is turned into a dummy response with a fixed message.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.ReqRspHandler;
import cn.fenverel.phone.extension.response.impl.TxtRspHandler;

import java.util.concurrent.Callable;

public abstract class TxtReqRspHandler extends TxtRspHandler implements ReqRspHandler {

	@Override
	public final IwResponse sendRequest(IwRequest iwRequest) {
		IwResponse rsp = null;
		try {
			if (methodExecuteManager != null) {
				rsp = methodExecuteManager.executeWithTimeout(new Callable<IwResponse>() {
					public IwResponse call() throws Exception {
						methodExecuteManager.injectThreadContext(Thread.currentThread(), TxtReqRspHandler.this.toString(), TxtReqRspHandler.this.getClass().getClassLoader());
						return sendRequestWithTimeout(iwRequest);
					}
				});
			} else {
				rsp = sendRequestWithTimeout(iwRequest);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rsp = DefaultIwResponse
					.getDummyIwResponse("The processing of sendRequest is terminated due to timeout or other error!");
		}
		return rsp;
	}

	public final IwResponse sendRequestWithTimeout(IwRequest iwRequest) {
		IwResponse rsp = sendIwRequest(iwRequest);
		// A null from the subclass is replaced here by a default dummy response.
		if (rsp == null)
			rsp = DefaultIwResponse.getDummyIwResponse();
		return rsp;
	}

	public abstract IwResponse sendIwRequest(IwRequest request);

}
