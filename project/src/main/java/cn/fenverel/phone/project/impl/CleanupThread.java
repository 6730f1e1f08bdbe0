package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.ResourceCleanupEvent;

class CleanupThread extends Thread {
	final DefaultMediaManager owner;

	CleanupThread(final DefaultMediaManager owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.cleanup(new ResourceCleanupEvent(Runtime.getRuntime()));
	}
}
