/*
 * Builds a JSON array of messages, each converted by EmailMessageJson and numbered from 1. The
 * setJson overloads convert a whole list at once, optionally adding a transaction URI and print
 * flavor to every message. The addMessage overloads append one message at a time with the same
 * options. getJson returns a fresh JArray rebuilt from the serialized text.
 */
package valdetor.email.json.model;

import java.util.List;

import valdetor.email.IMessage;
import valdetor.json.JArray;

public class EmailMessageJsonArray {

	private JArray jsonArray = new JArray();
	/**
	 * Counter used only by addMessage; setJson keeps its own.
	 */
	private int nMessageIndex = 0;

	public void setJson(List<IMessage> messages, boolean bSendAsLink) throws Exception {
		// Numbering restarts at 1 on each call and does not move nMessageIndex, while entries
		// still append to jsonArray. So after setJson with two messages, a following addMessage
		// gets id 1.
		int index = 0;
		for (IMessage message : messages) {
			EmailMessageJson messageJson = new EmailMessageJson();
			messageJson.setId(index + 1);
			messageJson.setJson(message, bSendAsLink);
			jsonArray.add(messageJson.getJson());
			index++;
		}
	}

	public void setJson(List<IMessage> messages, String strTransactionURI, boolean bSendAsLink)
			throws Exception {
		int index = 0;
		for (IMessage message : messages) {
			EmailMessageJson messageJson = new EmailMessageJson();
			messageJson.setId(index + 1);
			messageJson.setJson(message, bSendAsLink);
			// The same URI is written to every message in the list.
			messageJson.setTransactionURI(strTransactionURI);
			jsonArray.add(messageJson.getJson());
			index++;
		}
	}
	
	public void setJson(List<IMessage> messages, String strTransactionURI, String strPrintFlavor, boolean bSendAsLink)
			throws Exception {
		int index = 0;
		for (IMessage message : messages) {
			EmailMessageJson messageJson = new EmailMessageJson();
			messageJson.setId(index + 1);
			messageJson.setJson(message, bSendAsLink);
			messageJson.setTransactionURI(strTransactionURI);
			messageJson.setPrintFlavor(strPrintFlavor);
			jsonArray.add(messageJson.getJson());
			index++;
		}
	}
	
	public void addMessage(IMessage message, boolean bSendAsLink) throws Exception {
			EmailMessageJson messageJson = new EmailMessageJson();
			// Ids follow the number of earlier addMessage calls: the third call gets id 3.
			messageJson.setId(nMessageIndex + 1);
			messageJson.setJson(message, bSendAsLink);
			jsonArray.add(messageJson.getJson());
			nMessageIndex++;
	}
	public void addMessage(IMessage message, String strTransactionURI, boolean bSendAsLink) throws Exception {
			EmailMessageJson messageJson = new EmailMessageJson();
			messageJson.setId(nMessageIndex + 1);
			messageJson.setJson(message, bSendAsLink);
			messageJson.setTransactionURI(strTransactionURI);
			jsonArray.add(messageJson.getJson());
			nMessageIndex++;
	}
	
	public void addMessage(IMessage message, String strTransactionURI, String strPrintFlavor, boolean bSendAsLink) throws Exception {
			EmailMessageJson messageJson = new EmailMessageJson();
			messageJson.setId(nMessageIndex + 1);
			messageJson.setJson(message, bSendAsLink);
			messageJson.setTransactionURI(strTransactionURI);
			messageJson.setPrintFlavor(strPrintFlavor);
			jsonArray.add(messageJson.getJson());
			nMessageIndex++;
	}
	
	public JArray getJson() throws Exception {
		return new JArray(jsonArray.getJSON());
	}
}
