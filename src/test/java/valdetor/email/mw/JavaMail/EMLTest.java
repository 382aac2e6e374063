/*
 * Tests the round trip between SMessage and .eml files. EMLWriter saves a message, Reader loads a
 * file into a JavaMailWrapper, and ConvertToSM turns a file back into an SMessage. Other cases
 * cover a plain single-part message and a multipart forward that holds an embedded message. Two
 * senders, JavaMailAccountEML and EMLOpen, each write a file and hand it to an external opener,
 * whose log the test polls to find that file.
 */
package valdetor.email.mw.JavaMail;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;

/** EML files written, read and converted, and the senders that save and open them. */
public class EMLTest {

	/**
	 * Shared fixture with an optional sender, one recipient of each kind and a plain-text body. A
	 * temp file is attached with a null content type, so the type has to come from the file.
	 */
	static SMessage message(boolean bFrom) throws Exception {
		SMessage msg = new SMessage();
		if (bFrom)
			msg.setFrom(new SAddress("Ann Lee <ann@example.com>"));
		msg.addTo(new SAddress("Bob Roe <bob@example.com>"));
		msg.addCC(new SAddress("dee@example.com"));
		msg.addBCC(new SAddress("eve@example.com"));
		msg.setSubject("Quarterly report");
		msg.setContent("text/plain", "See the report.");
		File f = new File(Files.createTempDirectory("eml").toFile(), "report.pdf");
		Files.write(f.toPath(), "%PDF-1.4 data".getBytes());
		msg.addItem().setContent(null, f);
		return msg;
	}

	/**
	 * Wrapper and item contents come back as Files, so they are read back as text for comparison.
	 */
	static String text(Object o) throws Exception { return Files.readString(((File) o).toPath()); }

	@Test public void saveReadConvert() throws Exception {
		File eml = File.createTempFile("msg", ".eml");
		EMLWriter.getInstance().save(eml, message(true));

		JavaMailWrapper w = (JavaMailWrapper) Reader.getInstance().read(eml);
		assertEquals("Quarterly report", w.getSubject());
		assertEquals("ann@example.com", w.getFromAddress().getEMail());
		assertEquals("Bob Roe <bob@example.com>", w.getToString());
		assertEquals("dee@example.com", w.getCCList().get(0).getEMail());
		assertEquals("eve@example.com", w.getBCCList().get(0).getEMail());
		assertEquals("See the report.", text(w.getContent(false)));
		// The wrapper's first item is a root whose children are the body at index 0 and the
		// attachment at index 1. The attachment's type is reported as the upper-case extension.
		IMessageItem pdf = w.getItems().get(0).getItems().get(1);
		assertEquals("report.pdf", pdf.getSubject());
		assertEquals("PDF", pdf.getContentType());

		// After conversion the body is a String, the attachment is the only item, and its content
		// is a File holding the original bytes.
		IMessage sm = new ConvertToSM(eml).getMessage();
		assertTrue(sm instanceof SMessage);
		assertEquals("Quarterly report", sm.getSubject());
		assertEquals("ann@example.com", sm.getFromAddress().getEMail());
		assertEquals("bob@example.com", sm.getToList().get(0).getEMail());
		assertEquals("dee@example.com", sm.getCCList().get(0).getEMail());
		assertEquals("eve@example.com", sm.getBCCList().get(0).getEMail());
		assertEquals("See the report.", sm.getContent(false));
		assertEquals(1, sm.getItems().size());
		assertEquals("report.pdf", sm.getItems().get(0).getSubject());
		assertEquals("%PDF-1.4 data", text(sm.getItems().get(0).getContent(false)));
	}

	@Test public void plainTextMessageKeepsBody() throws Exception {
		// A null Session is enough to build and serialise a message. setText gives a single-part
		// body, so this covers conversion when there are no parts.
		MimeMessage m = new MimeMessage((Session) null);
		m.setFrom("ann@example.com");
		m.setRecipients(MimeMessage.RecipientType.TO, "bob@example.com");
		m.setSubject("Short");
		m.setText("Only text, no parts.");
		File eml = File.createTempFile("plain", ".eml");
		try (FileOutputStream fos = new FileOutputStream(eml)) {
			m.writeTo(fos);
		}
		IMessage sm = new ConvertToSM(eml).getMessage();
		assertEquals("Short", sm.getSubject());
		assertEquals("Only text, no parts.", sm.getContent(false));
	}

