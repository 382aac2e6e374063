/*
 * Keeps an integer key from the constructor and offers decrypt, which hands back whatever string
 * it is given, null included.
 */
package valdetor.util;

/**
 * STAND-IN: no cipher is written here. The settings that the locator keeps hold stand-in values
 * in the clear, and decrypt hands them back unchanged.
 */
public class BasicTableEncryption {
	int nKey;

	/**
	 * The key is kept but not used.
	 */
	public BasicTableEncryption(int nKey) {
		this.nKey = nKey;
	}

	/**
	 * Returns the stored value unchanged.
	 */
	public String decrypt(String str) {
		return str;
	}
}
