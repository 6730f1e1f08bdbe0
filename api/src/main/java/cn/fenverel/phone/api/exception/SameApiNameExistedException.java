/*
 * Checked exception thrown by ApiManager.checkAliasName when findByAliasName already returns an
 * Api for the alias.
 */
package cn.fenverel.phone.api.exception;

import cn.fenverel.phone.utils.Msg;

public class SameApiNameExistedException extends Exception {

	public static boolean mismatchFlag = false;
	private static final String messageKey = "";

    public SameApiNameExistedException() {
    	super(Msg.get(messageKey));
    }
}
