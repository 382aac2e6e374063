/*
 * Centres a window on the window that holds a given component, or on the window's owner when the
 * component is inside the window itself. It then clamps the window into the usable area of that
 * display, which is the screen bounds minus the insets for taskbars and docks.
 */
package valdetor.swing;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Places windows on the screen.
 */
public class Position {

	/**
	 * Centres a window over the window that holds a component, keeping its size. When there is no
	 * such window, or it is not showing, the window is centred on the screen. The window is kept
	 * inside the screen's usable area.
	 * @param w The window to place.
	 * @param cmp A component in the window to centre on; may be null.
	 */
	public static void centerWindowOnWindow(Window w, Component cmp) {
		if (w == null)
			return;
		Window wOn = Locate.locateWindow(cmp);
		// Centring a window on itself would not move it anywhere useful, so its owner is used
		// instead.
		if (wOn == w)
			wOn = w.getOwner();
		if (wOn != null && wOn.isShowing())
			w.setLocationRelativeTo(wOn);
		else
			w.setLocationRelativeTo(null);

		// Keep it on the screen
		GraphicsConfiguration gc = (wOn != null && wOn.isShowing()) ? wOn.getGraphicsConfiguration() : w.getGraphicsConfiguration();
		if (gc == null)
			return;
		Rectangle rScreen = gc.getBounds();
		Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		rScreen = new Rectangle(rScreen.x + ins.left, rScreen.y + ins.top,
			rScreen.width - ins.left - ins.right, rScreen.height - ins.top - ins.bottom);
		Rectangle r = w.getBounds();
		// Example: usable area x 0 to 1920, window width 800 at x 1500 gives min(1500, 1120) =
		// 1120; a window wider than the area, say 2000, gets max(0, -80) = 0 and starts at the
		// left edge.
		int x = Math.max(rScreen.x, Math.min(r.x, rScreen.x + rScreen.width - r.width));
		int y = Math.max(rScreen.y, Math.min(r.y, rScreen.y + rScreen.height - r.height));
		if (x != r.x || y != r.y)
			w.setLocation(x, y);
	}
}
