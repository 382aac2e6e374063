/*
 * Null-tolerant string helpers. Each method settles its null case first, then either delegates to
 * String or walks the characters once into a StringBuilder. The null rules differ per method:
 * trim, escapeChars and escapeSlashes turn null into "", while replace and removeChars pass null
 * through unchanged.
 */
package valdetor.util;

import java.util.ArrayList;

/**
 * String helpers that are safe with null: blank tests, splitting on delimiter characters,
 * literal replacement, and escaping for script string literals.
 */
public class NString {

	/**
	 * True for null, the empty string, or a string of white space only.
	 */
	public static boolean blank(String str) {
		// String.trim strips only characters up to U+0020, so a string made only of non-breaking
		// spaces does not count as blank.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * The same test as blank.
	 */
	public static boolean isBlank(String str) {
		return blank(str);
	}

	/**
	 * Splits on any of the characters in strDelims and drops empty pieces. Null gives an empty
	 * array; a null or empty delimiter set gives the whole string as the one piece.
	 */
	public static String[] tokenize(String str, String strDelims) {
		ArrayList<String> al = new ArrayList<String>();
		if (str != null) {
			StringBuilder sb = new StringBuilder();
			for (int n = 0; n < str.length(); n++) {
				char c = str.charAt(n);
				if (strDelims != null && strDelims.indexOf(c) >= 0) {
					// Each delimiter closes the current piece, and an empty piece is never added,
					// so "a,,b," split on "," gives ["a", "b"].
					if (sb.length() > 0)
						al.add(sb.toString());
					sb.setLength(0);
				} else {
					sb.append(c);
				}
			}
			// An empty input never appends anything, so it also gives an empty array.
			if (sb.length() > 0)
				al.add(sb.toString());
		}
		return al.toArray(new String[al.size()]);
	}

	/**
	 * Replaces every literal occurrence of strFind (no regular expression). A null string is
	 * returned as null; a null or empty strFind leaves the string as it is, and a null
	 * replacement counts as empty.
	 */
	public static String replace(String str, String strFind, String strReplace) {
		// An empty strFind is refused because String.replace would put the replacement between
		// every character, so "ab" would become "xaxbx".
		if (str == null || strFind == null || strFind.length() == 0)
			return str;
		// String.replace scans left to right without overlap, so replacing "aa" with "X" in "aaa"
		// gives "Xa".
		return str.replace(strFind, strReplace == null ? "" : strReplace);
	}

	/**
	 * The same as replace: every literal occurrence, not a regular expression.
	 */
	public static String replaceAll(String str, String strFind, String strReplace) {
		return replace(str, strFind, strReplace);
	}

	/**
	 * Removes every character that appears in strChars. Null is returned as null.
	 */
	public static String removeChars(String str, String strChars) {
		if (str == null || strChars == null || strChars.length() == 0)
			return str;
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < str.length(); n++) {
			char c = str.charAt(n);
			if (strChars.indexOf(c) < 0)
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True when both are null or both hold the same text.
	 */
	public static boolean equals(String str1, String str2) {
		if (str1 == null)
			return str2 == null;
		return str1.equals(str2);
	}

	/**
	 * False when either is null.
	 */
	public static boolean startsWith(String str, String strPrefix) {
		if (str == null || strPrefix == null)
			return false;
		return str.startsWith(strPrefix);
	}

	/**
	 * False when either is null.
	 */
	public static boolean contains(String str, String strPart) {
		if (str == null || strPart == null)
			return false;
		return str.contains(strPart);
	}

	/**
	 * The trimmed string; null gives "".
	 */
	public static String trim(String str) {
		if (str == null)
			return "";
		return str.trim();
	}

	/**
	 * Makes text safe inside a double- or single-quoted JScript string literal: backslash,
	 * quotes and control characters are escaped, and the line separators U+2028 and U+2029 too.
	 * Null gives "".
	 */
	public static String escapeChars(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < str.length(); n++) {
			char c = str.charAt(n);
			// Each character becomes at most six characters (a backslash, u and four hex digits),
			// so the output is at most six times the input length.
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\f':
				sb.append("\\f");
				break;
			default:
				// The remaining control characters below 0x20 and the two separators become
				// four-digit hex escapes, so U+0001 gives a backslash, u, 0001; script readers
				// treat the separators as line ends, which would break a literal.
				if (c < 0x20 || c == '\u2028' || c == '\u2029')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Doubles every backslash, as a path inside a script string literal needs. Null gives "".
	 */
	public static String escapeSlashes(String str) {
		if (str == null)
			return "";
		// Only backslashes are doubled here; escapeChars also doubles them, so applying both to
		// the same text doubles each backslash twice.
		return replace(str, "\\", "\\\\");
	}
}
