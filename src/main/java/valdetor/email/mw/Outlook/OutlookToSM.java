/*
 * Reads an Outlook .msg file with Apache POI and copies its subject, body, sender, recipients and
 * attachments into an SMessage. The constructor parses the whole file and closes the stream, and
 * getMessage then builds the message from the parsed data. Sender, recipient and attachment parts
 * that fail are logged or skipped, so a message is still returned when only some parts can be
 * read.
 */
package valdetor.email.mw.Outlook;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import valdetor.email.IMessage;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.email.mw.sm.SMessageItem;
import valdetor.util.Debug;
import valdetor.util.Internet;
import valdetor.util.NString;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.poi.hsmf.exceptions.ChunkNotFoundException;

public class OutlookToSM {
	MAPIMessage mmsg;
	
	
	public OutlookToSM(File file) throws Exception {
		try (InputStream is=new FileInputStream(file)) {
		    mmsg = new MAPIMessage(is);
		}
	}
	
	public IMessage getMessage() throws Exception {
		SMessage sm=new SMessage();
		sm.setSubject(mmsg.getSubject());
		String strText=mmsg.getTextBody();
		sm.setContent("text/plain", strText);
		// When the plain body is blank, the HTML body with its tags removed is used instead; if
		// that also fails, the error is ignored and the blank text stays.
		if (NString.isBlank(strText)) {
			try {
				sm.setContent("text/plain", Internet.killTags(mmsg.getHtmlBody()));
			} catch (Exception ex) {
				
			}
		}
		SAddress	sa=new SAddress();
		sa.setBothNames(mmsg.getDisplayFrom());
		try {
			for (String strHeader:mmsg.getHeaders()) {
				// The first header that starts with "From" and holds angle brackets gives the
				// address, which is the text between the first '<' and the first '>'. The loop
				// stops there even when that text is blank.
				if (NString.startsWith(strHeader, "From") && NString.contains(strHeader, "<") && NString.contains(strHeader, ">")) {
					String strEmailAddress=strHeader.substring(strHeader.indexOf("<")+1, strHeader.indexOf(">"));
					if (!NString.isBlank(strEmailAddress)) {
						sa.setEMailAddress(strEmailAddress);
					}
					break;
				}
			}			
		} catch (Exception ex) {
			Debug.getInstance().log(ex);	
		}
		sm.setFrom(sa);
		try {
			// Each recipient address becomes a To entry; a missing recipient chunk leaves the
			// message with no To addresses.
			for (String strEmail:mmsg.getRecipientEmailAddressList()) {
				SAddress sa1=new SAddress();
				sa1.setEMailAddress(strEmail);
				sm.addTo(sa1);
			}
		} catch (ChunkNotFoundException e) {
		
		}
		  
		try {
			AttachmentChunks[] chunks=mmsg.getAttachmentFiles();
			if (chunks != null) {
				for (AttachmentChunks chunk : chunks) {
					StringChunk scFileName  = chunk.getAttachFileName();
					// An attachment is added only when it has both a file name and a MIME tag, and
					// its file name is also used as its subject.
					if (scFileName != null) {
						String strFileName= scFileName.getValue();
						StringChunk scMime= chunk.getAttachMimeTag();
						if (scMime != null) {
							String strMime = scMime.getValue();
							byte[] bytes = chunk.getEmbeddedAttachmentObject();  
							SMessageItem item= (SMessageItem)sm.addItem();
							item.setContent(strMime, bytes);
							item.setFileName(strFileName);
							item.setSubject(strFileName);
						}
					}
				}
			}
		} catch (Exception ex) {
			Debug.getInstance().log(ex);
		}
		// Both dates are set to the current time, not read from the file.
		sm.setDateReceived(new Date());
		sm.setDateSent(new Date());
		
		return sm;
	}
	
	
	/**
	 * Parses AA.msg from the working directory and logs any error.
	 */
	public static void main(String[] args) {
		try {
			File file = new File("AA.msg");
			new OutlookToSM(file).getMessage();
		} catch (Exception ex) {
			Debug.getInstance().log(ex);
		}

	}
}
