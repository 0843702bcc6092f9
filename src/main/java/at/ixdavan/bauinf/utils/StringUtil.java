/*
 * The parsing helpers return null for unusable input, and parseBoolean builds on
 * parseBooleanOrNull, throwing instead of returning null. concat is a one-shot wrapper that feeds
 * a collection through a Concatenator. The Concatenator appends element plus separator each time
 * and applies trailing-separator removal and the length cap only when concatElements is called.
 */
package at.ixdavan.bauinf.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * String helpers for parsing settings and ids, trimming and joining texts.
 */
public class StringUtil {

	/**
	 * Private, so the class is never instantiated.
	 */
	private StringUtil() {
	}

	/**
	 * Parses "true" or "false" in any case, surrounding blanks ignored.
	 * 
	 * @throws IllegalArgumentException for any other value, null included
	 */
	public static boolean parseBoolean(String value) {
		Boolean result = parseBooleanOrNull(value);
		if (result == null)
			throw new IllegalArgumentException("not a boolean value: '" + value + "'");
		return result;
	}

	/**
	 * @return the boolean value of "true" or "false" in any case, or null for any other value
	 */
	public static Boolean parseBooleanOrNull(String value) {
		// Locale.ENGLISH keeps lower-casing independent of the default locale, so TRUE parses as
		// true even under a Turkish locale.
		String v = value == null ? null : value.trim().toLowerCase(Locale.ENGLISH);
		if ("true".equals(v))
			return Boolean.TRUE;
		if ("false".equals(v))
			return Boolean.FALSE;
		return null;
	}

	/**
	 * @return the UUID, or null if the value is null or no UUID
	 */
	public static UUID parseUuidOrNull(String value) {
		if (value == null)
			return null;
		try {
			// Surrounding blanks are trimmed, and a string that UUID.fromString rejects yields
			// null.
			return UUID.fromString(value.trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Trims a string; with allWhiteSpace, every Unicode white space or space character
	 * (such as the no-break space) is removed at both ends, else what String.trim removes.
	 * 
	 * @return the trimmed string, or null for null
	 */
	public static String trim(String value, boolean allWhiteSpace) {
		if (value == null || !allWhiteSpace)
			return value == null ? null : value.trim();
		int start = 0, end = value.length();
		// Two index scans avoid building intermediate strings. For example, a no-break space, then
		// ab, then a blank gives start 1, end 3 and the result ab. An all-white string comes out
		// empty because end stops at start.
		while (start < end && isWhiteSpace(value.charAt(start)))
			start++;
		while (end > start && isWhiteSpace(value.charAt(end - 1)))
			end--;
		return value.substring(start, end);
	}

	private static boolean isWhiteSpace(char c) {
		// isSpaceChar adds the Unicode space separators, such as the no-break space, that
		// isWhitespace excludes.
		return Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	/**
	 * Compares two strings, null equals only null.
	 * 
	 * @param ignoreCase compare without regard to case
	 * @param trim compare without surrounding white space
	 */
	public static boolean areStringsEqual(String s1, String s2, boolean ignoreCase, boolean trim) {
		// True if both are null, false if only one is.
		if (s1 == null || s2 == null)
			return s1 == s2;
		if (trim) {
			s1 = s1.trim();
			s2 = s2.trim();
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	/**
	 * Joins the elements as a {@link Concatenator} with these settings does.
	 */
	public static String concat(Collection<String> elements, String separator, int maxLengthResult,
			String separatorReplacement, boolean replaceAlways, boolean noTrailingSeparator, boolean replaceWhiteSpace) {
		Concatenator c = new Concatenator(separator, maxLengthResult, separatorReplacement, replaceAlways,
				noTrailingSeparator, replaceWhiteSpace);
		for (String element : elements)
			c.append(element);
		return c.concatElements();
	}

	/**
	 * Counts the line terminators "\r\n", "\n" and "\r" in the text (a CharBuffer from its
	 * position to its limit, which it leaves unchanged).
	 * 
	 * @return the count for each terminator found
	 */
	public static Map<String, Integer> getLineTerminatorStats(CharSequence text) {
		Map<String, Integer> stats = new HashMap<String, Integer>();
		// A CR followed by LF counts once as CRLF, and the index skips past the LF so it is not
		// counted again as a lone LF. For example, text with one each of CRLF, LF and CR gives a
		// count of 1 for each.
		for (int i = 0; i < text.length(); i++) {
			String terminator = null;
			char c = text.charAt(i);
			if (c == '\r') {
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					terminator = "\r\n";
					i++;
				} else {
					terminator = "\r";
				}
			} else if (c == '\n') {
				terminator = "\n";
			}
			if (terminator != null) {
				Integer count = stats.get(terminator);
				// Only terminators that occur get an entry, so text without any returns an empty
				// map.
				stats.put(terminator, count == null ? 1 : count + 1);
			}
		}
		return stats;
	}

	/**
	 * Joins texts with a separator into a result of limited length. A separator inside an element
	 * is replaced by the separator replacement, so each element stays one field of the result.
	 */
	public static class Concatenator {

		private final String separator;
		private final int maxLengthResult;
		private final String separatorReplacement;
		private final boolean replaceAlways;
		private final boolean noTrailingSeparator;
		private final boolean replaceWhiteSpace;
		/**
		 * Holds every appended element followed by the separator; the trailing separator and the
		 * length cap are handled only in concatElements.
		 */
		private final StringBuilder result = new StringBuilder();

		/**
		 * @param separator put between the elements
		 * @param maxLengthResult the result is cut to this length
		 * @param separatorReplacement replaces the separator inside an element
		 * @param replaceAlways a null element is appended as the separator replacement, else it is
		 *            left out
		 * @param noTrailingSeparator no separator after the last element, nor at the end of a cut
		 *            result
		 * @param replaceWhiteSpace each run of white space (line breaks, tabs) inside an element
		 *            becomes one blank
		 */
		public Concatenator(String separator, int maxLengthResult, String separatorReplacement,
				boolean replaceAlways, boolean noTrailingSeparator, boolean replaceWhiteSpace) {
			this.separator = separator;
			this.maxLengthResult = maxLengthResult;
			this.separatorReplacement = separatorReplacement;
			this.replaceAlways = replaceAlways;
			this.noTrailingSeparator = noTrailingSeparator;
			this.replaceWhiteSpace = replaceWhiteSpace;
		}

		public void append(String element) {
			if (element == null) {
				if (!replaceAlways)
					return;
				element = separatorReplacement;
			}
			if (replaceWhiteSpace)
				element = element.replaceAll("\\s+", " ");
			// An empty separator is skipped, because replacing an empty string would insert the
			// replacement between every character.
			if (separator.length() > 0)
				element = element.replace(separator, separatorReplacement);
			// The separator follows every element, the last one included.
			result.append(element).append(separator);
		}

		public String concatElements() {
			String text = result.toString();
			// For example, separator ; with elements a and b leaves a;b; in result, which this
			// turns into a;b.
			if (noTrailingSeparator && text.endsWith(separator))
				text = text.substring(0, text.length() - separator.length());
			if (text.length() > maxLengthResult) {
				// A negative cap gives an empty result. For example, a;b;c with cap 2 is cut to
				// a;, and the check below then removes the exposed separator, leaving a.
				text = text.substring(0, Math.max(0, maxLengthResult));
				if (noTrailingSeparator && separator.length() > 0 && text.endsWith(separator))
					text = text.substring(0, text.length() - separator.length());
			}
			return text;
		}
	}
}
