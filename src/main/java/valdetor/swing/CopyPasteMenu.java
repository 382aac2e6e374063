/*
 * Attaches a context menu to a text component through a mouse listener. The menu is built anew
 * each time it opens, so which items are enabled follows the component's editability and selection
 * at that moment. Each item just calls the component's own cut, copy, paste or selectAll, which
 * use the clipboard.
 */
package valdetor.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Gives a text component a right-click menu with Cut, Copy, Paste and Select All. The keyboard
 * shortcuts (Ctrl-X, Ctrl-C, Ctrl-V) are the text component's own.
 */
public class CopyPasteMenu {

	/**
	 * Adds the menu to a text component. Cut and Paste are offered only while the component is
	 * editable, Cut and Copy only while text is selected.
	 * @param tc The text component.
	 */
	public static void addCopyPasteMenu(final JTextComponent tc) {
		if (tc == null)
			return;
		tc.addMouseListener(new MouseAdapter() {
			// The popup trigger comes on press on some platforms and on release on others, so both
			// events are checked.
			public void mousePressed(MouseEvent e) {
				check(e);
			}
			public void mouseReleased(MouseEvent e) {
				check(e);
			}
			void check(MouseEvent e) {
				if (e.isPopupTrigger() && tc.isEnabled()) {
					// Focus is taken first, so the selection stays shown and the menu's actions
					// act on this component.
					tc.requestFocusInWindow();
					createMenu(tc).show(tc, e.getX(), e.getY());
				}
			}
		});
	}

	static JPopupMenu createMenu(final JTextComponent tc) {
		// Equal start and end means there is only a caret and no selected text.
		boolean bSelected = tc.getSelectionStart() != tc.getSelectionEnd();
		JPopupMenu popup = new JPopupMenu();

		JMenuItem miCut = new JMenuItem("Cut");
		miCut.setEnabled(tc.isEditable() && bSelected);
		miCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tc.cut();
			}
		});
		popup.add(miCut);

		JMenuItem miCopy = new JMenuItem("Copy");
		miCopy.setEnabled(bSelected);
		miCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tc.copy();
			}
		});
		popup.add(miCopy);

		JMenuItem miPaste = new JMenuItem("Paste");
		miPaste.setEnabled(tc.isEditable());
		miPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tc.paste();
			}
		});
		popup.add(miPaste);

		popup.addSeparator();

		// Select All is always enabled, even for an empty or read-only component.
		JMenuItem miAll = new JMenuItem("Select All");
		miAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				tc.selectAll();
			}
		});
		popup.add(miAll);

		return popup;
	}
}
