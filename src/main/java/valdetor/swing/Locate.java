/*
 * Resolves any component to its top-level window, which the dialog helpers in this package pass as
 * the dialog owner.
 */
package valdetor.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Finds the window that holds a component.
 */
public class Locate {

	/**
	 * @param cmp A component, or a window itself; may be null.
	 * @return The window holding the component (the component itself when it is a window), or
	 *         null for a null component or one not yet in a window.
	 */
	public static Window locateWindow(Component cmp) {
		if (cmp == null)
			return null;
		if (cmp instanceof Window)
			return (Window) cmp;
		return SwingUtilities.getWindowAncestor(cmp);
	}
}
