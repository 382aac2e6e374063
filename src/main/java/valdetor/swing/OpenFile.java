/*
 * Builds a command line for the current operating system from os.name and starts it as a child
 * process that shares this JVM's output and error streams. open returns at once and only logs a
 * non-zero exit when the process ends, while openWait blocks on the process and turns a non-zero
 * exit into an IOException. The single instance is created lazily under the class lock; neither
 * method uses cmp.
 */
package valdetor.swing;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens a file or an address with the desktop's opener, run as a process: xdg-open on Linux and
 * other Unix systems, open on macOS, start on Windows. The opener is looked up on the PATH.
 */
public class OpenFile {
	static OpenFile instance = null;

	public static synchronized OpenFile getInstance() {
		if (instance == null)
			instance = new OpenFile();
		return instance;
	}

	/**
	 * Starts the opener and returns at once. A failing opener is reported on standard error.
	 * @param cmp Component the request comes from; may be null.
	 * @param strWhat Path of a file, or an address such as an http(s) URL.
	 */
	public void open(Component cmp, String strWhat) throws Exception {
		final List<String> alCmd = getCommand(strWhat, false);
		Process p = start(alCmd);
		// This callback runs on another thread once the process has ended, so exitValue does not
		// throw here.
		p.onExit().thenAccept(pEnded -> {
			if (pEnded.exitValue() != 0)
				System.err.println("OpenFile: " + alCmd + " ended with exit code " + pEnded.exitValue());
		});
	}

	/**
	 * Runs the opener and waits for it to end. On macOS and Windows the opener is asked to wait for
	 * the program it starts; on Linux this waits for xdg-open itself.
	 * @param cmp Component the request comes from; may be null.
	 * @param strWhat Path of a file, or an address such as an http(s) URL.
	 * @throws IOException when the opener cannot be started or ends with a non-zero exit code.
	 */
	public void openWait(Component cmp, String strWhat) throws Exception {
		List<String> alCmd = getCommand(strWhat, true);
		Process p = start(alCmd);
		int nRC = p.waitFor();
		if (nRC != 0)
			throw new IOException("Unable to open '" + strWhat + "': " + alCmd.get(0) + " ended with exit code " + nRC);
	}

	Process start(List<String> alCmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(alCmd);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process p = pb.start();
		// Nothing is ever sent to the opener, so its standard input is closed at once and it sees
		// end of input rather than waiting.
		p.getOutputStream().close();
		return p;
	}

	/** The command line that opens the file or address on this operating system. */
	List<String> getCommand(String strWhat, boolean bWait) throws IOException {
		if (strWhat == null || strWhat.trim().length() == 0)
			throw new IOException("Nothing to open");
		// Lower-cased prefixes choose the branch: "windows…" or "mac…"; Linux and every other name
		// fall through to xdg-open.
		String strOS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		ArrayList<String> al = new ArrayList<String>();
		// start is a built-in command of cmd, not a program, so it runs through cmd /c.
		if (strOS.startsWith("windows")) {
			al.add("cmd");
			al.add("/c");
			al.add("start");
			al.add("\"\"");     // the window title, so that a quoted path is not taken for it
			if (bWait)
				al.add("/wait");
			// Quoted, so that cmd takes characters such as & in an address literally
			al.add("\"" + strWhat + "\"");
		} else if (strOS.startsWith("mac")) {
			al.add("open");
			if (bWait)
				al.add("-W");
			al.add(strWhat);
		} else {
			al.add("xdg-open");
			al.add(strWhat);
		}
		return al;
	}
}
