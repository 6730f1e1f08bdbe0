package cn.fenverel.phone.extension.response.impl;

import cn.fenverel.phone.extension.response.AdvancedRspHandler;

import java.util.HashMap;

/**
 * Extension of TxtRspHandler, which offers both context info from framework and processing hint from the response handler
 *
 */

public abstract class AdvancedTxtRspHandler extends TxtRspHandler implements AdvancedRspHandler {
	/**
	 * Plain HashMap. A later value registered under the same name replaces the earlier one.
	 */
	private HashMap<String,String> processingHintInfo=new HashMap<String,String>();
	// a interface that will be used to send hint information back to the framework
	public final void registerHintInfo(String name, String value){
		processingHintInfo.put(name, value);
	}
	
	@Override
	public String getProcessingHint(String key) {
		// A null key returns null without a lookup, even if a hint was registered under null.
		if (key==null){
			return null;
		}
		return processingHintInfo.get(key);
	}
}
