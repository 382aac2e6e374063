/*
 * Supplies attachments by opening a multi-file chooser over the given component, passing an empty
 * extension array.
 */
package valdetor.email.editor;

import java.awt.Component;
import java.io.File;

import valdetor.email.IAddAttachment;
import valdetor.swing.FileDialog;

public class DefaultAddAttachment implements IAddAttachment {
	public File[] getAttachment(Component cmp) {
		return FileDialog.selectFilesWithExtension(cmp,"Select files to attach", null, new String[]{});
	}	
}
