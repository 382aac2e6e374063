/*
 * Checks that VCF, read from vCard text, gives names, company, title, one chosen e-mail address
 * and one work phone. The three cases show how a value is picked when a property repeats. A
 * PREF-typed address and a WORK-typed phone win over other types, and the first match wins among
 * equals. Untyped lines serve when no typed line matches.
 */
package valdetor.email.extra;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

/** Reading a vCard. */
public class VCFTest {
	@Test
	public void readsNamesCompanyTitleTypedEmailAndPhone() throws Exception {
		// The ORG value continues on a line that starts with a space, and the expected company
		// shows the break and that space are dropped when the lines join; only the part before the
		// semicolon is kept. TITLE holds a literal backslash-n, which must come back as a newline.
		String card = "BEGIN:VCARD\r\n"
				+ "VERSION:2.1\r\n"
				+ "N:Smith;John;;Dr.\r\n"
				+ "ORG:Acme Wid\r\n"
				+ " gets;Sales\r\n"
				+ "TITLE:Head\\nof Sales\r\n"
				+ "EMAIL;HOME:john@home.example\r\n"
				+ "EMAIL;PREF;INTERNET:john@acme.example\r\n"
				+ "TEL;HOME:555-0100\r\n"
				+ "TEL;WORK;VOICE:555-0199\r\n"
				+ "END:VCARD\r\n";
		VCF vcf = new VCF(new StringReader(card));
		assertEquals("John", vcf.getFirstName());
		assertEquals("Smith", vcf.getLastName());
		assertEquals("Acme Widgets", vcf.getCompanyName());
		assertEquals("Head\nof Sales", vcf.getTitle());
		assertEquals("john@acme.example", vcf.getPreferedEMail());
		assertEquals("555-0199", vcf.getWorkPhone());
	}

	@Test
	public void firstTypedMatchIsReturned() throws Exception {
		VCF vcf = new VCF(new StringReader("BEGIN:VCARD\nEMAIL;PREF;INTERNET:jane@acme.example\nEMAIL;INTERNET:jj@home.example\n"
				+ "TEL;WORK;VOICE:+1 555 0100\nTEL;WORK;FAX:+1 555 0101\nEND:VCARD\n"));
		assertEquals("jane@acme.example", vcf.getPreferedEMail());
		assertEquals("+1 555 0100", vcf.getWorkPhone());
	}

	@Test
	public void untypedEntriesAreTheFallback() throws Exception {
		// The card has no N line, so the first name stays null.
		VCF vcf = new VCF(new StringReader("BEGIN:VCARD\nEMAIL:a@b.example\nTEL:555-0101\nEND:VCARD\n"));
		assertEquals("a@b.example", vcf.getPreferedEMail());
		assertEquals("555-0101", vcf.getWorkPhone());
		assertNull(vcf.getFirstName());
	}
}
