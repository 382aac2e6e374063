/*
 * Offers a PDF editing entry point that does no work: activate ignores both arguments and gives
 * back null.
 */
package valdetor.pdf.editor;

import java.awt.Component;
import java.io.File;

/**
 * STAND-IN: there is no PDF editor in this library. activate edits nothing, shows nothing and
 * returns null, which callers take as "no edited file".
 */
public class Editor_dialog {

	/**
	 * Would let the user edit a PDF; the stand-in does nothing.
	 * @param cmp Component the request comes from.
	 * @param file The PDF to edit, left unchanged.
	 * @return Always null (nothing was edited).
	 */
	public static File activate(Component cmp, File file) {
		return null;
	}
}
