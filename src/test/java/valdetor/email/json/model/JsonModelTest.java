/*
 * Builds a message with one recipient of each kind and a file attachment, then puts it into an
 * EmailMessageJsonArray. The JSON text is parsed back into a JArray and then into an
 * EmailMessageJson, and the fields are fed into an HtmlMessage. The test checks that subject,
 * body, addresses and attachment survive the trip into an IMessage.
 */
package valdetor.email.json.model;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.json.JArray;

/** A message turned into JSON and rebuilt from it. */
public class JsonModelTest {
	@Test
	public void messageGoesToJsonAndBack() throws Exception {
		SMessage msg = new SMessage();
		msg.setSubject("Invoice 42");
		msg.setContent("text/html", "<p>Dear Bob</p>");
		msg.addTo(new SAddress("Bob Roe <bob@example.com>"));
		SAddress cc = new SAddress("cc@example.com");
		cc.setCompanyName("Acme");
		msg.addCC(cc);
		msg.addBCC(new SAddress("bcc@example.com"));
		File f = new File(Files.createTempDirectory("json").toFile(), "invoice.pdf");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		msg.addItem().setContent(null, f);

		EmailMessageJsonArray array = new EmailMessageJsonArray();
		// An empty message goes in first so that the message under test sits at index 1. Its
		// expected ID of 2 shows that IDs count from 1 by position, and the lone attachment's ID
		// of 1 shows attachments are numbered the same way.
		array.addMessage(new SMessage(), false);
		// This call passes a transaction URI and a true flag, and the one attachment comes back
		// with isDontSend true.
		array.addMessage(msg, "https://host.example/tx/7", true);
		JArray json = new JArray(array.getJson().getJSON());
		assertEquals(2, json.getSize());

		EmailMessageJson mj = new EmailMessageJson(json.getObject(1));
		assertEquals(2, mj.getID());
		assertEquals("https://host.example/tx/7", mj.getTransactionURI());
		List<AttachmentJson> attachments = mj.getAttachments();
		assertEquals(1, attachments.size());
		assertEquals(1, attachments.get(0).getID());
		assertTrue(attachments.get(0).isDontSend());

		HtmlMessage html = new HtmlMessage();
		html.setSubject(mj.getSuject());
		html.setMessageBody(mj.getBody());
		html.setRecipients(mj.getRecipients());
		html.setCCrecipients(mj.getCcRecipients());
		html.setBCCrecipients(mj.getBccRecipients());
		for (AttachmentJson a : attachments) html.setAttachment(a);

		IMessage back = html.getMessage();
		assertEquals("Invoice 42", back.getSubject());
		assertEquals("text/html", back.getContentType());
		assertEquals("<p>Dear Bob</p>", back.getContent(false));
		assertEquals("bob@example.com", back.getToList().get(0).getEMail());
		// The display name from "Bob Roe <...>" comes back as the first name, which may carry
		// spaces and is therefore trimmed.
		assertEquals("Bob Roe", back.getToList().get(0).getFirstName().trim());
		assertEquals("cc@example.com", back.getCCList().get(0).getEMail());
		assertEquals("Acme", back.getCCList().get(0).getCompanyName());
		assertEquals("bcc@example.com", back.getBCCList().get(0).getEMail());
		IMessageItem item = back.getItems().get(0);
		assertEquals("invoice.pdf", item.getFileName());
		// The attachment's content type is the bare file extension rather than a MIME type.
		assertEquals("pdf", item.getContentType());
		// The content is the attached File itself, compared by absolute path, not its bytes.
		assertEquals(f.getAbsoluteFile(), item.getContent(false));
	}
}
