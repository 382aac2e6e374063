/*
 * Maps an IMessage to a JObject and reads it back for sending. setJson copies the subject, the To,
 * CC and BCC lists (each address as a RecipientJson object), the attachments (as AttachmentJson
 * objects) and the message type. It copies the body only when the content is a String. The id,
 * transaction URI, print flavor and sendaslink keys are set separately by callers such as
 * EmailMessageJsonArray. The getters wrap the stored arrays back into RecipientJson and
 * AttachmentJson views.
 */
package valdetor.email.json.model;

import java.util.ArrayList;
import java.util.List;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.json.JArray;
import valdetor.json.JObject;

public class EmailMessageJson {

	/**
	 * Either newly created or the caller's object, which set calls then modify in place.
	 */
	private final JObject json;
	private final static String ID_KEY = "id";
	private final static String SUBJECT_KEY = "subject";
	private final static String RECIPIENTS_KEY = "recipients";
	private String BCC_RECIPIENTS_KEY = "bccRecipients";
	private String CC_RECIPIENTS_KEY = "ccRecipients";
	private String ATTACHMENTS_KEY = "attachments";
	private String BODY_KEY = "body";
	private String SENDASLINK = "sendaslink";
	private String TYPE_KEY = "type";
	private String TRANSACTION_URI_KEY = "transactionuri";
	private String PRINT_FLAVOR_KEY = "printFlavor";

	
	public EmailMessageJson() {
		json = new JObject();
	}

	public EmailMessageJson(JObject json) {
		this.json = json;
	}

	/**
	 * Returns a new JObject parsed from the serialized text rather than the internal one.
	 */
	public JObject getJson() throws Exception {
		return new JObject(json.getJSON());
	}

	/**
	 * bSendAsLink only marks each attachment dontsend; it does not write the sendaslink key, which
	 * only setSendAsLink does. Content that is not a String leaves body unset.
	 */
	public void setJson(IMessage message, boolean bSendAsLink) throws Exception {
		setSubject(message.getSubject());
		setRecipients(message.getToList());
		setCcRecipients(message.getCCList());
		setBccRecipients(message.getBCCList());
		setAttachments(message.getItems(), bSendAsLink);
		setMessageType(message.getMessageType());
		Object content = message.getContent(false);
		if (content instanceof String) {
			String text = (String) content;
			setBody(text);
		}
	}

	public int getID() {
		return json.getIntegerForKey(ID_KEY);
	}

	public void setId(int id) {
		json.set(ID_KEY, id);
	}

	public void setSubject(String subject) {
		json.set(SUBJECT_KEY, subject);
	}

	/**
	 * Replaces the recipients key with a new array built from the list; an empty list stores an
	 * empty array.
	 */
	public void setRecipients(ArrayList<IAddress> recipients) throws Exception {
		JArray recipientsJsonArray = new JArray();
		for (IAddress recipient : recipients) {
			RecipientJson recipientJson = new RecipientJson(recipient);
			recipientsJsonArray.add(recipientJson.getJson());
		}
		json.set(RECIPIENTS_KEY, recipientsJsonArray);
	}
	
	public void setMessageType(String strType){
		json.set(TYPE_KEY, strType);
	}

	public void setTransactionURI(String strTransactionURI){
		json.set(TRANSACTION_URI_KEY, strTransactionURI);
	}

	public void setPrintFlavor(String strPrintFlavor){
		json.set(PRINT_FLAVOR_KEY, strPrintFlavor);
	}
	
	/**
	 * Each entry becomes a RecipientJson wrapping that entry's JObject.
	 */
	public List<RecipientJson> getRecipients() {
		JArray recipientsJson = json.getArrayForKey(RECIPIENTS_KEY);
		return getRecipientJsonList(recipientsJson);
	}

	public List<RecipientJson> getCcRecipients() {
		JArray recipientsJson = json.getArrayForKey(CC_RECIPIENTS_KEY);
		return getRecipientJsonList(recipientsJson);
	}

