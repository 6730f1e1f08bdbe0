/*
 * Checked exception carrying only a message, handed unchanged to Exception.
 */
package cn.fenverel.phone.reactor.exception;

public class ReactorAbandonedException extends Exception {

	public ReactorAbandonedException(String msg) {
		super(msg);
	}
}
