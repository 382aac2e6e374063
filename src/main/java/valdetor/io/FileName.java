/*
 * Cleans text for use as a file name by dropping disallowed characters one at a time.
 */
package valdetor.io;

/**
 * File name helpers.
 */
public class FileName {
	/**
	 * Checked with indexOf for each character; characters at or above 0x80 pass, so accented
	 * letters stay.
	 */
	static final String strBad = "\\/:*?\"<>|";

	/**
	 * Removes the characters that a file name may not hold on common systems (\ / : * ? " < > |
	 * and control characters) and trims the rest. Null gives "".
	 */
	public static String zapBadCharacters(String str) {
		if (str == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < str.length(); n++) {
			char c = str.charAt(n);
			if (c >= 0x20 && c != 0x7f && strBad.indexOf(c) < 0)
				sb.append(c);
		}
		// Trim runs after removal, so " a/b:c.txt " gives "abc.txt", and text made only of bad
		// characters gives "".
		return sb.toString().trim();
	}
}
