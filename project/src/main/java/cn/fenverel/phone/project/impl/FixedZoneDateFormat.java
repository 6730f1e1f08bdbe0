package cn.fenverel.phone.project.impl;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class FixedZoneDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = -3178072504225114298L;

	private static final String[] STRINGS = { decode(""), decode("") };

	FixedZoneDateFormat() {
		super(STRINGS[1], Locale.ENGLISH);
		setTimeZone(TimeZone.getTimeZone(STRINGS[0]));
    }

	// Strings are stored XOR-encoded with a rolling five-value key
	private static String decode(final String encoded) {
		final int[] key = { 59, 60, 58, 64, 89 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}
}
