package cn.fenverel.phone.extension.response;

/**
 * The element that can specifies the current status of the underlying iworks service
 *
 */

public enum RspState {
	Login,// logged-in successfully with the expected text message coming
	Logout,// have not logging in state
	/**
	 * Also what AbstractRspHandler returns when the state check throws or times out.
	 */
	Exception // Any other unexpected cases (e.g., exception happens, rsp is non-text message which requires more capability to handle...)
}
