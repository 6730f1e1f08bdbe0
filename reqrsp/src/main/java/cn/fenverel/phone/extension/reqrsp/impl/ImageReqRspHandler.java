/*
 * Sends a request through the subclass's processIwRequest. When methodExecuteManager is set, the
 * work runs through its executeWithTimeout after the thread context is injected; otherwise it runs
 * on the calling thread. A thrown exception becomes a dummy response carrying the exception text,
 * and a null result from the subclass becomes a plain dummy.
 */
package cn.fenverel.phone.extension.reqrsp.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.ReqRspHandler;
import cn.fenverel.phone.extension.response.impl.ImageRspHandler;

import java.util.concurrent.Callable;

public abstract class ImageReqRspHandler extends ImageRspHandler implements ReqRspHandler{

	@Override
	public final IwResponse sendRequest(final IwRequest requestInfoWrapper){
		IwResponse rsp = null;		
		try {
			if (methodExecuteManager != null)
			{
				rsp = methodExecuteManager.executeWithTimeout(new Callable<IwResponse>()
				{
					public IwResponse call() throws Exception
					{
						// The context is injected into the thread that runs call, naming this
						// handler and its class loader, before any subclass code runs.
						methodExecuteManager.injectThreadContext(Thread.currentThread(), ImageReqRspHandler.this.toString(),
								ImageReqRspHandler.this.getClass().getClassLoader());
						return ImageReqRspHandler.this.sendRequestWithTimeout(requestInfoWrapper);
					}
				});
			}
			else
				rsp = sendRequestWithTimeout(requestInfoWrapper);
		} catch (Exception e) {
			// Any exception, including one from the timed execution, is turned into a dummy
			// response with its text rather than thrown to the caller.
			rsp = DefaultIwResponse.getDummyIwResponse(e.toString());
		}
		return rsp;
	}
	
	public final IwResponse sendRequestWithTimeout(IwRequest iwRequest) {
      
       IwResponse rsp = processIwRequest(iwRequest);
       // A subclass that returns null still yields a non-null dummy response.
       if (rsp == null)
           rsp = DefaultIwResponse.getDummyIwResponse();
       return rsp;
    }
    
    public abstract IwResponse processIwRequest(IwRequest requestInfoWrapper);

}
