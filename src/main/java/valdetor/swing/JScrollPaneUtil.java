/*
 * Applies one fixed unit increment to both scroll bars of a pane; block increments (page keys,
 * clicks on the track) keep their defaults.
 */
package valdetor.swing;

import javax.swing.JScrollPane;

/**
 * Common set-up for scroll panes: the mouse wheel and the arrow buttons scroll by a useful
 * amount instead of one pixel at a time.
 */
public class JScrollPaneUtil {
	/** Pixels scrolled per unit (arrow button or wheel notch). */
	static final int UNIT_INCREMENT = 16;

	/**
	 * Sets the scroll pane's unit increments.
	 * @param sp The scroll pane; null is ignored.
	 */
	public static void setup(JScrollPane sp) {
		if (sp == null)
			return;
		sp.getVerticalScrollBar().setUnitIncrement(UNIT_INCREMENT);
		sp.getHorizontalScrollBar().setUnitIncrement(UNIT_INCREMENT);
	}
}
