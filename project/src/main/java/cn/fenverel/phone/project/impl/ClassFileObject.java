package cn.fenverel.phone.project.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

class ClassFileObject extends SimpleJavaFileObject {

	final MemoryFileManager owner;

	private String className;

	ClassFileObject(MemoryFileManager owner, final String className) {
		super(MemoryFileManager.toUri(className),
				JavaFileObject.Kind.CLASS);
		this.owner = owner;
		this.className = className;
	}

	@Override
	public OutputStream openOutputStream() {
		return new CacheOutputStream(this, new ByteArrayOutputStream());
	}

	static String getClassName(ClassFileObject classFileObject) {
		return classFileObject.className;
	}
}
