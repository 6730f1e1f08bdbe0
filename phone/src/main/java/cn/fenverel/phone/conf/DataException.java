/*
 * Checked exception carrying a message, thrown when stepping through rule members.
 */
package cn.fenverel.phone.conf;

public class DataException extends Exception {
	public DataException(String msg) {
		super(msg);
	}
}
