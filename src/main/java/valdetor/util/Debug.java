/*
 * A single shared instance, reached through getInstance, writes log text and exception traces to
 * standard error, one println or printStackTrace per call.
 */
package valdetor.util;

/**
 * Logs messages and exceptions to standard error.
 */
public class Debug {
	static Debug debug = new Debug();

	public static Debug getInstance() {
		return debug;
	}

	/**
	 * Writes the text as one line.
	 */
	public void log(String str) {
		System.err.println(str);
	}

	/**
	 * Writes the exception with its stack trace; null writes "null".
	 */
	public void log(Throwable t) {
		if (t == null)
			System.err.println("null");
		else
			t.printStackTrace(System.err);
	}
}
