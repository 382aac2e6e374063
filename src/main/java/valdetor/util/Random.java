/*
 * Builds random strings by drawing each character independently and uniformly from 62 letters and
 * digits with one shared SecureRandom, so a string of length n carries about 5.95n bits.
 */
package valdetor.util;

import java.security.SecureRandom;

/**
 * Random strings from a SecureRandom.
 */
public class Random {
	static final String strChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	static final SecureRandom sr = new SecureRandom();

	/**
	 * A string of n letters and digits; 0 or less gives "".
	 */
	public static String getRandomStringOfLength(int n) {
		StringBuilder sb = new StringBuilder();
		for (int nIndex = 0; nIndex < n; nIndex++)
			sb.append(strChars.charAt(sr.nextInt(strChars.length())));
		return sb.toString();
	}
}
