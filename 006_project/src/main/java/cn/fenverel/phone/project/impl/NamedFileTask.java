package cn.fenverel.phone.project.impl;

class NamedFileTask implements Runnable {
	final CookieHelper owner;
	final String directory;
	final String fileName;

	NamedFileTask(final CookieHelper owner, final String directory,
			final String fileName) {
		super();
		this.owner = owner;
		this.directory = directory;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		CookieHelper.processFile(this.owner, directory, fileName);
	}
}
