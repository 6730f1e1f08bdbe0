package cn.fenverel.phone.extension.response;

/**
 * Methods implementers supply. AbstractRspHandler wraps them with the optional timeout and maps
 * failures.
 */
public interface RspHandlerWithTimeout {
	//check the rsp content state which would be invoked by the framework to help filter non-text messages
	public RspState checkRspContentStateWithTimeout(Object originalRspContent) throws InterruptedException;
	
	//process the incoming rsp content
	public Object processRspContentWithTimeout(RspState rspState,Object originalRspContent) throws InterruptedException;
}
