package cn.fenverel.phone.project.impl;

class FileWriteTask implements Runnable {
	final DefaultMediaManager owner;

	final String directory;
	final String fileName;

	final byte[] data;

	FileWriteTask(final DefaultMediaManager owner, final String directory,
			final String fileName, final byte[] data) {
		super();
		this.owner = owner;
		this.directory = directory;
		this.fileName = fileName;
		this.data = data;
	}

	@Override
	public void run() {
		DefaultMediaManager.writeFile(this.owner, directory, fileName, data);
	}
}
