/*
 * A shared instance from getInstance answers isWindows by reading the os.name property on every
 * call, so nothing is cached.
 */
package valdetor.util;

/**
 * Tells which operating system the JVM runs on.
 */
public class OS {
	static OS os = new OS();

	public static OS getInstance() {
		return os;
	}

	/**
	 * True when the os.name system property starts with "Windows".
	 */
	public boolean isWindows() {
		String str = System.getProperty("os.name");
		return str != null && str.startsWith("Windows");
	}
}
