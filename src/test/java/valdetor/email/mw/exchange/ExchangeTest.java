/*
 * Drives ExchangeAccount and Contacts over HTTPS against a server started once for the class; the
 * Ews class supplies the user, password and attachment limit and records each sent item in
 * Ews.sent. Sends are checked for recipients, the automatic CC and attachment bytes. Failures (an
 * oversized attachment, a wrong password, no recipients) must throw and leave getDateSent null.
 * Contacts go through create, read, update and delete. Ews.sent is shared across tests, so checks
 * use its size or last entry.
 */
package valdetor.email.mw.exchange;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpGet;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Ews;
import standin.HttpsServer;
import valdetor.email.IContact;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SContact;
import valdetor.email.mw.sm.SContactAddress;
import valdetor.email.mw.sm.SMessage;

/** Exchange Web Services sending, contacts and settings against the stand-in (standin.Ews). */
public class ExchangeTest {
	/**
	 * Started once before any test; all tests share the one server and its recorded state.
	 */
	@BeforeClass public static void start() throws Exception { HttpsServer.start(); }

	static ExchangeAccount account(String strPassword) {
		ExchangeAccount a = new ExchangeAccount();
		a.setServer("localhost/EWS/Exchange.asmx");
		a.setEmail("me@standin.example");
		a.setUser(Ews.USER);
		a.setPassword(strPassword);
		return a;
	}

	static SMessage message(String strTo) throws Exception {
		SMessage msg = new SMessage();
		if (strTo != null)
			msg.addTo(new SAddress(strTo));
		msg.setSubject("Minutes");
		msg.setContent("text/plain", "Hello Bob");
		return msg;
	}

	@Test public void sendWithAttachments() throws Exception {
		ExchangeAccount a = account(Ews.PASSWORD);
		a.setAutoCC("cc@standin.example");
		SMessage msg = message("bob@recipient.example");
		File dir = Files.createTempDirectory("ews").toFile();
		for (String strName : new String[] { "a.txt", "b.txt" }) {
			File f = new File(dir, strName);
			Files.write(f.toPath(), ("file " + strName).getBytes());
			msg.addItem().setContent(null, f);
		}
		// Each attachment gives the draft a new change key, which the next request takes from
		// the answer to the one before.
		assertTrue(a.send(msg));
		assertNotNull(msg.getDateSent());
		Ews.Item it = Ews.sent.get(Ews.sent.size() - 1);
		assertEquals("Minutes", it.text("Subject"));
		assertTrue(it.text("ToRecipients").contains("bob@recipient.example"));
		assertTrue(it.text("CcRecipients").contains("cc@standin.example"));
		assertArrayEquals("file a.txt".getBytes(), it.attachments.get("a.txt"));
		assertArrayEquals("file b.txt".getBytes(), it.attachments.get("b.txt"));
	}

	@Test public void refusedAttachmentFailsTheSend() throws Exception {
		SMessage msg = message("bob@recipient.example");
		File f = File.createTempFile("big", ".bin");
		// One byte over the server's attachment limit makes the server refuse the attachment.
		Files.write(f.toPath(), new byte[Ews.MAX_ATTACHMENT + 1]);
		msg.addItem().setContent(null, f);
		// The count is taken first; an unchanged count afterwards shows the draft was never sent.
		int nSent = Ews.sent.size();
		try {
			account(Ews.PASSWORD).send(msg);
			fail();
		} catch (Exception ex) {
			// The server's refusal text becomes the exception message.
			assertEquals("The attachment could not be created because it is too large.", ex.getMessage());
		}
		assertEquals(nSent, Ews.sent.size());
		assertNull(msg.getDateSent());
	}

	@Test public void eachRequestClosesItsClient() throws Exception {
		Contacts c = new Contacts(account(Ews.PASSWORD));
		c.getContacts();
		try {
			// After getContacts the client's connection pool is already shut down, so reusing it
			// throws IllegalStateException; each request closes its client.
			c.clientP.execute(new HttpGet("https://localhost/"));
			fail();
		} catch (IllegalStateException ex) {
			assertEquals("Connection pool shut down", ex.getMessage());
		}
	}

