/*
 * Checked exception for an alias name rejected as invalid, such as a blank one in
 * ApiManager.checkAliasName.
 */
package cn.fenverel.phone.api.exception;

import cn.fenverel.phone.utils.Msg;

public class ApiNameInvalidException extends Exception{
	private static final String messageKey = "";

    public ApiNameInvalidException() {
    	// The message text is looked up through Msg.get with the class's message key.
    	super(Msg.get(messageKey));
    }
}
