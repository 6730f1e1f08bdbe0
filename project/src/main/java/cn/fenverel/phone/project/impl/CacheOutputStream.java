package cn.fenverel.phone.project.impl;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CacheOutputStream extends FilterOutputStream {

	final ClassFileObject fileObject;

	CacheOutputStream(final ClassFileObject fileObject,
			final OutputStream out) {
		super(out);
		this.fileObject = fileObject;
	}

	@Override
	public void close() throws IOException {
		this.out.close();
		final ByteArrayOutputStream bos = (ByteArrayOutputStream) out;
		MemoryFileManager.getClassBytes(this.fileObject.owner).put(ClassFileObject.getClassName(this.fileObject), bos.toByteArray());
	}
}