	public List<RecipientJson> getBccRecipients() {
		JArray recipientsJson = json.getArrayForKey(BCC_RECIPIENTS_KEY);
		return getRecipientJsonList(recipientsJson);
	}

	/**
	 * Entries that getObject returns as null are skipped, so positions in the list may differ from
	 * array indexes.
	 */
	public List<AttachmentJson> getAttachments(){
		List<AttachmentJson> attachments = new ArrayList<AttachmentJson>();
		JArray attachmentsJson = json.getArrayForKey(ATTACHMENTS_KEY);
		for(int index = 0; index < attachmentsJson.getSize(); index++){
			JObject jobject = attachmentsJson.getObject(index);
			if(jobject != null){
				attachments.add(new AttachmentJson(jobject));
			}
		}
		return attachments;
	}
	
	public String getBody(){
		return json.getStringForKey(BODY_KEY);
	}

	public String getSuject() {
		return json.getStringForKey(SUBJECT_KEY);
	}
	
	public String getMessageType(){
		return json.getStringForKey(TYPE_KEY);
	}

	public String getTransactionURI(){
		return json.getStringForKey(TRANSACTION_URI_KEY);
	}
	
	public String getPrintFlavor(){
		return json.getStringForKey(PRINT_FLAVOR_KEY);
	}
	
	/**
	 * Same conversion as setRecipients, under ccRecipients; setBccRecipients does the same under
	 * bccRecipients.
	 */
	private void setCcRecipients(ArrayList<IAddress> ccRecipients) throws Exception {
		JArray recipientsJsonArray = new JArray();
		for (IAddress recipient : ccRecipients) {
			RecipientJson recipientJson = new RecipientJson(recipient);
			recipientsJsonArray.add(recipientJson.getJson());
		}
		json.set(CC_RECIPIENTS_KEY, recipientsJsonArray);
	}

	private void setBccRecipients(ArrayList<IAddress> bccRecipients) throws Exception {
		JArray recipientsJsonArray = new JArray();
		for (IAddress recipient : bccRecipients) {
			RecipientJson recipientJson = new RecipientJson(recipient);
			recipientsJsonArray.add(recipientJson.getJson());
		}
		json.set(BCC_RECIPIENTS_KEY, recipientsJsonArray);
	}

	/**
	 * Each attachment gets id index + 1, so three items get 1, 2 and 3 in list order, and dontsend
	 * carries bSendAsLink.
	 */
	private void setAttachments(ArrayList<IMessageItem> attachments, boolean bSendAsLink) throws Exception{
		JArray messageAttachmentsArray = new JArray();
		for(int index = 0; index < attachments.size(); index++){
			AttachmentJson messageAttachment = new AttachmentJson();
			messageAttachment.setDontSend(bSendAsLink);
			messageAttachment.setJson(attachments.get(index));
			messageAttachment.setID(index + 1);
			messageAttachmentsArray.add(messageAttachment.getJson());
		}
		json.set(ATTACHMENTS_KEY, messageAttachmentsArray);
	}

	private void setBody(String text) {
		json.set(BODY_KEY, text);
	}

	/**
	 * Shared by the three recipient getters; null entries from getObject are skipped.
	 */
	private List<RecipientJson> getRecipientJsonList(JArray jsonArray){
		List<RecipientJson> recipients = new ArrayList<RecipientJson>();
		for (int index = 0; index < jsonArray.getSize(); index++) {
			JObject jobject = jsonArray.getObject(index);
			if (jobject != null) {
				recipients.add(new RecipientJson(jobject));
			}
		}
		return recipients;
	}

	/**
	 * Stored on the message only; setJson never writes this key.
	 */
	public void setSendAsLink(boolean bSendAsLink){
		json.set(SENDASLINK, bSendAsLink);
	}
	
	public boolean isSendAsLink(){
		return json.getBooleanForKey(SENDASLINK);
	}
}
