/*
 * Keeps an attachment's fields (file name, file path uri, id, messageID, dontsend) in a JObject,
 * either new or wrapping one read from message JSON. setJson fills it from an IMessageItem.
 * getJson hands out a fresh JObject rebuilt from the serialized text rather than the internal one.
 */
package valdetor.email.json.model;

import java.io.File;

import valdetor.email.IMessageItem;
import valdetor.json.JObject;
import valdetor.util.NString;

public class AttachmentJson {
	private final static String FILE_NAME_KEY = "filename";
	private final static String URI_KEY = "uri";
	private final static String ID_KEY = "id";
	private final static String MESSAGE_ID_KEY = "messageID";
	private final JObject json;
	private final static String DONTSEND = "dontsend";
	public AttachmentJson() {
		json = new JObject();
	}
	
	public AttachmentJson(JObject json) {
		this.json = json;
	}
	
	/**
	 * The uri is set only when getContent(false) yields a File; if the name was blank beforehand,
	 * it is read again after that call.
	 */
	public void setJson(IMessageItem attachment) throws Exception {
		String strFileName = attachment.getFileName();
		if (!NString.blank(strFileName))
			setFileName(strFileName);
		Object tempFile = attachment.getContent(false);
		if (tempFile instanceof File) {
			File file = (File) tempFile;
			setUri(file .getAbsolutePath());
			if (NString.blank(strFileName))
				setFileName(attachment.getFileName());
		}
	}
	
	public int getID(){
		return json.getIntegerForKey(ID_KEY);
	}
	
	public void setID(int id) {
		json.set(ID_KEY, id);
	}
	
	public int getMessageID() {
		return json.getIntegerForKey(MESSAGE_ID_KEY);
	}
	
	public void setMessageID(int messageID) {
		json.set(MESSAGE_ID_KEY, messageID);
	}

	public void setFileName(String fileName) {
		json.set(FILE_NAME_KEY, fileName);
	}

	public String getFileName() {
		return json.getStringForKey(FILE_NAME_KEY);
	}
	
	public String getUri() {
		return json.getStringForKey(URI_KEY);
	}

	public void setUri(String uri) {
		json.set(URI_KEY, uri);
	}

	public JObject getJson() throws Exception {
		return new JObject(json.getJSON());
	}

	/**
	 * EmailMessageJson sets this from its send-as-link flag before calling setJson.
	 */
	public void setDontSend(boolean bDontSend) {
		json.set(DONTSEND, bDontSend);
	}
	
	public boolean isDontSend() {
		return json.getBooleanForKey(DONTSEND);
	}
}
