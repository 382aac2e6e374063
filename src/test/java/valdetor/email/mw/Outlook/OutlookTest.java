/*
 * Exercises the Outlook layer through COM dispatch calls. A shared helper builds the message, and
 * OutlookAccount sends it. The result is checked in two ways: by reading the last sent item's
 * properties over COM, and by reading it back through the account's first folder and through
 * OutlookDropToFile. Sends append, so each test looks at the newest entry at the end of a list.
 * Subjects carry System.nanoTime() so a run can tell its own message from older ones.
 */
package valdetor.email.mw.Outlook;

import static org.junit.Assert.*;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

import valdetor.email.IAddress;
import valdetor.email.IHeader;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.io.FileWithSubject;

/**
 * Outlook through the stand-in for its COM objects (stubs/com/jacob), whose accounts
 * and contacts are in stubs/outlook.txt.
 */
public class OutlookTest {

	/**
	 * The first SAddress holds one named address and the second holds two addresses joined by a
	 * semicolon. Read-back expects all three To addresses separately: bob, carl and dan.
	 */
	static SMessage message(String strSubject, String strType, String strBody) throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("Bob Roe <bob@example.com>"));
		msg.addTo(new SAddress("carl@example.com;dan@example.com"));
		msg.addCC(new SAddress("dee@example.com"));
		msg.addBCC(new SAddress("eve@example.com"));
		msg.setSubject(strSubject);
		msg.setContent(strType, strBody);
		return msg;
	}

	/** The item that Outlook's Sent Items got last. */
	static Dispatch lastSent() {
		// Outlook collections count from 1, so calling Item with Count picks the last item in the
		// active explorer's selection.
		Dispatch app = new ActiveXComponent("Outlook.Application").getObject();
		Dispatch sel = Dispatch.get(Dispatch.get(app, "ActiveExplorer").toDispatch(), "Selection").toDispatch();
		return Dispatch.call(sel, "Item", Dispatch.get(sel, "Count")).toDispatch();
	}

	@Test
	public void sendsThroughCOMAndReadsTheSelectedViewBack() throws Exception {
		// The unique subject is how the last header is matched to this send.
		String strSubject = "Report " + System.nanoTime();
		SMessage msg = message(strSubject, "text/HTML", "<p>Hello <b>there</b></p>");
		// Priority 1 must come out as Importance 2 (high); the other test's priority -1 gives
		// Importance 0 (low).
		msg.setPriority(1);
		msg.setReadReceipt(new SAddress("me@example.com"));
		byte[] data = new byte[5000];
		// The int product wraps when cast, for example i = 20 gives 260, which becomes 4, so the
		// bytes vary and any corruption fails assertArrayEquals.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
		File f = new File(Files.createTempDirectory("ol").toFile(), "report.pdf");
		Files.write(f.toPath(), data);
		// No content type is given, yet the read-back expects application/pdf for report.pdf.
		msg.addItem().setContent(null, f);

		OutlookAccount account = new OutlookAccount();
		assertTrue(account.send(msg));
		// The message had no sender set; send fills it with the account's sender name.
		assertEquals("Jo Outlook", msg.getFromAddress().getFullName());
		assertNotNull(msg.getDateSent());
		Dispatch sent = lastSent();
		assertEquals("<p>Hello <b>there</b></p>", Dispatch.get(sent, "HTMLBody").toString());
		assertEquals(2, Dispatch.get(sent, "Importance").toInt());
		assertEquals("true", Dispatch.get(sent, "ReadReceiptRequested").toString());
		assertEquals(1, Dispatch.get(Dispatch.get(sent, "Attachments").toDispatch(), "Count").toInt());

		assertEquals("Selected View", account.getFolders().get(0).getName());
		// The newest header is last, so the one just sent is at size() - 1.
		ArrayList<IHeader> headers = account.getFolders().get(0).getHeaders(false);
		IHeader h = headers.get(headers.size() - 1);
		assertEquals(strSubject, h.getSubject());
		// The read side reports its own sender, not the account name used when sending.
		assertEquals("Sam Sender", h.getFromString());
		assertEquals("bob@example.com; carl@example.com; dan@example.com", h.getToString());
		assertEquals("dee@example.com", h.getCCString());
		assertEquals("eve@example.com", h.getBCCString());
		// Sent times must agree to within 2000 ms.
		assertTrue(Math.abs(msg.getDateSent().getTime() - h.getDateSent().getTime()) < 2000);

		IMessage read = h.getMessage();
		assertEquals(strSubject, read.getSubject());
		// Reading with false strips the HTML, so "<p>Hello <b>there</b></p>" comes back as "Hello
		// there".
		assertEquals("Hello there", read.getContent(false));
		assertEquals("Sam Sender", read.getFromAddress().getFullName());
		assertEquals("sam.sender@example.com", read.getFromAddress().getEMail());
		String strTo = "";
		// The read message's To list holds the To, CC and BCC addresses together, five in that
		// order.
		for (IAddress a : read.getToList()) strTo += a.getEMail() + " ";
		assertEquals("bob@example.com carl@example.com dan@example.com dee@example.com eve@example.com ", strTo);
		IMessageItem item = read.getItems().get(0);
		assertEquals("report.pdf", item.getFileName());
		assertEquals("application/pdf", item.getContentType());
		assertArrayEquals(data, (byte[]) item.getContent(false));
	}

	@Test
	public void dropToFileSavesTheSelectedMessages() throws Exception {
		String strSubject = "A plain text message whose subject is long " + System.nanoTime();
		SMessage msg = message(strSubject, "text/plain", "Plain <text>");
		msg.setPriority(-1);
		new OutlookAccount().send(msg);
		// Priority -1 maps to Importance 0.
		assertEquals(0, Dispatch.get(lastSent(), "Importance").toInt());

		OutlookDropToFile drop = new OutlookDropToFile();
		// A plain string flavor is not treated as an Outlook drop.
		assertFalse(drop.isMine(new DataFlavor[] { DataFlavor.stringFlavor }));
		ArrayList<File> files = drop.accept(null);
		FileWithSubject file = (FileWithSubject) files.get(files.size() - 1);
		assertEquals(strSubject, file.getSubject());
		// The file name is the subject cut to 32 characters plus .msg; the fixed 43-character
		// prefix makes the cut always apply.
		assertEquals(strSubject.substring(0, 32) + ".msg", file.getName());
		IMessage read = new OutlookToSM(file).getMessage();
		assertEquals(strSubject, read.getSubject());
		// Plain text keeps its angle brackets; only HTML bodies are stripped.
		assertEquals("Plain <text>", read.getContent(false));
	}

	@Test
	public void sameSubjectMailsKeepTheirOwnFiles() throws Exception {
		String strSubject = "Same " + System.nanoTime();
		OutlookAccount account = new OutlookAccount();
		// Two sends with the same subject: both the second-last header and the second-last file
		// must still hold "first", so neither is overwritten by the later mail.
		account.send(message(strSubject, "text/plain", "first"));
		account.send(message(strSubject, "text/plain", "second"));
		ArrayList<IHeader> headers = account.getFolders().get(0).getHeaders(false);
		assertEquals("first", headers.get(headers.size() - 2).getMessage().getContent(false));
		ArrayList<File> files = new OutlookDropToFile().accept(null);
		assertEquals("first", new OutlookToSM(files.get(files.size() - 2)).getMessage().getContent(false));
	}

	@Test
	public void senderAndContactsComeFromOutlook() throws Exception {
		OutlookAccount account = new OutlookAccount();
		assertEquals("Jo Outlook", account.getFromAddress().getFullName());
		assertEquals(3, account.getAddresses().size());
		// "jo" matches "John Smith" as well as joanne, so the match ignores case; the order of
		// results is fixed.
		ArrayList<IAddress> al = account.getAddressLike(null, "jo");
		assertEquals(2, al.size());
		assertEquals("John Smith", al.get(0).getFullName());
		assertEquals("joanne.doe@example.com", al.get(1).getEMail());

		File empty = File.createTempFile("outlook", ".txt");
		// An empty data file leaves no account name, and the sender falls back to "Outlook User";
		// the property is cleared in finally so other tests read the default data again.
		System.setProperty("outlook.standin.data", empty.getPath());
		try {
			assertEquals("Outlook User", new OutlookAccount().getFromAddress().getFullName());
		} finally {
			System.clearProperty("outlook.standin.data");
		}
	}
}
