/*
 * Builds an SMessageItem for a given SMessage whose content is a File set with a null type and
 * named by setFile, for HtmlMessage to add.
 */
package valdetor.email.json.model;

import java.io.File;

import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SMessage;
import valdetor.email.mw.sm.SMessageItem;

public class Attachment {
	SMessageItem attachment;
	public Attachment(SMessage msg) {
		attachment = new SMessageItem(msg);
	}
	
	public void setFile(String fileName, File file) throws Exception {
		attachment.setFileName(fileName);
		attachment.setContent(null, file);
	}

	public IMessageItem getAttachment() {
		return attachment;
	}
}
