/*
 * Streams XML element by element. alOpen is a stack of open names, so endTag always closes the
 * most recent startTag. Every method that writes anything other than binary data first calls
 * flushBinary, so Base64 held back by writeTagData(byte[]) is finished with padding before a tag
 * or other text follows. Callers must nest their calls properly and end with endTag or close, or
 * trailing binary bytes are never written.
 */
package valdetor.xml.io;

import java.io.IOException;
import java.io.Writer;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import valdetor.xml.doc.DocWriter;

/**
 * Writes an XML document element by element to a Writer: startTag opens an element, writeTagData
 * adds its text and endTag closes the element opened last. No XML declaration and no white space
 * between elements are written, so the text starts with the first tag. Text is escaped; a null
 * value leaves the element empty. Dates are written as ISO-8601 instants (UTC, such as
 * 2024-05-01T10:15:30.250Z) and binary data as one Base64 text, however many blocks it arrives
 * in; valdetor.xml.doc.IXMLNode reads them back through getNodeDateValue and getNodeBinaryValue.
 */
public class XMLWriter {
	Writer w;
	ArrayList<String> alOpen = new ArrayList<String>();
	// Bytes of the current binary data not yet written because Base64 encodes 3 bytes at a time.
	byte[] bPending = new byte[3];
	int nPending = 0;

	public XMLWriter(Writer w) {
		this.w = w;
	}

	/**
	 * Opens an element named strTag inside the element opened last.
	 */
	public void startTag(String strTag) throws IOException {
		flushBinary();
		w.write("<");
		// The tag name is written as given, without escaping, and no attributes can be added.
		w.write(strTag);
		w.write(">");
		alOpen.add(strTag);
	}

	/**
	 * Closes the element opened last.
	 */
	public void endTag() throws IOException {
		if (alOpen.isEmpty())
			throw new IOException("endTag without an open tag");
		flushBinary();
		w.write("</");
		w.write(alOpen.remove(alOpen.size() - 1));
		w.write(">");
	}

	/**
	 * Writes the text, escaped, as data of the open element. Null writes nothing.
	 */
	public void writeTagData(String str) throws IOException {
		flushBinary();
		if (str != null)
			w.write(DocWriter.escape(str, false));
	}

	/**
	 * Writes the date as an ISO-8601 instant in UTC. Null writes nothing.
	 */
	public void writeTagData(Date d) throws IOException {
		flushBinary();
		if (d != null)
			w.write(DateTimeFormatter.ISO_INSTANT.format(d.toInstant()));
	}

	/**
	 * Writes len bytes from off as Base64 data of the open element. Successive calls inside one
	 * element make one continuous Base64 text, so the whole data reads back in one piece.
	 */
	public void writeTagData(byte[] b, int off, int len) throws IOException {
		// Example, with blocks of 4 and then 5 bytes: the first call writes bytes 0 to 2 as four
		// Base64 characters and holds byte 3. The second call fills that group with two bytes,
		// writes it, writes the next three whole bytes, and holds nothing. That gives 12
		// characters for 9 bytes, with no padding in the middle.
		int n = off;
		int nEnd = off + len;
		// Completes the group left over from the last block first.
		while (nPending > 0 && nPending < 3 && n < nEnd)
			bPending[nPending++] = b[n++];
		if (nPending == 3) {
			// Padding comes only from flushBinary, so every group written mid-stream is complete
			// and the whole output decodes as one Base64 text.
			w.write(Base64.getEncoder().encodeToString(bPending));
			nPending = 0;
		}
		int nWhole = (nEnd - n) / 3 * 3;
		if (nWhole > 0) {
			byte[] bWhole = new byte[nWhole];
			System.arraycopy(b, n, bWhole, 0, nWhole);
			w.write(Base64.getEncoder().encodeToString(bWhole));
			n += nWhole;
		}
		while (n < nEnd)
			bPending[nPending++] = b[n++];
	}

	/**
	 * Writes the bytes still held back from binary data, padded.
	 */
	void flushBinary() throws IOException {
		if (nPending > 0) {
			byte[] b = new byte[nPending];
			System.arraycopy(bPending, 0, b, 0, nPending);
			w.write(Base64.getEncoder().encodeToString(b));
			nPending = 0;
		}
	}

	/**
	 * Flushes and closes the underlying Writer.
	 */
	public void close() throws IOException {
		flushBinary();
		w.flush();
		w.close();
	}
}
