/*
 * Wraps a single capture-file read by the media manager as a Runnable, so loading one file from
 * directory can run on any thread.
 */
package cn.fenverel.phone.project.impl;

class FileReadTask implements Runnable {
	final DefaultMediaManager owner;
	final String directory;
	final String fileName;

	FileReadTask(final DefaultMediaManager owner, final String directory,
			final String fileName) {
		super();
		this.owner = owner;
		this.directory = directory;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		DefaultMediaManager.readCapturerFile(this.owner, directory, fileName);
	}
}
