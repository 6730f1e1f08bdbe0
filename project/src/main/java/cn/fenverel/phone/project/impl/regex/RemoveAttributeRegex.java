/*
 * Strips matched markup from a character sequence in two regex passes. All pattern strings are
 * assembled once in the static block, from fragments produced by unscramble and combined by
 * sequence, alternation, appendDelimiter, appendTerminator and caseInsensitiveAlternation.
 * removeAttributes first rewrites every match of attributePattern as '<' plus a named group plus
 * delimiters[1]. It then rescans that output with tagTailPattern, rewriting each match as '<' plus
 * another named group plus '>'. The public aborted flag, read once per call, limits how far each
 * pass goes.
 */
package cn.fenverel.phone.project.impl.regex;

import cn.fenverel.phone.project.impl.InterruptibleCharSequence;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoveAttributeRegex {

	private static final String attrNamePattern;

	private static final String tagOpenPattern;

	private static final String tagOpenQuotedPattern;

	private static final String attrQuotePattern;

	private static final String attrValuePrefix;

	private static final String attrSingleQuotePattern;

	private static final String attrDoubleQuotePattern;

	private static final String attrUnquotedPattern;

	private static final String attrTailPattern;

	private static final String tagClosePattern;

	private static final String tagNameSuffixPattern;

	private static final String attrSpacePattern;

	private static final String[] tagNames;

	private static final String tagNameAlternatives;

	private static final String emptyTagPattern;

	private static final String attributePattern;

	private static final String tagTailPattern;

	/**
	 * Read once at the start of removeAttributes; when true, each pass replaces only its first
	 * match and copies the rest unchanged.
	 */
	public static boolean aborted;

	/**
	 * Indexed by every helper and by removeAttributes, so it must be assigned before any other
	 * fragment in the static block.
	 */
	private static final String[] delimiters;

	// Builds the regex fragments from scrambled string constants.
	static {
		delimiters = new String[] {
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")) };
		attrNamePattern = appendDelimiter(
				unscramble(toScrambledChars("")));
		tagOpenPattern = appendTerminator(
				unscramble(toScrambledChars("")));
		tagOpenQuotedPattern = appendTerminator(tagOpenPattern);
		attrQuotePattern = appendTerminator(
				unscramble(toScrambledChars("")));
		attrValuePrefix = sequence(
				new String[] {
						unscramble(toScrambledChars("")),
						unscramble(toScrambledChars("")),
						"",
						unscramble(toScrambledChars("")),
						attrQuotePattern });
		attrSingleQuotePattern = appendDelimiter(
				unscramble(toScrambledChars("")));
		attrDoubleQuotePattern = sequence(
				new String[] {
						unscramble(toScrambledChars("")),
						unscramble(toScrambledChars("")),
						"",
						unscramble(toScrambledChars("")),
						"",
						attrSingleQuotePattern,
						"" });
		attrUnquotedPattern = appendDelimiter(
				unscramble(toScrambledChars("")));
		attrTailPattern = sequence(
				new String[] {
						unscramble(toScrambledChars("")),
						unscramble(toScrambledChars("")),
						"",
						unscramble(toScrambledChars("")),
						"",
						attrUnquotedPattern,
						"" });
		// Shared by tagNameSuffixPattern and attrSpacePattern, so it must be built before either
		// of them.
		tagClosePattern = alternation(
				new String[] {
						unscramble(toScrambledChars("")),
						attrValuePrefix,
						attrDoubleQuotePattern,
						attrTailPattern });
		tagNameSuffixPattern = appendDelimiter(
				unscramble(toScrambledChars(""))
						+ tagClosePattern);
		// Reused by both attributePattern and tagTailPattern, so the two passes agree on this part
		// of the match.
		attrSpacePattern = appendTerminator(
				unscramble(toScrambledChars(""))
						+ tagClosePattern);
		tagNames = new String[] {
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")),
				unscramble(toScrambledChars("")) };
		// Reads tagNames, so it must run after that array is assigned; earlier it would find null
		// and throw NullPointerException.
		tagNameAlternatives = caseInsensitiveAlternation();
		emptyTagPattern = alternation(new String[] { "", "" });
		attributePattern = sequence(
				new String[] {
						"",
						unscramble(toScrambledChars(""))
								+ tagNameAlternatives + "",
						attrSpacePattern,
						unscramble(toScrambledChars("")),
						unscramble(toScrambledChars("")) });
		tagTailPattern = sequence(new String[] { "",
				unscramble(toScrambledChars("")), attrSpacePattern,
				unscramble(toScrambledChars("")), "" });
	}

	private RemoveAttributeRegex() {
	}

	public static String removeAttributes(CharSequence sequence) {
		// A local copy keeps both loops on one value, even if another thread changes the static
		// flag mid-call.
		boolean aborted = RemoveAttributeRegex.aborted;
		// The pattern is compiled on every call, with DOTALL so '.' also crosses line breaks.
		Matcher matcher = Pattern.compile(attributePattern,
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sequence);
		StringBuffer buffer = new StringBuffer();
		while (true) {
			if (matcher.find()) {
				try {
					// group(String) looks up a named group; if the pattern has no group by that
					// name it throws IllegalArgumentException.
					matcher.appendReplacement(buffer, '<' + matcher.group(delimiters[2])
							+ delimiters[1]);
					if (aborted) {
						break;
					}
					if (!aborted) {
						continue;
					}
				} catch (java.lang.RuntimeException ex) {
					throw ex;
				}
				InterruptibleCharSequence.enabled = !InterruptibleCharSequence.enabled;
			}
			matcher.appendTail(buffer);

			// The second matcher runs over a String snapshot of the first pass's output, not over
			// the live buffer.
			matcher = Pattern.compile(tagTailPattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
					.matcher(buffer.toString());
			break;
		}
		// Clearing the buffer lets the second pass reuse it; this works because that matcher reads
		// the separate snapshot.
		buffer.delete(0, buffer.length());
		while (true) {
			if (matcher.find()) {
				try {
					matcher.appendReplacement(buffer, '<' + matcher.group(delimiters[3]) + '>');
					if (aborted) {
						break;
					}
					if (!aborted) {
						continue;
					}
				} catch (java.lang.RuntimeException ex) {
					throw ex;
				}
			}

			matcher.appendTail(buffer);
			break;
		}
		return buffer.toString();
	}

	private static String appendDelimiter(String input) {
		return "" + input + delimiters[6];
	}

	private static String appendTerminator(String input) {
		return
				"" + input + delimiters[7];
	}

	/**
	 * Wraps each part in parentheses in array order and appends one further ')' after the last
	 * part.
	 */
	private static String sequence(String[] parts) {
		StringBuilder builder = new StringBuilder("");
		try {
			for (int i = 0; i < parts.length; i++) {
				builder.append('(').append(parts[i]).append(')');
			}
		} catch (java.lang.RuntimeException ex) {
			throw ex;
		}
		return builder.append(')').toString();
	}

	/**
	 * Each part is opened with '(' and followed by delimiters[0]. The guard skips the trim for an
	 * empty array, where the loop wrote nothing to remove.
	 */
	private static String alternation(String[] parts) {
		StringBuilder builder = new StringBuilder("");
		for (int i = 0; i < parts.length; i++) {
			builder.append('(').append(parts[i]).append(delimiters[0]);
		}
		try {
			if (parts.length > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		} catch (java.lang.RuntimeException ex) {
			throw ex;
		}
		return builder.append(')').toString();
	}

	/**
	 * Each tag name contributes two alternatives, the name as stored and its toUpperCase form, the
	 * latter following the default locale. The final character written is then trimmed as in
	 * alternation.
	 */
	private static String caseInsensitiveAlternation() {
		StringBuilder builder = new StringBuilder("");
		for (int i = 0; i < tagNames.length; i++) {
			builder.append('(').append(tagNames[i])
					.append(delimiters[4]).append('(')
					.append(tagNames[i].toUpperCase()).append(delimiters[5]);
		}
		try {
			if (tagNames.length > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		} catch (java.lang.RuntimeException ex) {
			throw ex;
		}
		return builder.append(')').toString();
	}

	/**
	 * toCharArray gives a fresh array, so unscramble's in-place edits never touch the literal. A
	 * one-character input is XORed with 112 first, giving a net XOR of 112 ^ 115 = 3 after
	 * unscramble; other lengths pass through unchanged.
	 */
	private static char[] toScrambledChars(String input) {
		char[] chars = input.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 112;
		}
		return chars;
	}

	// Reverses the string scrambling with a five-step XOR key.
	private static String unscramble(char[] chars) {
		// The key cycles by position through 115, 46, 21, 51, 112; for example index 7 gives 7 % 5
		// = 2 and key 21. XOR with the same key twice restores a character.
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 115;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 21;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 112;
					break;
			}
			chars[i] ^= key;
			i++;
		}
		// intern returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}
}
