/*
 * Round-trips a fully filled message through XMLWriter and back, once by file through XMLReader
 * and once by string through EMail.str2msg, checking both with one assertion helper. The
 * attachment itself holds a nested text item, so the format must keep items nested inside items.
 */
package valdetor.email.mw;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

import valdetor.email.EMail;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;

/** The library's own XML format, written by XMLWriter and read by XMLReader. */
public class XMLFormatTest {

	static SMessage message(byte[] data) throws Exception {
		SMessage msg = new SMessage();
		msg.setFrom(new SAddress("Ann Lee <ann@example.com>"));
		msg.addTo(new SAddress("Bob Roe <bob@example.com>"));
		msg.addTo(new SAddress("carl@example.com"));
		msg.addCC(new SAddress("Dee <dee@example.com>"));
		msg.addBCC(new SAddress("eve@example.com"));
		// The angle brackets and ampersand check that XML escaping survives the round trip.
		msg.setSubject("Quarterly <report> & notes");
		msg.setContent("text/plain", "Line one\nLine two");
		File f = new File(Files.createTempDirectory("xmlf").toFile(), "report.pdf");
		Files.write(f.toPath(), data);
		IMessageItem file = msg.addItem();
		file.setContent(null, f);
		IMessageItem nested = file.addItem();
		nested.setSubject("note");
		nested.setContent("text/plain", "nested text");
		// Fixed dates exactly one hour (3600000 ms) apart, compared to the millisecond.
		msg.setDateReceived(new Date(1700000000000L));
		msg.setDateSent(new Date(1700003600000L));
		return msg;
	}

	static void assertSame(IMessage msg, byte[] data) throws Exception {
		// The full name may come back with surrounding spaces, so it is trimmed.
		assertEquals("Ann Lee", msg.getFromAddress().getFullName().trim());
		assertEquals("ann@example.com", msg.getFromAddress().getEMail());
		assertEquals(2, msg.getToList().size());
		assertEquals("bob@example.com", msg.getToList().get(0).getEMail());
		assertEquals("carl@example.com", msg.getToList().get(1).getEMail());
		assertEquals("dee@example.com", msg.getCCList().get(0).getEMail());
		assertEquals("eve@example.com", msg.getBCCList().get(0).getEMail());
		assertEquals(1700000000000L, msg.getDateReceived().getTime());
		assertEquals(1700003600000L, msg.getDateSent().getTime());
		assertEquals("Quarterly <report> & notes", msg.getSubject());
		assertEquals("Line one\nLine two", msg.getContent(false));
		IMessageItem file = msg.getItems().get(0);
		// An attachment's subject reads back as its file name, and its content type as the bare
		// extension "pdf".
		assertEquals("report.pdf", file.getSubject());
		assertEquals("pdf", file.getContentType());
		// File content reads back as a File with the same name and bytes.
		File f = (File) file.getContent(false);
		assertEquals("report.pdf", f.getName());
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		IMessageItem nested = file.getItems().get(0);
		assertEquals("note", nested.getSubject());
		assertEquals("nested text", nested.getContent(false));
	}

	@Test
	public void writesAndReadsBackEveryField() throws Exception {
		byte[] data = new byte[3000];
		// The cast wraps, for example i = 40 gives 280, which becomes 24, giving varied bytes.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		SMessage msg = message(data);

		File xml = XMLWriter.getInstance().write(msg);
		assertSame(XMLReader.getInstance().read(xml), data);

		String str = XMLWriter.getInstance().getXML(msg);
		// The XML root is ValdetorEMail; str2msg accepts it and gives null for a header-style
		// string such as "From: someone".
		assertTrue(str.startsWith("<ValdetorEMail>"));
		assertSame(EMail.getInstance().str2msg(str), data);
		assertNull(EMail.getInstance().str2msg("From: someone"));
	}
}
