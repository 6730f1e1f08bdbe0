/*
 * Random version 4 ids, or repeatable name-based version 3 ids built from a string's UTF-8 bytes.
 */
package cn.fenverel.phone.utils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The same string always gives the same id.
	 */
	public static String generateUUIDFromString(String source) {
		// A null source throws NullPointerException.
		return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
