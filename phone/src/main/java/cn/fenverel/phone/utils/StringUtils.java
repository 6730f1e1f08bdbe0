package cn.fenverel.phone.utils;

public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * true when the trimmed text is enclosed in {} or [].
	 */
	public static boolean isJsonLike(String text) {
		if (text == null) {
			return false;
		}
		String s = text.trim();
		return (s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]"));
	}
}
