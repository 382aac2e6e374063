/*
 * Builds the option list with the default first and shows it in a JOptionPane option dialog on the
 * event thread via Message.runAndWait. The returned index is then mapped back to the option's
 * text.
 */
package valdetor.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/**
 * Asks the user a question in a modal box with one button per option.
 */
public class Question {

	/**
	 * Asks a question and waits for the answer.
	 * @param cmp Component whose window owns the box; may be null.
	 * @param strTitle Title of the box.
	 * @param strText The question.
	 * @param strFirst The first option, which is also the default button.
	 * @param astrOthers The other options, in order; may be null.
	 * @return The text of the chosen option, or null when the box is closed without a choice (and
	 *         always null without a display).
	 */
	public static String question(final Component cmp, final String strTitle, final String strText, String strFirst, String[] astrOthers) {
		int nOthers = (astrOthers == null) ? 0 : astrOthers.length;
		final String[] astrOptions = new String[nOthers + 1];
		astrOptions[0] = strFirst;
		for (int i = 0; i < nOthers; i++)
			astrOptions[i + 1] = astrOthers[i];

		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(strTitle + ": " + strText + " (no display, no answer)");
			return null;
		}

		// A one-element array lets the runnable on the event thread pass its result back to this
		// thread; it stays CLOSED_OPTION if the dialog never runs.
		final int[] anRC = new int[] { JOptionPane.CLOSED_OPTION };
		Runnable r = new Runnable() {
			public void run() {
				anRC[0] = JOptionPane.showOptionDialog(Locate.locateWindow(cmp), strText, strTitle,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, astrOptions, astrOptions[0]);
			}
		};
		try {
			Message.runAndWait(r);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		// showOptionDialog returns CLOSED_OPTION (-1) when the box is closed without a choice; any
		// other index outside the options is also treated as no answer.
		if (anRC[0] < 0 || anRC[0] >= astrOptions.length)
			return null;
		return astrOptions[anRC[0]];
	}
}
