/*
 * Text response handler whose state check yields RspState.Login for any content. Its processing
 * converts the content with the inherited convertHtml2TxtMedia, passing true for both flags, and
 * wraps the resulting TxtMedia in a DefaultTxtMediaResponse.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.RspState;
import cn.fenverel.phone.extension.response.TxtRspObject;
import cn.fenverel.phone.extension.response.impl.TxtRspHandler;

public class DefaultTxtRspHandler extends TxtRspHandler {

	@Override
	protected TxtRspObject processTxtRspContent(RspState rspState, String rspContent) {
		return new DefaultTxtMediaResponse(this.convertHtml2TxtMedia(rspContent, true, true));
	}

	@Override
	protected RspState checkTxtRspContentState(String rspContent) {
		return RspState.Login;
	}

}
