/*
 * Starts a GreenMail server and the NES server from stubs/nes-settings.xml once for the class. It
 * then sends one message (two To, one CC and a PDF attachment) through NESAccount over HTTP and
 * through the NES client over a socket, and checks what GreenMail receives. A third test checks
 * that failures on the server reach the client as exceptions carrying the server's message.
 * Mailboxes are purged before each test because assertArrived reads the first message received.
 */
package valdetor.email.mw.ws;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import standin.MailServer;
import valdetor.email.EMail;
import valdetor.email.IMessageSender;
import valdetor.email.mw.XMLWriter;
import valdetor.email.mw.JavaMail.JavaMailAccount;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.email.mw.ws.server.NESServer;
import valdetor.io.RWFile;
import valdetor.snp.client.URLConnection;

public class NESTest {
	static GreenMail mail;

	@BeforeClass
	public static void startServers() throws Exception {
		mail = MailServer.start();
		NESServer.main(new String[] { "stubs/nes-settings.xml" });
	}

	@AfterClass
	public static void stopServers() {
		// The default sender lives in the EMail singleton for the whole JVM, so clearing it leaves
		// none behind for other test classes.
		EMail.getInstance().setDefaultSender(null);
		mail.stop();
	}

	@Before
	public void purge() throws Exception {
		mail.purgeEmailFromAllMailboxes();
	}

	SMessage message() throws Exception {
		// createTempFile names the file report, then digits, then .pdf, which is why assertArrived
		// looks only for filename=report.
		File att = File.createTempFile("report", ".pdf");
		RWFile.writeString(att, "%PDF-1.4 report");
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("a@x"));
		msg.addTo(new SAddress("b@y"));
		msg.addCC(new SAddress("c@z"));
		msg.setSubject("Monthly report");
		msg.setContent("text/plain", "line1\nline2");
		msg.addItem().setContent("application/pdf", att);
		return msg;
	}

	/**
	 * These are the same mailbox, identity and code that clientSendsOverSocket passes to nes.send
	 * directly.
	 */
	NESAccount account(NESAccount nes) {
		nes.setMailBox("box");
		nes.setIdentityClass(NESTest.class);
		nes.setCode("code");
		return nes;
	}

	String emails(MimeMessage m, RecipientType type) throws Exception {
		return Arrays.stream(m.getRecipients(type)).map(a -> ((InternetAddress)a).getAddress()).collect(Collectors.joining(","));
	}

	void assertArrived() throws Exception {
		// Three deliveries are expected within 5 s, one for each of a@x, b@y and c@z. GreenMail
		// stores one copy per recipient, and each copy carries the full To and Cc headers.
		assertTrue(mail.waitForIncomingEmail(5000, 3));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("Monthly report", m.getSubject());
		assertEquals("a@x,b@y", emails(m, RecipientType.TO));
		assertEquals("c@z", emails(m, RecipientType.CC));
		String str = GreenMailUtil.getWholeMessage(m);
		assertTrue(str, str.contains("line1") && str.contains("line2") && str.contains("filename=report"));
	}

	@Test
	public void nesAccountSendsOverHttp() throws Exception {
		assertTrue(account(new NESAccount()).send(message()));
		assertArrived();
	}

	@Test
	public void clientSendsOverSocket() throws Exception {
		valdetor.email.mw.ws.client.NES nes = new valdetor.email.mw.ws.client.NES("localhost", 8086);
		Result r = nes.send("box", NESTest.class.getName(), "code", XMLWriter.getInstance().getXML(message()));
		nes.closeSocket();
		assertTrue(r.getbSent());
		assertArrived();
	}

	void assertSendFails(NESAccount nes, SMessage msg, String strError) throws Exception {
		try {
			nes.send(msg);
			// fail() throws AssertionError, which is an Error, so the catch below does not swallow
			// it, and a send that succeeds fails the test.
			fail();
		} catch (Exception ex) {
			assertEquals(strError, ex.getMessage());
		}
	}

	@Test
	public void serverErrorsReachTheClientAsExceptions() throws Exception {
		NESAccount nes = account(new NESAccount("http://localhost:8085"));
		IMessageSender sender = EMail.getInstance().getDefaultSender();
		try {
			// an account not set up: its placeholder server "server" is not found
			EMail.getInstance().setDefaultSender(new JavaMailAccount());
			assertSendFails(nes, message(), "Couldn't connect to host, port: server, 465; timeout -1");
			EMail.getInstance().setDefaultSender(null);
			assertSendFails(nes, message(), "Email not configured.");
		} finally {
			EMail.getInstance().setDefaultSender(sender);
		}
		// Speaks the URL protocol by hand: the string NES, then a function name, then the reply is
		// received. send_2_0 is not a function the server knows, so its reply is an exception with
		// that message.
		URLConnection c = new URLConnection(new URL("http://localhost:8085/NES/NES"));
		c.startSend();
		c.sendString("NES");
		c.sendString("send_2_0");
		c.endSend();
		c.startReceive();
		try {
			c.receiveAndThrowException();
			fail();
		} catch (Exception ex) {
			assertEquals("Unknown function: send_2_0", ex.getMessage());
		}
	}
}