	/** A forward without a subject: a body, an attached text file and an attached message. */
	static final String FORWARD = "From: ann@example.com\r\nTo: bob@example.com\r\nMIME-Version: 1.0\r\n"
		+ "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nSee below.\r\n"
		+ "--b\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\nnotes\r\n"
		+ "--b\r\nContent-Type: message/rfc822\r\n\r\nFrom: cy@example.com\r\nSubject: Inner\r\nMIME-Version: 1.0\r\n"
		+ "Content-Type: multipart/mixed; boundary=i\r\n\r\n--i\r\nContent-Type: text/plain\r\n\r\nInner text.\r\n--i--\r\n--b--\r\n";

	/**
	 * Lists this process's open descriptors under /proc/self/fd, as on Linux, and compares
	 * canonical paths. It returns true only while some stream on the file is still open.
	 */
	static boolean isOpen(File f) throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				return true;
		return false;
	}

	@Test public void readForward() throws Exception {
		File eml = File.createTempFile("fwd", ".eml");
		Files.writeString(eml.toPath(), FORWARD);
		JavaMailWrapper w = (JavaMailWrapper) Reader.getInstance().read(eml);
		// Reader must have closed the file by the time read returns.
		assertFalse(isOpen(eml));
		// The forward has no Subject header, so the reply subject is just the prefix.
		assertEquals("RE: ", w.newReplyMessage().getSubject());
		// The third child of the root is the attached message, rendered as a text summary. The
		// summary ends with the inner Subject header, blank lines, and then the inner body text.
		String summary = (String) w.getItems().get(0).getItems().get(2).getContent(false);
		assertTrue(summary, summary.endsWith("Subject: Inner\n\n\nInner text."));

		IMessage sm = new ConvertToSM(eml).getMessage();
		assertEquals("See below.", sm.getContent(false));
		assertEquals("notes.txt", sm.getItems().get(0).getSubject());
		assertEquals("notes", text(sm.getItems().get(0).getContent(false)));
	}

	static List<String> log() throws Exception {
		// The log path comes from XDG_OPEN_LOG or a default under /tmp. A missing log reads as an
		// empty list, so a first run starts with nothing to skip.
		File f = new File(System.getenv().getOrDefault("XDG_OPEN_LOG", "/tmp/xdg-open.log"));
		return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
	}

	/** The .eml file the xdg-open stand-in was asked to open since the log read as before. */
	static File opened(List<String> before, String strPrefix) throws Exception {
		// Polls up to 100 times, 100 ms apart (about 10 s), for a log line naming a .eml file
		// whose name begins with the prefix after a path separator. Lines already present in
		// before are skipped so files from earlier runs never match.
		for (int n = 0; n < 100; n++, Thread.sleep(100))
			for (String s : log())
				if (s.contains(File.separator + strPrefix) && s.endsWith(".eml") && !before.contains(s))
					return new File(s);
		throw new AssertionError("nothing opened");
	}

	static void assertOpened(File eml) throws Exception {
		IMessage back = Reader.getInstance().read(eml);
		assertEquals("Quarterly report", back.getSubject());
		// message(false) sets no sender, so the From address must come from the account's setting.
		assertEquals("me@example.com", back.getFromAddress().getEMail());
		assertEquals("bob@example.com", back.getToList().get(0).getEMail());
		assertEquals("See the report.", text(back.getContent(false)));
	}

	@Test public void saveAndOpen() throws Exception {
		List<String> before = log();
		JavaMailAccountEML a = new JavaMailAccountEML();
		a.setFromEMailAddress("me@example.com");
		SMessage msg = message(false);
		assertTrue(a.send(msg));
		assertNotNull(msg.getDateSent());
		File eml = opened(before, "Email");
		// The saved file's name starts with "Email" and carries the header X-Unsent: 1. Sending
		// also stamps a sent date on the message.
		assertEquals("1", new MimeMessage(null, new FileInputStream(eml)).getHeader("X-Unsent")[0]);
		assertOpened(eml);
	}

	@Test public void openWithDesktop() throws Exception {
		List<String> before = log();
		EMLOpen a = new EMLOpen();
		a.setFromEMailAddress("me@example.com");
		assertTrue(a.send(message(false)));
		// EMLOpen's file name starts with "Send" instead.
		assertOpened(opened(before, "Send"));
	}
}
