/*
 * Stores per-area user settings, here window bounds, in java.util.prefs nodes. getInstance gives
 * the shared object, and getArea maps a dotted name to a node under the user root. Each Area reads
 * and writes one window's bounds as four integers under a key.
 */
package valdetor.pref;

import java.awt.Rectangle;
import java.awt.Window;
import java.util.prefs.BackingStoreException;

/**
 * Keeps user settings by area in java.util.prefs, under the user root: the area
 * "valdetor.email.editor.CommonEditor" is the node valdetor/email/editor/CommonEditor.
 */
public class Preferences {
	static Preferences preferences = new Preferences();

	public static Preferences getInstance() {
		return preferences;
	}

	/**
	 * The area of that name; dots in the name separate its nodes.
	 */
	public Area getArea(String strName) {
		// Returns a new Area on each call, but areas of the same name use the same node, so they
		// see each other's values.
		return new Area(strName);
	}

	/**
	 * One area of settings.
	 */
	public static class Area {
		java.util.prefs.Preferences node;

		Area(String strName) {
			// Leading slashes, which come from leading dots, are stripped, and null or "" gives
			// the user root itself. Two dots in a row, or a trailing dot, make an empty node name,
			// which node rejects with IllegalArgumentException.
			String strPath = strName == null ? "" : strName.replace('.', '/');
			while (strPath.startsWith("/"))
				strPath = strPath.substring(1);
			node = java.util.prefs.Preferences.userRoot().node(strPath);
		}

		/**
		 * Restores the bounds saved under the key with setWM; a window with nothing saved (or a
		 * saved size of zero) keeps its bounds.
		 */
		public void getWM(String strKey, Window w) {
			// The key "main" reads main.x, main.y, main.width and main.height; width and height
			// default to 0, which marks that nothing was saved.
			int nWidth = node.getInt(strKey + ".width", 0);
			int nHeight = node.getInt(strKey + ".height", 0);
			if (w != null && nWidth > 0 && nHeight > 0) {
				// A missing x or y keeps the window's current position on that axis.
				int nX = node.getInt(strKey + ".x", w.getX());
				int nY = node.getInt(strKey + ".y", w.getY());
				w.setBounds(new Rectangle(nX, nY, nWidth, nHeight));
			}
		}

		/**
		 * Saves the window's bounds under the key and writes them out.
		 */
		public void setWM(String strKey, Window w) throws BackingStoreException {
			if (w == null)
				return;
			Rectangle r = w.getBounds();
			node.putInt(strKey + ".x", r.x);
			node.putInt(strKey + ".y", r.y);
			node.putInt(strKey + ".width", r.width);
			node.putInt(strKey + ".height", r.height);
			// flush writes to the backing store now; a failure surfaces as BackingStoreException.
			node.flush();
		}
	}
}
