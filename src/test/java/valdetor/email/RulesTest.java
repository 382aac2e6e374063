/*
 * Pins down rules in valdetor.email that other code depends on: how HostString reads a host
 * string, how Util guesses content types and validates address lists, and how MultiMessageStore
 * sorts messages into folders by whether they have a send date.
 */
package valdetor.email;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import valdetor.email.mw.mm.MultiMessageStore;
import valdetor.email.mw.sm.SMessage;

/** The rules that the formats and the editors rest on. */
public class RulesTest {
	@Test
	public void hostStringReadsPrefixesHostAndPort() {
		// Prefixes come before the host and are read in either case; an explicit port wins over
		// the SSL default of 465 and the TLS default of 587 shown below.
		HostString h = new HostString("ssl:tls:mail.example:2465");
		assertTrue(h.isSSL() && h.isTLS());
		assertEquals("mail.example", h.getHost());
		assertEquals(2465, h.getSMTPPort());

		assertEquals(587, new HostString("TLS:mail.example").getSMTPPort());
		assertEquals(465, new HostString("SSL:mail.example").getSMTPPort());
		HostString plain = new HostString("mail.example");
		assertFalse(plain.isSSL() || plain.isTLS());
		assertEquals(25, plain.getSMTPPort());
		// A port of 0 counts as none, so getPort falls back to the default it is given.
		assertEquals(110, new HostString("mail.example:0").getPort(110));
		assertEquals("", new HostString(null).getHost());
	}

	@Test
	public void contentTypeIsGuessedFromTheExtension() {
		// The guesses are not all full MIME types: some are bare subtypes such as pdf, one is the
		// bare type application, and .tif maps to tiff.
		assertEquals("pdf", Util.guessContentType("a.Pdf"));
		assertEquals("xlsx", Util.guessContentType("b.xlsx"));
		assertEquals("tiff", Util.guessContentType("c.tif"));
		assertEquals("text/html", Util.guessContentType("d.htm"));
		assertEquals("image/jpeg", Util.guessContentType("e.jpeg"));
		assertEquals("application", Util.guessContentType("f.zip"));
		assertTrue(Util.isExcelContentType(Util.guessContentType("g.xls")));
		assertTrue(Util.isTextHTMLContentType(Util.guessContentType("h.txt")));
	}

	@Test
	public void emailAddressListsAreValidatedPartByPart() {
		assertTrue(Util.isValidEmailAddress("a@b.example"));
		// Semicolons and commas both separate addresses, and display-name forms are accepted. One
		// bad part fails the whole list, and blank text or text made only of separators is
		// invalid.
		assertTrue(Util.isValidEmailAddress("a@b.example; Cee <c@d.example>,e@f.example"));
		assertFalse(Util.isValidEmailAddress("a@b.example; bad address@"));
		assertFalse(Util.isValidEmailAddress("   "));
		assertFalse(Util.isValidEmailAddress(null));
		assertFalse(Util.isValidEmailAddress(";;"));
	}

	@Test
	public void multiMessageStoreSplitsNotSentFromSent() throws Exception {
		MultiMessageStore store = new MultiMessageStore();
		SMessage sent = new SMessage();
		sent.setSubject("sent");
		sent.setDateSent(new Date());
		SMessage draft = new SMessage();
		draft.setSubject("draft");
		store.addMessage(draft);
		store.addMessage(sent);

		ArrayList<IFolder> folders = store.getFolders();
		assertEquals("[All Messages, Not Sent, Sent]", folders.toString());
		assertEquals(2, folders.get(0).getHeaders(false).size());
		assertEquals("draft", folders.get(1).getHeaders(false).get(0).getSubject());
		assertEquals(1, folders.get(1).getHeaders(false).size());
		assertEquals("sent", folders.get(2).getHeaders(false).get(0).getSubject());
		assertEquals(1, folders.get(2).getHeaders(false).size());
	}
}
