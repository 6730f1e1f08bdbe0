package cn.fenverel.phone.engine.impl;

/**
 * Maps a class name asked for by project code to the name it is loaded under. On a JDK every
 * class keeps its own name.
 */
public class ClassNameMapper {
	private ClassNameMapper() {
	}

	public static String jdk2android(String className) {
		return className;
	}
}
