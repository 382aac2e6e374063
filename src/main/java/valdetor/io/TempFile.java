/*
 * Creates temporary files registered for deletion at JVM exit. One form gives a file an exact name
 * in a fresh folder; the other gives a generated unique name in the system temporary directory.
 */
package valdetor.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Temporary files, removed when the JVM exits.
 */
public class TempFile {

	/**
	 * A new, empty file with exactly this name inside a fresh temporary folder, so attachments
	 * written to it keep their name. Only the last part of a name with path separators is kept;
	 * a blank name becomes "file".
	 */
	public static File createTempFile(String strName) throws IOException {
		// getName keeps what follows the last separator, so "a/b/report.pdf" gives "report.pdf";
		// null and "   " fall through to "file" below.
		String strFile = strName == null ? "" : new File(strName).getName();
		if (strFile.trim().length() == 0)
			strFile = "file";
		// A fresh folder for each call lets two files with the same name exist side by side.
		File dir = Files.createTempDirectory("valdetor").toFile();
		dir.deleteOnExit();
		File file = new File(dir, strFile);
		// The folder was just created, so the file cannot already exist.
		file.createNewFile();
		// Registered after the folder, so it is deleted first.
		file.deleteOnExit();
		return file;
	}

	/**
	 * A new, empty file in the temporary directory whose name starts with the prefix and ends
	 * with the suffix (".tmp" when the suffix is null).
	 */
	public static File createTempFile(String strPrefix, String strSuffix) throws IOException {
		// Files.createTempFile inserts a random part between prefix and suffix and creates the
		// file, so each call gets a new file.
		File file = Files.createTempFile(new File(getTempDirectory()).toPath(), strPrefix, strSuffix).toFile();
		file.deleteOnExit();
		return file;
	}

	/**
	 * The JVM's temporary directory (system property java.io.tmpdir).
	 */
	public static String getTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}
}
