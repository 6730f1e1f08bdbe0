/*
 * Runnable that passes the project it was given to DefaultProjectImpl.storeSessionAndCleanup when
 * run.
 */
package cn.fenverel.phone.project.impl;

class ProjectRunnable implements Runnable {
	final DefaultProjectImpl project;

	ProjectRunnable(final DefaultProjectImpl project) {
		this.project = project;
	}
	
	@Override
	public void run() {
		DefaultProjectImpl.storeSessionAndCleanup(this.project);
	}

}
