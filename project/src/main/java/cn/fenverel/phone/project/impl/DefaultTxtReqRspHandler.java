/*
 * Request/response handler that passes text response work to a DefaultTxtRspHandler created in its
 * constructor. Both content processing and state checking forward to that delegate. Sending a
 * request performs no exchange and returns a dummy response.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.reqrsp.IwRequest;
import cn.fenverel.phone.extension.reqrsp.IwResponse;
import cn.fenverel.phone.extension.reqrsp.impl.DefaultIwResponse;
import cn.fenverel.phone.extension.reqrsp.impl.TxtReqRspHandler;
import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.extension.response.impl.TxtRspHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTxtReqRspHandler extends TxtReqRspHandler{

	private static final Logger logger = LoggerFactory.getLogger(DefaultTxtReqRspHandler.class);

	/**
	 * Set once in the constructor, and both overrides below forward to it.
	 */
	private TxtRspHandler rspHandler;
	
	public DefaultTxtReqRspHandler() {
        this.rspHandler = new DefaultTxtRspHandler() ;
    }
	
	@Override
	protected TxtRspObject processTxtRspContent(RspState rspState, String rspContent) {
		return (TxtRspObject) this.rspHandler.processRspContent(rspState, rspContent);
	}

	@Override
	protected RspState checkTxtRspContentState(String rspContent) {
		return this.rspHandler.checkRspContentState(rspContent);
	}

	@Override
	public IwResponse sendIwRequest(IwRequest iwRequest) {
		// No request is sent: iwRequest is ignored and DefaultIwResponse's dummy response is
		// returned.
		return DefaultIwResponse.getDummyIwResponse();
	}

}
