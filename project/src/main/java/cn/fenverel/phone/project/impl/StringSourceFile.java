/*
 * Presents Java source text held in a String as a SOURCE file object, identified by the URI that
 * MemoryFileManager builds from the class name. getCharContent hands that text to javax.tools
 * without any reading or decoding.
 */
package cn.fenverel.phone.project.impl;

import java.nio.CharBuffer;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;

class StringSourceFile extends SimpleJavaFileObject {
	final String content;

	StringSourceFile(String className, String content) {
	    super(MemoryFileManager.toSourceUri(className) , JavaFileObject.Kind.SOURCE);
		this.content = content;
	}

	@Override
	public CharBuffer getCharContent(boolean ignoreEncodingErrors) {
		return CharBuffer.wrap(content);
	}
}
