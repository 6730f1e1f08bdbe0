/*
 * Text response holding an error message; the constructor overwrites the default text, even with
 * null.
 */
package cn.fenverel.phone.extension.response.impl;

/**
 * 
 * Text response carrying an error string
 *
 */

public class ExceptionResponse extends TxtBaseResponse {
	private String errorTxt = "Command failed due to Internal Server Error";
	public ExceptionResponse(String errorTxt){
		setErrorTxt(errorTxt);
	}
	public String getErrorTxt() {
		return errorTxt;
	}

	public void setErrorTxt(String errorTxt) {
		this.errorTxt = errorTxt;
	}
}
