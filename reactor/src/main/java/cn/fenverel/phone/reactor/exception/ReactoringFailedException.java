/*
 * Checked exception whose message is resolved through Msg.get; constructing it raises
 * DefaultReactor.failureCount, but only after stopCount has become nonzero.
 */
package cn.fenverel.phone.reactor.exception;

import cn.fenverel.phone.reactor.impl.DefaultReactor;
import cn.fenverel.phone.utils.Msg;

public class ReactoringFailedException extends Exception {
	private static final String messagePrefix = "";
	public ReactoringFailedException(String msg) {
		super(Msg.get(messagePrefix + msg));
		if (StopReactoringExeption.stopCount != 0) {
			++DefaultReactor.failureCount;
		}
	}
}
