/*
 * Reads and writes whole files through java.nio Files, with text always encoded as UTF-8 and null
 * content written as an empty file.
 */
package valdetor.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes whole files: text in UTF-8, bytes, or the rest of a stream.
 */
public class RWFile {

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String readString(File file) throws IOException {
		// Malformed UTF-8 bytes turn into replacement characters rather than raising an error.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the file's content with the text in UTF-8; null writes an empty file.
	 */
	public static void writeString(File file, String str) throws IOException {
		writeBytes(file, str == null ? new byte[0] : str.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The whole file as bytes.
	 */
	public static byte[] readBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Replaces the file's content with the bytes; null writes an empty file.
	 */
	public static void writeBytes(File file, byte[] bytes) throws IOException {
		// Files.write creates a missing file and truncates an existing one; parent folders are not
		// created.
		Files.write(file.toPath(), bytes == null ? new byte[0] : bytes);
	}

	/**
	 * Replaces the file's content with the rest of the stream, then closes the stream.
	 */
	public static void write(File file, InputStream is) throws IOException {
		// The stream is taken into the try so it is closed even when opening the target or copying
		// fails; the target is created or truncated before copying starts.
		try (InputStream isIn = is; OutputStream os = Files.newOutputStream(file.toPath())) {
			isIn.transferTo(os);
		}
	}
}
