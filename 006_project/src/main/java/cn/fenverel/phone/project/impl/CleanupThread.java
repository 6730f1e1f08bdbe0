package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.ResourceCleanupEvent;

class CleanupThread extends Thread {
	final CookieHelper owner;

	CleanupThread(final CookieHelper owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.cleanup(new ResourceCleanupEvent(Runtime.getRuntime()));
	}
}
