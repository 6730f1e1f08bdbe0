/*
 * Scans captured HTML with the manager's link pattern and passes each found path that the ignore
 * pattern does not fully match to resolveTagMediaUrl against baseUrl. If either input is null,
 * nothing is scanned. The return value is always the same constant.
 */
package cn.fenverel.phone.project.impl;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

class LinkCaptureTask implements Callable<String> {
	private static final String[] STRINGS = { decode(""), decode("") };

	final DefaultMediaManager owner;

	final String baseUrl;
	final String html;

	LinkCaptureTask(final DefaultMediaManager owner, final String baseUrl,
			final String html) {
		super();
		this.owner = owner;
		this.baseUrl = baseUrl;
		this.html = html;
	}

	// Strings are stored XOR-encoded with a rolling five-value key
	private static String decode(final String encoded) {
		final int[] key = { 127, 37, 19, 86, 11 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		// Interning makes equal decoded results share one instance.
		return new String(chars).intern();
	}

	@Override
	public String call() {
		// hand every matched link that is not ignored over to the owner
		if (this.baseUrl != null && this.html != null) {
			final Matcher m = DefaultMediaManager.getLinkPattern()
					.matcher(new InterruptibleCharSequence(this.html));

			// Checking the flag before each find lets a task cancelled by interruption end early;
			// links already passed on stay resolved.
			while (!Thread.currentThread().isInterrupted() && m.find()) {
				String path = StringUtils.strip(StringUtils.strip(
						m.group(STRINGS[1]).trim(), ""),
						"");
				// matches() needs the whole stripped path to fit the ignore pattern; a partial hit
				// does not skip the link.
				if (!DefaultMediaManager.getIgnoredLinkPattern(this.owner).matcher(path).matches()) {
					DefaultMediaManager.resolveTagMediaUrl(this.owner, baseUrl, path,
							DefaultMediaManager.getPrimaryMediaRules(this.owner),
							DefaultMediaManager.getSecondaryMediaRules(this.owner), true);
				}
			}
		}
		return STRINGS[0];
	}
}
