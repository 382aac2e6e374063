/*
 * Holds one nested part of a message, such as an attachment, with its own content, type, subject,
 * file name and child items. Each item keeps the owning SMessage and asks it whether editing is
 * allowed.
 */
package valdetor.email.mw.sm;

import java.io.File;
import java.util.ArrayList;

import valdetor.email.IMessageItem;
import valdetor.email.Util;
import valdetor.util.NString;

public class SMessageItem implements IMessageItem {
	SMessage msg;
	String strSubject;
	String strContentType;
	Object oContent;
	String strFileName;
	String strContentId;
	ArrayList<IMessageItem> alItems = new ArrayList<IMessageItem>();

	public SMessageItem(SMessage msg) {
		this.msg = msg;
	}
	
	public void setSubject(String subject) throws Exception {
		strSubject = subject;
	}

	public String getSubject() throws Exception {
		return strSubject;
	}

	public void setContentId(String contentId) throws Exception {
		this.strContentId = contentId;
	}
	
	public String getContentId() throws Exception {
		return this.strContentId;
	}

	
	public String getContentType() throws Exception {
		// An item with neither type nor content reports text/plain, and the field keeps that value
		// afterwards.
		if (NString.blank(strContentType) && oContent == null) {
			strContentType = "text/plain";// Default type for an empty item
		}
		return strContentType;
	}

	public Object getContent(boolean bForSend) throws Exception {
		return oContent;
	}

	public String getFileName() throws Exception {
		return strFileName;
	}

	public void setFileName(String fileName) {
		this.strFileName = fileName;
	}

	public boolean isAlternate() throws Exception {
		return false;
	}
	
	public boolean isEditable() {
		return msg.isEditable();
	}

	/**
	 * Add a new embedded item.
	 * 
	 * @return
	 * @throws Exception
	 */
	public IMessageItem addItem() throws Exception {
		// The child gets the owning message, not this item, so every level shares the same
		// editable state.
		SMessageItem i = new SMessageItem(msg);
		alItems.add(i);
		return i;
	}

	public void removeItem(IMessageItem item) throws Exception {
		alItems.remove(item);
	}

	public ArrayList<IMessageItem> getItems() throws Exception {
		return alItems;
	}

	/**
	 * For File content, subject and file name are filled only when blank, so a name set earlier
	 * wins; a blank type is guessed from the file. Example: setContent(null, new
	 * File("report.pdf")) on a fresh item gives subject and file name "report.pdf".
	 */
	public void setContent(String contentType, Object content) throws Exception {
		strContentType = contentType;
		oContent = content;
		if (oContent instanceof File) {
			File f = (File) content;
			if (NString.blank(strSubject)) {
				strSubject = f.getName();
			}
			if (NString.blank(contentType)) {
				strContentType = Util.guessContentType(f);
			} else {
				strContentType = contentType;
			}
			if (NString.blank(strFileName)) {
				strFileName = f.getName();
			}
		}
	}

}
