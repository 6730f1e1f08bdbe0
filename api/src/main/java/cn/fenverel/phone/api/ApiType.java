/*
 * Kinds of Api; restoreType accepts any case and surrounding spaces, so " natural " gives NATURAL.
 */
package cn.fenverel.phone.api;

public enum ApiType {
	NATURAL;

	public String getType() {
		return name();
	}

	public static ApiType restoreType(String type) {
		return valueOf(type.trim().toUpperCase());
	}
}
