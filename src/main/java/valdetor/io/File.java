/*
 * Copies one file's bytes onto another path with Files.copy, creating the target or overwriting
 * it.
 */
package valdetor.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File copying.
 */
public class File {

	/**
	 * Copies the content of fileSource over fileTarget (the target comes first), replacing
	 * what the target held.
	 */
	public static void copyFile(java.io.File fileTarget, java.io.File fileSource) throws IOException {
		// Without REPLACE_EXISTING an existing target would raise FileAlreadyExistsException; file
		// attributes are not copied.
		Files.copy(fileSource.toPath(), fileTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
