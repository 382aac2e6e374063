/*
 * Hands out blank ARGB icons by size, one shared ImageIcon per size, created on first request
 * under the class lock; the name argument is ignored.
 */
package valdetor.swing.images;

import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Icons by size and name. No icon images ship with this library: every name gives a blank
 * (transparent) placeholder of the size asked for, so that menus keep their layout.
 */
public class Icon {
	static HashMap<Integer, ImageIcon> hmBlank = new HashMap<Integer, ImageIcon>();

	/**
	 * @param nSize Width and height in pixels.
	 * @param strName Name of the icon (such as "o5:mail"); not used by the placeholder.
	 * @return A blank icon of that size.
	 */
	public static synchronized javax.swing.Icon getIcon(int nSize, String strName) {
		// Sizes below 1 are raised to 1, because BufferedImage rejects zero or negative
		// dimensions.
		int n = Math.max(1, nSize);
		ImageIcon icon = hmBlank.get(n);
		if (icon == null) {
			icon = new ImageIcon(new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB));
			hmBlank.put(n, icon);
		}
		return icon;
	}
}
