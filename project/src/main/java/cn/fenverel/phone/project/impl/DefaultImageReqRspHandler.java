/*
 * Hooks image responses into the request/response pipeline by handing each image body to a
 * DefaultImageRspHandler built with the given width and height limits. Every incoming request gets
 * the shared dummy response instead of being processed.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwResponse;
import cn.fenverel.phone.extension.reqrsp.impl.ImageReqRspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.impl.ImageRspHandler;
import cn.fenverel.phone.project.ProjectConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultImageReqRspHandler extends ImageReqRspHandler {

	private static final Logger logger = LoggerFactory.getLogger(DefaultImageReqRspHandler.class);

	private ImageRspHandler imageRspHandler;

	public DefaultImageReqRspHandler() {
		this(ProjectConstants.DEFAULT_IMG_WIDTH_THRESHOLD, ProjectConstants.DEFAULT_IMG_HEIGHT_THRESHOLD);
	}

	public DefaultImageReqRspHandler(int width, int height) {
		this.imageRspHandler = new DefaultImageRspHandler(width, height);
	}

	@Override
	public void finalize() {
		this.imageRspHandler = null;
	}

	@Override
	protected byte[] processImageRspContent(RspState rspState, byte[] rspContent) {
		// Calls the inner handler's generic processRspContent and casts the result back, so that
		// handler must return a byte array or this cast throws ClassCastException.
		return (byte[]) this.imageRspHandler.processRspContent(rspState, rspContent);
	}

	@Override
	public IwResponse processIwRequest(IwRequest req) {
		return DefaultIwResponse.getDummyIwResponse();
	}

}
