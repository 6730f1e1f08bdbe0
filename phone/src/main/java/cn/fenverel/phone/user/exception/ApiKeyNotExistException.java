/*
 * Checked exception with no message or cause; only its type carries meaning.
 */
package cn.fenverel.phone.user.exception;

public class ApiKeyNotExistException extends Exception {
	private static final long serialVersionUID = 1L;
}
