/*
 * Assembles an SMessage from the JSON models to send as HTML. Recipient lists are converted entry
 * by entry through Recipient, and the body is set with content type text/html. Each AttachmentJson
 * becomes an item whose content is the file at its uri. getMessage hands back the same SMessage
 * these calls fill.
 */
package valdetor.email.json.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SMessage;

public class HtmlMessage {
	SMessage message;
	private String contentType = "text/html";

	public HtmlMessage() throws Exception{
		message =  new SMessage();
	}
	
	public IMessage getMessage() {
		return message;
	}

	/**
	 * Builds a new list on each call and passes it to setTo; an empty input gives an empty list.
	 * setCCrecipients and setBCCrecipients do the same through setCC and setBCC.
	 */
	public void setRecipients(List<RecipientJson> recipientsJson)
			throws Exception {
		ArrayList<IAddress> recipients = new ArrayList<IAddress>();
		for (RecipientJson recipientJson : recipientsJson) {
			Recipient recipient = new Recipient(recipientJson);
			recipients.add(recipient.getRecipient());
		}
		message.setTo(recipients);
	}
	
	public void setCCrecipients(List<RecipientJson> ccRecipientJsonList)
			throws Exception {
		ArrayList<IAddress> ccRecipients = new ArrayList<IAddress>();
		for (RecipientJson ccRecipientJson : ccRecipientJsonList) {
			Recipient recipient = new Recipient(ccRecipientJson);
			ccRecipients.add(recipient.getRecipient());
		}
		message.setCC(ccRecipients);
	}
	
	public void setBCCrecipients(List<RecipientJson> bccRecipientsJsonList)
			throws Exception {
		ArrayList<IAddress> bccRecipients = new ArrayList<IAddress>();
		for (RecipientJson bccRecipientJson : bccRecipientsJsonList) {
			Recipient recipient = new Recipient(bccRecipientJson);
			bccRecipients.add(recipient.getRecipient());
		}
		message.setBCC(bccRecipients);
	}

	public void setSender(IAddress sender) throws Exception {
		message.setFrom(sender);
	}
	
	public void setSender(RecipientJson senderJson) throws Exception {
		IAddress sender = new Recipient(senderJson).getRecipient();
		message.setFrom(sender);
	}
	public void setMessageBody(String messageHtmlBody) throws Exception {
		message.setContent(contentType, messageHtmlBody);
	}
	
	public void setSubject( String subject ) throws Exception {
		message.setSubject(subject);
	}

	/**
	 * getUri must not be null, since new File(null) throws NullPointerException; the file name
	 * comes separately from the filename key.
	 */
	public void setAttachment(AttachmentJson attachmentJson) throws Exception {
		Attachment attachment = new Attachment(message);
		attachment.setFile(attachmentJson.getFileName(), new File(attachmentJson.getUri()));
		message.addItem(attachment.getAttachment());
	}
	/**
	 * Adds an existing item directly, without going through Attachment.
	 */
	public void setAttachment(IMessageItem attachment) {
		message.addItem(attachment);
	}
}
