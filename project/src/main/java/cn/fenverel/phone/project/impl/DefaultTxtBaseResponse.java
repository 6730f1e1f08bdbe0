/*
 * Wraps one result string in a text response type; the constructor and setter store it as given,
 * null included, and the getter returns that same reference.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.extension.response.impl.TxtBaseResponse;

/**
 * Text response that carries a plain result string.
 */
public class DefaultTxtBaseResponse extends TxtBaseResponse {

	private String responseResultStr;
	public DefaultTxtBaseResponse(String aResponseResult){
		responseResultStr = aResponseResult;
	}
	public String getResponseResultStr(){
		return responseResultStr;
	}
	public void setResponseResultStr(String responseResultStr){
		this.responseResultStr = responseResultStr;
	}
}
