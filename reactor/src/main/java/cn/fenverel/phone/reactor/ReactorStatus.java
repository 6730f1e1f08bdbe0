package cn.fenverel.phone.reactor;

/**
 * The state of a reactor: made and ready, serving on its port, stopped, or disposed.
 */
public enum ReactorStatus {
	INITIALIZED, REACTORING, STOPPED, DISPOSED
}
