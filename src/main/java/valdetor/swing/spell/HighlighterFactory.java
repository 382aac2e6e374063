/*
 * Provides one lazily created instance, guarded by the class lock, whose addChecker takes a text
 * component and returns without changing it.
 */
package valdetor.swing.spell;

import javax.swing.text.JTextComponent;

/**
 * STAND-IN: there is no spell checker in this library. addChecker leaves the text component as
 * it is; the class only keeps the callers' interface.
 */
public class HighlighterFactory {
	static HighlighterFactory instance = null;

	public static synchronized HighlighterFactory getInstance() {
		if (instance == null)
			instance = new HighlighterFactory();
		return instance;
	}

	/**
	 * Would add spell checking to a text component; the stand-in does nothing.
	 * @param tc The text component, left unchanged.
	 */
	public void addChecker(JTextComponent tc) {
	}
}
