/*
 * Checked exception for reactor initialisation; constructing it also raises the shared
 * StopReactoringExeption.stopCount once DefaultReactor.failureCount is nonzero.
 */
package cn.fenverel.phone.reactor.exception;

import cn.fenverel.phone.reactor.impl.DefaultReactor;

public class ReactorInitException extends Exception {
	private static final String messagePrefix = "";
	public ReactorInitException(String msg) {
		super(messagePrefix + msg);
		if (DefaultReactor.failureCount != 0) {
			++StopReactoringExeption.stopCount;
		}
	}
}
