/*
 * Rewrites media paths in an HTTP body to absolute URLs against baseUrl, using the manager's media
 * path pattern. Each match is rebuilt from groups 1 and 2, the fixed path, group 2 again and group
 * 4. If either input is null, the body is returned unchanged.
 */
package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.utils.HttpMessageUtils;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;

class MediaUrlFixTask implements Callable<String> {
	private static final String PATH_GROUP = decode("");

	final DefaultMediaManager owner;

	MediaUrlFixTask(final DefaultMediaManager owner,
			final String httpBody, final String baseUrl) {
		super();
		this.owner = owner;
		this.html = httpBody;
		this.baseUrl = baseUrl;
	}

	final String html;
	final String baseUrl;

	// Strings are stored XOR-encoded with a rolling five-value key
	private static String decode(final String encoded) {
		final int[] key = { 23, 80, 77, 20, 14 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}

	@Override
	public String call() {
		// rewrite every matched media path to an absolute one against baseUrl
		if (this.baseUrl != null && this.html != null) {
			final Matcher m = DefaultMediaManager.getMediaPathPattern().matcher(
					new InterruptibleCharSequence(this.html));
			final StringBuffer sb = new StringBuffer();

			while (!Thread.currentThread().isInterrupted() && m.find()) {
				final String path = m.group(PATH_GROUP).trim();
				final String fixedAbsolutePath = HttpMessageUtils
						.fixMediaPathTobeAbsolutePath(this.baseUrl, path);
				// quoteReplacement makes any $ or \ in the URL be copied literally instead of read
				// as group references.
				m.appendReplacement(sb, Matcher.quoteReplacement(m
						.group(1) + m.group(2) + fixedAbsolutePath
						+ m.group(2) + m.group(4)));
			}
			// appendTail copies the text after the last match, so after an interrupt the rest of
			// the body is kept unchanged.
			m.appendTail(sb);
			return sb.toString();
		}
		return this.html;
	}
}
