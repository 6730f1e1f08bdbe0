/*
 * Base for image handlers: it accepts only byte-array content, reports any other content as
 * Exception, and hands the bytes to the subclass's processImageRspContent.
 */
package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.RspState;

/**
 * An image specific response handler which also extends from AbstractRspHandler
 *
 */

public abstract class ImageRspHandler extends AbstractRspHandler {
	@Override
	public final Object processRspContentWithTimeout(RspState rspState, Object originalRspContent){
		// The cast throws if the content is not byte[]. AbstractRspHandler catches that and, for
		// an image handler, returns an empty byte array.
		return this.processImageRspContent(rspState,(byte[])originalRspContent);
	}
	
	@Override
	public final RspState checkRspContentStateWithTimeout(Object originalRspContent){
		RspState state=RspState.Login;
		if (!(originalRspContent instanceof byte[])){
			state=RspState.Exception;
		}	
		return state;
		
	}
	
	@Override
	public final boolean isTextHandler() {
		return false;
	}

	@Override
	public final boolean isImageHandler() {
		return true;
	}	
	
	protected abstract byte[] processImageRspContent(RspState rspState,byte[] originalRspContent);
}
