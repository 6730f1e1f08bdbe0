/*
 * Thread that disposes its reactor when run and discards any exception thrown by dispose.
 */
package cn.fenverel.phone.reactor.impl;

class ReactorShutdownThread extends Thread {

	final DefaultReactor reactor;

	ReactorShutdownThread(DefaultReactor reactor) {
		this.reactor = reactor;
	}

	@Override
	public void run() {
		try {
			this.reactor.dispose();
		} catch (Exception e) {
		}
	}
}
