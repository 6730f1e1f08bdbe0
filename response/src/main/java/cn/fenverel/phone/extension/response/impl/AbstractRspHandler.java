package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.Context;
import cn.fenverel.phone.extension.response.MethodExecutionManager;
import cn.fenverel.phone.extension.response.RspHandler;
import cn.fenverel.phone.extension.response.RspState;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

/**
 * Abstract response handler that is used to inject isolation context to specific methods provided by the upper layer
 *
 */

public abstract class AbstractRspHandler implements RspHandler {
	/**
	 * Only processRspContent clears this, through clean(). checkRspContentState leaves it in
	 * place.
	 */
	protected MethodExecutionManager methodExecuteManager = null;
	protected Context context=null;

	/**
	 * One-shot while the field is null. After clean() runs, a new manager can be set again.
	 */
	public final void setMethodExecutionManager(MethodExecutionManager methodExeManager) {
		if (this.methodExecuteManager == null) {
			this.methodExecuteManager = methodExeManager;
		}
	}
	
	public final void setContext(Context context){
		if (this.context==null){
			this.context=context;
		}
	}
	
	public final String getContextInfo(String key){
		if (context==null){
			return null;
		}
		return context.getContextInfo(key);
	}
	
	public final byte[] getIwResource(String key){	
		if (context==null){
			return null;
		}
		return context.getResource(key);
		
	}

	// A interface that would be used to pass down/up personal data information among different requests/responses
	// The method would always return null when the context is not ready or when no information exist
	public final String getUserspaceContextInfo(String key) {
		if (context==null){
			return null;
		}		
		return context.getUserspaceContextInfo(key);
	}
	
	// A information that will register a pair of (name,value) entry to the userspace context
	public final void setUserspaceContextInfo(String key, String value){
		if (context!=null){
			context.setUserspaceContextInfo(key, value);
		}
	}

	/**
	 * Never throws. Any failure, including a timeout from the manager, becomes RspState.Exception.
	 */
	public final RspState checkRspContentState(final Object originRspContent) {
		RspState rspState = null;
		try {
			if (methodExecuteManager != null) {
				rspState = methodExecuteManager.executeWithTimeout(new Callable<RspState>(){
					@Override
					public RspState call() throws Exception {
						// The callable may run on a thread owned by the manager, so the context
						// and this handler's class loader are injected there before the real call.
						methodExecuteManager.injectThreadContext(Thread.currentThread(),AbstractRspHandler.this.toString(), AbstractRspHandler.this.getClass().getClassLoader());
						return checkRspContentStateWithTimeout(originRspContent);
					}
				});				

			}else{
				rspState=checkRspContentStateWithTimeout(originRspContent);
			}
		} catch (Exception e) {
			rspState = RspState.Exception;
		}
		return rspState;
	}

	public final Object processRspContent(final RspState rspState, final Object originRspContent) {
		Object processedRspContent = null;
		try {
			if (methodExecuteManager != null) {
				processedRspContent = methodExecuteManager.executeWithTimeout(new Callable<Object>(){
					@Override
					public Object call() throws Exception {
						methodExecuteManager.injectThreadContext(Thread.currentThread(),AbstractRspHandler.this.toString(), AbstractRspHandler.this.getClass().getClassLoader());						
						return processRspContentWithTimeout(rspState, originRspContent);
					}
				});

				
			}else{
				processedRspContent = processRspContentWithTimeout(rspState, originRspContent);
			}
		} catch (Exception e) {
			// if the processing problem is in the text plugin context, returned the
			// exception with string rsp
			if (isTextHandler()) {
				String errMsg = "Internal Server Error!";
				// An InterruptedException gives "Processing is Interrupted" and a TimeoutException
				// gives "Processing is Timeout". Anything else gives the generic message.
				if (e instanceof InterruptedException) {
					errMsg = "Processing is Interrupted";
				} else if (e instanceof TimeoutException) {
					errMsg = "Processing is Timeout";
				}
				processedRspContent = new ExceptionResponse(errMsg);
			} else {
				processedRspContent = new byte[0];
			}
		}finally{
			// clean() always runs, even after a failure. Its own exceptions are printed and
			// swallowed, so they never replace the result.
			try{
				clean();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return processedRspContent;
	}

	public abstract RspState checkRspContentStateWithTimeout(Object originRspContent);

	public abstract Object processRspContentWithTimeout(RspState rspState, Object originRspContent);
	
	public abstract boolean isTextHandler();
	
	public abstract boolean isImageHandler();
	/**
	 * Drops the manager, so later calls run directly unless a manager is set again.
	 */
	public void clean(){
		methodExecuteManager = null;
	}
}
