/*
 * Checked exception with a Msg-resolved message that also holds the static stopCount read and
 * raised by the other exceptions.
 */
package cn.fenverel.phone.reactor.exception;

import cn.fenverel.phone.utils.Msg;

public class StopReactoringExeption extends Exception {
	public static int stopCount = 0;
	public StopReactoringExeption(String msg) {
		super(Msg.get(msg));
	}
}
