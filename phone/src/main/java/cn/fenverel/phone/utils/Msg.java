package cn.fenverel.phone.utils;

/**
 * Message text for logs and exceptions; callers hand over the message itself.
 */
public final class Msg {

	private Msg() {
	}

	public static String get(String message) {
		return message == null ? "" : message;
	}
}
