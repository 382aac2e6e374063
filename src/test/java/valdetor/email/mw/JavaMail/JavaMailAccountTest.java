/*
 * Runs JavaMailAccount against an in-process GreenMail server that MailServer.start brings up once
 * for the class. Before each test the mailboxes are emptied and two users are set. account()
 * builds a sender for user me, and reader() builds a reader for bob. The tests check the headers
 * sending adds (priority, read receipt, auto CC), SSL and TLS, failure paths, and the settings XML
 * round trip. They also check how a fetched message unpacks into a JavaMailWrapper with items,
 * reply and resend messages and removal from the server.
 */
package valdetor.email.mw.JavaMail;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import standin.MailServer;
import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;

/** Sending over SMTP and reading over POP3 and IMAP through JavaMailAccount. */
public class JavaMailAccountTest {
	static GreenMail mail;

	@BeforeClass public static void start() { mail = MailServer.start(); }
	@AfterClass public static void stop() { mail.stop(); }

	/**
	 * Purging first means last() and the received counts only see the current test's messages.
	 */
	@Before public void users() throws Exception {
		mail.purgeEmailFromAllMailboxes();
		mail.setUser("me@localhost", "me", "secret");
		mail.setUser("bob@localhost", "bob", "bobpw");
	}

	/**
	 * The password is always "secret", which matches user me. The port picks which of the server's
	 * listeners is used.
	 */
	static JavaMailAccount account(String user, int port) {
		JavaMailAccount a = new JavaMailAccount();
		a.setFromEMailAddress("me@localhost");
		a.setServerHost("localhost");
		a.setServerPort(port);
		a.setServerUser(user);
		a.setServerPassword("secret");
		return a;
	}

