package cn.fenverel.phone.project.impl;

class ProjectRunnable implements Runnable {
	final DefaultProjectImpl project;

	ProjectRunnable(final DefaultProjectImpl p) {
		this.project = p;
	}
	
	@Override
	public void run() {
		DefaultProjectImpl.runTask(this.project);
	}

}
