/*
 * Routes information and error messages to a JOptionPane on the event thread and blocks the caller
 * until the box is closed. When there is no display, or the dialog cannot be shown, it falls back
 * to one line on standard error. Question reuses runAndWait for the same blocking hand-off.
 */
package valdetor.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shows a message box with a title and a text, or with an error. Without a display the message
 * goes to standard error instead.
 */
public class Message {

	/**
	 * Shows a text in a modal message box and waits until it is closed.
	 * @param cmp Component whose window owns the box; may be null.
	 * @param strTitle Title of the box.
	 * @param strText Text to show.
	 */
	public static void msg(Component cmp, String strTitle, String strText) {
		show(cmp, strTitle, strText, JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows an error in a modal message box and waits until it is closed. The stack trace is
	 * written to standard error.
	 * @param cmp Component whose window owns the box; may be null.
	 * @param strTitle Title of the box.
	 * @param ex The error to show.
	 */
	public static void msg(Component cmp, String strTitle, Throwable ex) {
		if (ex != null)
			ex.printStackTrace();
		show(cmp, strTitle, getText(ex), JOptionPane.ERROR_MESSAGE);
	}

	/** The error's message, or its class and message when it has no message of its own. */
	static String getText(Throwable ex) {
		if (ex == null)
			return "Unknown error";
		String str = ex.getMessage();
		// Blank messages count as missing; toString then gives at least the class name, e.g.
		// "java.lang.NullPointerException".
		if (str == null || str.trim().length() == 0)
			str = ex.toString();
		return str;
	}

	static void show(final Component cmp, final String strTitle, final String strText, final int nType) {
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(strTitle + ": " + strText);
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(Locate.locateWindow(cmp), strText, strTitle, nType);
			}
		};
		try {
			runAndWait(r);
		} catch (Exception ex) {
			System.err.println(strTitle + ": " + strText);
		}
	}

	/** Runs r on the event thread and waits for it to end. */
	static void runAndWait(Runnable r) throws Exception {
		// invokeAndWait throws an Error when called from the event thread itself, so the box is
		// shown directly there; the modal dialog still blocks by running its own event loop.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}
}