	@Test public void sendErrors() throws Exception {
		SMessage msg = message("bob@recipient.example");
		try {
			account("wrong").send(msg);
			fail();
		} catch (Exception ex) {
			// Only the start is fixed; more detail may follow the login error.
			assertTrue(ex.getMessage().startsWith("Invalid login for Exchange."));
		}
		// Passing null skips addTo, giving a message with no recipients.
		msg = message(null);
		try {
			account(Ews.PASSWORD).send(msg);
			fail();
		} catch (Exception ex) {
			assertEquals("A message needs to have at least one recipient.", ex.getMessage());
		}
		assertNull(msg.getDateSent());
	}

	/**
	 * Fetches the contacts fresh on each call and returns the first one with exactly this last
	 * name, or null when none matches.
	 */
	static IContact find(ExchangeAccount a, String strLast) throws Exception {
		for (IContact c : a.getContacts())
			if (strLast.equals(c.getLastName()))
				return c;
		return null;
	}

	@Test public void contacts() throws Exception {
		ExchangeAccount a = account(Ews.PASSWORD);
		SContact ct = new SContact();
		ct.setFirstName("Ann");
		ct.setLastName("Lee");
		ct.setCompanyName("Acme");
		ct.setEmailAddress("EmailAddress1", "ann@acme.example");
		ct.setPhoneNumber("BusinessPhone", "555-0100");
		SContactAddress addr = new SContactAddress();
		addr.setCity("Springfield");
		ct.setAddress("Business", addr);
		a.createContact(ct);
		IContact c = find(a, "Lee");
		assertNotNull(c.getApplicationKey("Id"));
		// The ChangeKey is kept so the update can be shown to issue a new one.
		String strChangeKey = c.getApplicationKey("ChangeKey");
		assertNotNull(strChangeKey);
		assertEquals("Ann", c.getFirstName());
		assertEquals("ann@acme.example", c.getEmailAddress("EmailAddress1"));
		assertEquals("555-0100", c.getPhoneNumber("BusinessPhone"));
		assertEquals("Springfield", c.getAddress("Business").getCity());
		c.setFirstName("Anne");
		c.setPhoneNumber("BusinessPhone", "555-0199");
		a.updateContact(c);
		c = find(a, "Lee");
		assertEquals("Anne", c.getFirstName());
		assertEquals("555-0199", c.getPhoneNumber("BusinessPhone"));
		// Fields the update did not touch, such as the business city, survive it.
		assertEquals("Springfield", c.getAddress("Business").getCity());
		assertNotEquals(strChangeKey, c.getApplicationKey("ChangeKey"));
		a.deleteContact(c);
		assertNull(find(a, "Lee"));
	}

	@Test public void contactOutsideAscii() throws Exception {
		ExchangeAccount a = account(Ews.PASSWORD);
		SContact ct = new SContact();
		// Non-ASCII names must keep their umlauts through the request and the response.
		ct.setFirstName("Jürgen");
		ct.setLastName("Müller");
		a.createContact(ct);
		IContact c = find(a, "Müller");
		assertEquals("Jürgen", c.getFirstName());
		a.deleteContact(c);
	}

	@Test public void settingsRoundTrip() throws Exception {
		ExchangeAccount a = account(Ews.PASSWORD);
		a.setDomain("STANDIN");
		a.setAutoBCC("bcc@standin.example");
		a.setDebug(true);
		ExchangeAccount b = new ExchangeAccount();
		// Loading a's settings XML into b must reproduce the same XML, including domain, automatic
		// BCC and debug flag.
		b.setSettings(a.getSettingsXML());
		assertEquals(a.getSettingsXML(), b.getSettingsXML());
		assertEquals("localhost/EWS/Exchange.asmx", b.getServer());
		assertTrue(b.isDebug());
	}
}
