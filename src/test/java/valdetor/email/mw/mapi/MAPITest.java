/*
 * Sends through MAPI, which runs an external program with the message as XML. The test parses that
 * XML from the log file the program writes and checks each field by path. A failing program must
 * become an exception and leave no sent date.
 */
package valdetor.email.mw.mapi;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.io.RWFile;
import valdetor.xml.doc.DocReader;
import valdetor.xml.doc.IXMLNode;

public class MAPITest {
	SMessage message(File att) throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("Ann <a@x>"));
		msg.addCC(new SAddress("c@z"));
		msg.addBCC(new SAddress("d@w"));
		msg.setSubject("Monthly report");
		msg.setContent("text/plain", "line1\nline2");
		msg.setPriority(1);
		msg.setReadReceipt(new SAddress("r@v"));
		msg.addItem().setContent("application/pdf", att);
		return msg;
	}

	@Test
	public void sendRunsOasisMapiWithTheMessageXML() throws Exception {
		File log = new File("/tmp/oasismapi.log");
		// The old log is deleted first so the parse can only read this run's output.
		log.delete();
		File att = File.createTempFile("report", ".pdf");
		SMessage msg = message(att);
		assertTrue(new MAPI().send(msg));
		IXMLNode n = DocReader.getInstance().parse(RWFile.readString(log), false);
		assertEquals("a@x", n.getNodeValueAtPath("to.Address.EMail"));
		assertEquals("c@z", n.getNodeValueAtPath("cc.Address.EMail"));
		assertEquals("d@w", n.getNodeValueAtPath("bcc.Address.EMail"));
		assertEquals("Monthly report", n.getNodeValueAtPath("Subject"));
		assertEquals("line1\nline2", n.getNodeValueAtPath("Message"));
		// Priority 1 is written as "High".
		assertEquals("High", n.getNodeValueAtPath("Priority"));
		assertEquals("r@v", n.getNodeValueAtPath("ReadReceipt"));
		// The attachment is passed by its absolute path.
		assertEquals(att.getAbsolutePath(), n.getNodeValueAtPath("Attachments.AttachmentFile"));
		assertNotNull(msg.getDateSent());
	}

	@Test
	public void failingRunIsAnErrorAndLeavesNoSentDate() throws Exception {
		SMessage msg = message(File.createTempFile("report", ".pdf"));
		MAPI mapi = new MAPI();
		// The false command exits non-zero, which send must report as an error.
		mapi.strEXE = "false";
		try {
			mapi.send(msg);
			fail();
		} catch (Exception ex) {
			assertEquals("Error sending MAPI message - see log files.", ex.getMessage());
		}
		assertNull(msg.getDateSent());
	}
}
