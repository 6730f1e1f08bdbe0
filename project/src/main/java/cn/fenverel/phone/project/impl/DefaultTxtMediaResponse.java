/*
 * Wraps one TxtMedia in a text response; the constructor, the setter and the public field all hold
 * the same reference, stored as given with no checks.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.TxtMedia;
import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;

/**
 * Text response that carries a TxtMedia.
 */
public class DefaultTxtMediaResponse extends TxtBaseResponse {

	public TxtMedia iwTxtMedia;
	public DefaultTxtMediaResponse(TxtMedia iwTxtMedia){
		this.iwTxtMedia = iwTxtMedia;
	}
	public void setTxtMedia(TxtMedia iwTxtMedia){
		this.iwTxtMedia = iwTxtMedia;
	}
	public TxtMedia getTxtMedia(){
		return iwTxtMedia;
	}
}
