/*
 * Reads a leading integer from text without ever throwing.
 */
package valdetor.math;

/**
 * Lenient whole-number parsing.
 */
public class Integer {

	/**
	 * The whole number at the start of the text, after leading white space and an optional sign:
	 * "1 (Highest)" gives 1, " -12px" gives -12. Null or text that starts with no digit gives 0.
	 * A number beyond the int range is cut to the nearest limit.
	 */
	public static int parse(String str) {
		if (str == null)
			return 0;
		str = str.trim();
		int nIndex = 0;
		boolean bNegative = false;
		// A lone sign gives 0, and so does "- 5", because the space after the sign stops the digit
		// loop at once.
		if (nIndex < str.length() && (str.charAt(nIndex) == '-' || str.charAt(nIndex) == '+')) {
			bNegative = str.charAt(nIndex) == '-';
			nIndex++;
		}
		// Accumulated in a long and capped inside the loop, so it cannot overflow however many
		// digits follow.
		long l = 0;
		for (; nIndex < str.length(); nIndex++) {
			char c = str.charAt(nIndex);
			if (c < '0' || c > '9')
				break;
			l = l * 10 + (c - '0');
			// The cap is one above MAX_VALUE so that "-2147483648" still gives MIN_VALUE after
			// negation.
			if (l > 1L + java.lang.Integer.MAX_VALUE)
				l = 1L + java.lang.Integer.MAX_VALUE;
		}
		if (bNegative)
			l = -l;
		// Only positive values can exceed the range here: "2147483648" becomes MAX_VALUE, while
		// "-99999999999" stops at -2147483648.
		if (l > java.lang.Integer.MAX_VALUE)
			l = java.lang.Integer.MAX_VALUE;
		return (int) l;
	}
}
