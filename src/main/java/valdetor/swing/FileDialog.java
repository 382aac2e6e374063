/*
 * Wraps a multi-selection file chooser with an optional extension filter, and keeps the parent
 * folder of the first chosen file in a static field. A later call without a start folder then
 * opens where the user last chose. The field is shared by all callers and is not synchronized.
 */
package valdetor.swing;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File choosers. The folder last chosen from is remembered for the next call.
 */
public class FileDialog {
	static File fileLastFolder = null;

	/**
	 * Lets the user choose one or more files.
	 * @param cmp Component whose window owns the dialog; may be null.
	 * @param strTitle Title of the dialog.
	 * @param fileFolder Folder to start in; null starts in the folder last used (or the home
	 *        folder).
	 * @param astrExtensions Extensions offered as a filter, without the dot (e.g. "pdf"); null or
	 *        empty shows all files.
	 * @return The chosen files, or null when the dialog is cancelled (or there is no display).
	 */
	public static File[] selectFilesWithExtension(Component cmp, String strTitle, File fileFolder, String[] astrExtensions) {
		if (GraphicsEnvironment.isHeadless())
			return null;
		// A null start folder lets JFileChooser fall back to the user's default directory.
		File fileStart = (fileFolder != null) ? fileFolder : fileLastFolder;
		JFileChooser fc = new JFileChooser(fileStart);
		fc.setDialogTitle(strTitle);
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (astrExtensions != null && astrExtensions.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String str : astrExtensions) {
				if (sb.length() > 0)
					sb.append(", ");
				// Example: {"pdf", "tif"} gives the description "*.pdf, *.tif".
				sb.append("*.").append(str);
			}
			// FileNameExtensionFilter matches extensions without regard to case; the chooser's
			// all-files filter remains selectable.
			FileNameExtensionFilter filter = new FileNameExtensionFilter(sb.toString(), astrExtensions);
			fc.setFileFilter(filter);
		}
		if (fc.showOpenDialog(Locate.locateWindow(cmp)) != JFileChooser.APPROVE_OPTION)
			return null;
		File[] afile = fc.getSelectedFiles();
		if (afile == null || afile.length == 0) {
			// Some looks and feels only fill the single selection
			if (fc.getSelectedFile() == null)
				return null;
			afile = new File[] { fc.getSelectedFile() };
		}
		// Only the first file's folder is remembered.
		if (afile[0].getParentFile() != null)
			fileLastFolder = afile[0].getParentFile();
		return afile;
	}
}