	/**
	 * The file item's subject "Q3.pdf" differs from the file name report.pdf. The check on the
	 * sent part's file name shows the subject wins.
	 */
	static SMessage message(String subject) throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("Bob Roe <bob@localhost>"));
		msg.setSubject(subject);
		msg.setContent("text/plain", "Hello Bob");
		IMessageItem html = msg.addItem();
		html.setContent("text/html", "<p>Hello <b>Bob</b></p>");
		File f = new File(Files.createTempDirectory("jm").toFile(), "report.pdf");
		Files.write(f.toPath(), "%PDF-1.4 report".getBytes());
		IMessageItem file = msg.addItem();
		file.setSubject("Q3.pdf");
		file.setContent(null, f);
		return msg;
	}

	/**
	 * Only the first address is looked at.
	 */
	static String addr(javax.mail.Address[] a) { return ((javax.mail.internet.InternetAddress) a[0]).getAddress(); }

	/**
	 * Returns the most recently received message, so at least one must have arrived.
	 */
	static MimeMessage last() { MimeMessage[] a = mail.getReceivedMessages(); return a[a.length - 1]; }

	@Test public void sendPlain() throws Exception {
		JavaMailAccount a = account("", 25);
		// With auto CC on, the sender is added as CC. The second send below leaves it off, so that
		// message has no CC at all.
		a.setAutoCCMe(true);
		SMessage msg = message("Plain");
		// Priority 1 gives X-Priority "1", and priority -1 gives "5".
		msg.setPriority(1);
		msg.setReadReceipt(new SAddress("me@localhost"));
		assertTrue(a.send(msg));
		assertNotNull(msg.getDateSent());
		MimeMessage m = last();
		assertEquals("me@localhost", addr(m.getFrom()));
		assertEquals("me@localhost", addr(m.getRecipients(Message.RecipientType.CC)));
		assertEquals("1", m.getHeader("X-Priority")[0]);
		assertEquals("me@localhost", m.getHeader("Disposition-Notification-To")[0]);
		Multipart mp = (Multipart) m.getContent();
		// The sent parts run plain text, HTML, then the file at index 2.
		assertEquals("Q3.pdf", mp.getBodyPart(2).getFileName());

		msg = message("Login");
		msg.setPriority(-1);
		account("me", 25).send(msg);
		assertEquals("5", last().getHeader("X-Priority")[0]);
		assertNull(last().getRecipients(Message.RecipientType.CC));
	}

	/**
	 * Both sends use port 465, once with SSL and once with TLS plus secure login, and both must
	 * arrive.
	 */
	@Test public void sendSSLAndTLS() throws Exception {
		JavaMailAccount a = account("me", 465);
		a.setServerSSL(true);
		a.send(message("SSL"));
		a = account("me", 465);
		a.setServerTLS(true);
		a.setSecureLogin(true);
		a.send(message("TLS"));
		assertEquals(2, mail.getReceivedMessages().length);
		assertEquals("TLS", last().getSubject());
	}

	/**
	 * Debug output goes to System.out, so it is captured and the SMTP QUIT line is looked for to
	 * show the session was closed. System.out is restored in finally even if sending fails.
	 */
	@Test public void sendClosesConnection() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream debug = new ByteArrayOutputStream();
		System.setOut(new PrintStream(debug, true));
		try {
			JavaMailAccount a = account("", 25);
			a.setDebug(true);
			a.send(message("Closed"));
		} finally {
			System.setOut(out);
		}
		assertTrue(debug.toString().contains("\nQUIT"));
	}

	@Test public void wrongPassword() throws Exception {
		JavaMailAccount a = account("me", 25);
		a.setServerPassword("wrong");
		SMessage msg = message("Wrong");
		try {
			a.send(msg);
			fail("sent with a wrong password");
		} catch (javax.mail.AuthenticationFailedException ex) {
		}
		// A failed login leaves the sent date unset and delivers nothing.
		assertNull(msg.getDateSent());
		assertEquals(0, mail.getReceivedMessages().length);
	}

	/**
	 * A host that cannot be resolved surfaces as a MessagingException.
	 */
	@Test(expected = javax.mail.MessagingException.class) public void unknownHost() throws Exception {
		JavaMailAccount a = account("", 25);
		a.setServerHost("nohost.invalid");
		a.send(message("Lost"));
	}

	@Test public void settings() throws Exception {
		JavaMailAccount a = account("me", 2465);
		a.setClientHost("imap.localhost"); a.setClientMethod("imap"); a.setClientPort(1993);
		a.setClientUser("cu"); a.setClientPassword("cp"); a.setClientSSL(false);
		a.setServerSSL(true); a.setServerTLS(true); a.setDebug(true); a.setAutoCCMe(true);
		JavaMailAccount b = new JavaMailAccount();
		// The settings XML has to be stable: an account rebuilt from it must give the same XML and
		// the same port and flag values.
		b.setSettings(a.getSettingsXML());
		assertEquals(a.getSettingsXML(), b.getSettingsXML());
		assertEquals(2465, b.getServerPort());
		assertEquals(1993, b.getClientPort());
		assertTrue(b.isServerSSL() && b.isServerTLS() && b.isDebug() && !b.isClientSSL());
	}

	static JavaMailAccount reader(String method, boolean ssl) {
		JavaMailAccount a = new JavaMailAccount();
		a.setClientHost("localhost");
		a.setClientMethod(method);
		a.setClientSSL(ssl);
		// Port 0 is given for every method and SSL choice, yet the reads succeed, so in that case
		// the account picks the port itself.
		a.setClientPort(0);
		a.setClientUser("bob");
		a.setClientPassword("bobpw");
		return a;
	}

	@Test public void read() throws Exception {
		// Runs four rounds, pop3 and imap, each without and with SSL. Each round must find exactly
		// one message because removeFromServer at its end empties bob's inbox, as checked after
		// closing.
		for (String method : new String[] { "pop3", "imap" })
			for (boolean ssl : new boolean[] { false, true }) {
				JavaMailAccount a = account("", 25);
				a.setAutoCCMe(true);
				SMessage msg = message("Read " + method + ssl);
				msg.setPriority(-1);
				msg.setReadReceipt(new SAddress("me@localhost"));
				a.send(msg);
				JavaMailAccount r = reader(method, ssl);
				IFolder inbox = r.getFolders().get(0);
				assertEquals("INBOX", inbox.getName());
				ArrayList<IHeader> al = inbox.getHeaders(true);
				assertEquals(1, al.size());
				JavaMailWrapper w = (JavaMailWrapper) al.get(0);
				assertEquals("Read " + method + ssl, w.getSubject());
				assertEquals("me@localhost", w.getFromAddress().getEMail());
				assertEquals("Bob Roe <bob@localhost>", w.getToString());
				assertEquals("bob@localhost", w.getToList().get(0).getEMail());
				// The CC string uses the bare address as the quoted personal name.
				assertEquals("\"me@localhost\" <me@localhost>", w.getCCString());
				assertEquals("me@localhost", w.getCCList().get(0).getEMail());
				assertNotNull(w.getDateSent());
				// Only IMAP supplies a received date; POP3 leaves it null.
				assertEquals(method.equals("imap"), w.getDateReceived() != null);
				assertEquals(-1, w.getPriority());
				assertEquals("me@localhost", w.getReadReceipt().getEMail());
				// The root item is hidden and holds plain text, HTML and the file in send order.
				// The initial view item is the plain-text part.
				JavaMailItem root = (JavaMailItem) w.getItems().get(0);
				assertTrue(root.isHidden());
				assertEquals(3, root.getItems().size());
				assertSame(root.getItems().get(0), w.getInitialViewItem());
				assertEquals("Hello Bob", Files.readString(((File) w.getContent(false)).toPath()));
				IMessageItem html = root.getItems().get(1);
				assertTrue(html.getContentType().startsWith("text/html"));
				assertEquals("<p>Hello <b>Bob</b></p>", Files.readString(((File) html.getContent(false)).toPath()));
				IMessageItem pdf = root.getItems().get(2);
				assertEquals("PDF", pdf.getContentType());
				assertEquals("Q3.pdf", pdf.getSubject());
				assertEquals("%PDF-1.4 report", Files.readString(((File) pdf.getContent(false)).toPath()));

				// The reply subject gets the "RE: " prefix and the reply has two To addresses with
				// the sender first. Its body quotes the original under an "*** ORIGINAL MESSAGE
				// ***" header block and ends with the plain text. Resend keeps one To address and
				// the same subject.
				IMessage reply = w.newReplyMessage();
				assertEquals("RE: Read " + method + ssl, reply.getSubject());
				assertEquals(2, reply.getToList().size());
				assertEquals("me@localhost", reply.getToList().get(0).getEMail());
				String quoted = (String) reply.getContent(false);
				assertTrue(quoted, quoted.contains("*** ORIGINAL MESSAGE ***\nFrom: \"me@localhost\" <me@localhost>\n"));
				assertTrue(quoted, quoted.endsWith("\n\nHello Bob"));
				IMessage resend = w.newResendMessage();
				assertEquals(1, resend.getToList().size());
				assertEquals("RE: Read " + method + ssl, resend.getSubject());

				w.removeFromServer();
				inbox.close();
				r.close();
				// Bob's inbox count is read straight from the server after the folder and account
				// are closed.
				assertEquals(0, mail.getManagers().getImapHostManager().getInbox(mail.getUserManager().getUser("bob")).getMessageCount());
			}
	}

	/**
	 * A non-ASCII subject and body must survive sending and an IMAP read. The body File is read
	 * back with Files.readString, which uses UTF-8.
	 */
	@Test public void textOutsideAscii() throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("bob@localhost"));
		msg.setSubject("Grüße");
		msg.setContent("text/plain", "Grüße aus Köln, 250 €");
		account("", 25).send(msg);
		JavaMailWrapper w = (JavaMailWrapper) reader("imap", false).getFolders().get(0).getHeaders(true).get(0);
		assertEquals("Grüße", w.getSubject());
		assertEquals("Grüße aus Köln, 250 €", Files.readString(((File) w.getContent(false)).toPath()));
	}

	/**
	 * A wrong password fails with AuthenticationFailedException, and the same account works once
	 * the password is corrected. getHeaders throws IllegalStateException if the underlying folder
	 * is already open, so it opens the folder itself and needs it closed first.
	 */
	@Test public void readAfterFailures() throws Exception {
		account("", 25).send(message("Later"));
		JavaMailAccount r = reader("imap", false);
		r.setClientPassword("wrong");
		try {
			r.getFolders();
			fail("read with a wrong password");
		} catch (javax.mail.AuthenticationFailedException ex) {
		}
		r.setClientPassword("bobpw");
		JavaMailFolder inbox = (JavaMailFolder) r.getFolders().get(0);
		inbox.folder.open(Folder.READ_ONLY);
		try {
			inbox.getHeaders(false);
			fail("opened an open folder");
		} catch (IllegalStateException ex) {
		}
		inbox.folder.close(false);
		assertEquals(1, inbox.getHeaders(false).size());
	}

	/**
	 * getHeaders(false) returns unseen messages only. The first read leaves the message seen, so a
	 * second fresh reader gets none.
	 */
	@Test public void readOnlyUnseen() throws Exception {
		account("", 25).send(message("Once"));
		assertEquals(1, reader("imap", false).getFolders().get(0).getHeaders(false).size());
		assertEquals(0, reader("imap", false).getFolders().get(0).getHeaders(false).size());
	}
}
