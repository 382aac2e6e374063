/*
 * Sends an IMessage through Microsoft Graph by one of two routes. sendMessage creates a draft,
 * adds each attachment to it and then sends the draft. sendSmallMessage instead posts a single
 * sendMail request with attachments inlined as base64. Draft, attachment and send requests go
 * through send, which adds the JSON content type and the header from Authorization and records
 * that object's JSON token for getJSONToken. Message content and attachment content must be a
 * String and a File respectively; anything else throws.
 */
package valdetor.email.mw.office365;

import java.io.File;
import java.util.Base64;
import java.util.List;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.io.RWFile;
import valdetor.json.JArray;
import valdetor.json.JObject;
import valdetor.net.HTTPSession;
import valdetor.util.Debug;
import valdetor.util.NString;

public class MessageCreator
	{
	final static String strURL = "https://graph.microsoft.com/v1.0/me/sendMail";
	/**
	 * {ID} is replaced with a draft message ID before use.
	 */
	final static String strSendMailURL = "https://graph.microsoft.com/v1.0/me/messages/{ID}/send";
	final static String strCreateMessageURL = "https://graph.microsoft.com/v1.0/me/messages";
	final static String strAddAttachmentURL = "https://graph.microsoft.com/v1.0/me/messages/{ID}/attachments";

	Account account;
	Authorization authorization;

	/**
	 * Holds the token JSON read during the latest send call; it stays empty until the first one.
	 */
	String strJSONToken = "";

	public MessageCreator(Account account) throws Exception
		{
		this.account = account;
		this.authorization = new Authorization(account.strToken);
		}

	public void sendMessage(IMessage msg) throws Exception
		{
		// The draft must exist first to supply the ID. An attachment failure propagates, and the
		// draft is then never sent.
		String strMessageID = this.createMessage(msg);
		if (msg.getItems() != null)
			for (IMessageItem mi : msg.getItems())
				addAttachment(strMessageID, mi);
		// The send action takes an empty JSON body.
		this.send(NString.replace(strSendMailURL, "{ID}", strMessageID), new JObject());
		}

	public void sendSmallMessage(IMessage msg) throws Exception
		{
		JObject jo = new JObject();
		JObject joMessage = new JObject();
		jo.set("message", joMessage);
		addAddresses(joMessage, "toRecipients", msg.getToList());
		addAddresses(joMessage, "ccRecipients", msg.getCCList());
		addAddresses(joMessage, "bccRecipients", msg.getBCCList());
		// Normal priority leaves importance unset.
		if (msg.getPriority() == IMessage.PRIORITY_HIGH)
			joMessage.set("importance", "High");
		if (msg.getPriority() == IMessage.PRIORITY_LOW)
			joMessage.set("importance", "Low");
		joMessage.set("subject", msg.getSubject());
		JObject joBody = new JObject();
		joMessage.set("body", joBody);
		// Default to Text
		joBody.set("contentType", "Text");
		Object oContent = msg.getContent(true);

		if (oContent instanceof String)
			{
			String strContent = (String)oContent;
			// Case-insensitive check: "<!DOCTYPE html><html>" becomes HTML, while a bare fragment
			// such as "<p>hi</p>" stays Text.
			if (strContent.toUpperCase().contains("<HTML"))
				joBody.set("contentType", "HTML");
			joBody.set("content", strContent);
			if (msg.getItems() != null)
				{
				// Set whenever getItems is non-null, so an empty item list yields an empty array.
				JArray jaAttachments = new JArray();
				joMessage.set("attachments", jaAttachments);
				for (IMessageItem mi : msg.getItems())
					{
					JObject joAttachment = new JObject();
					jaAttachments.add(joAttachment);
					joAttachment.set("@odata.type", "#microsoft.graph.fileAttachment");
					joAttachment.set("contentType", mi.getContentType());
					if (mi.getContentId() != null)
						joAttachment.set("id", mi.getContentId());
					joAttachment.set("name", getFileName(mi));
					Object oAttachment = mi.getContent(true);
					if (oAttachment instanceof File)
						{
						File file = (File)oAttachment;
						byte[] bytes = RWFile.readBytes(file);
						joAttachment.set("size", bytes.length);
						String strEncodedBytes = Base64.getEncoder().encodeToString(bytes);
						joAttachment.set("contentBytes", strEncodedBytes);
						}
					else
						{
						// Thrown before any request is made, so nothing is sent.
						throw new Exception("Unable to convert attachment for microsoft graph!");
						}
					}
				}
			// Posts directly rather than through send, so strJSONToken is not updated and the
			// response is ignored.
			HTTPSession hts = new HTTPSession(strURL);
			hts.addHeader("Content-Type", "application/json");
			hts.addHeader("Authorization", authorization.getAccessToken());
			try
				{
				hts.post(jo.getJSON());
				}
			catch (Exception ex)
				{
				Debug.getInstance().log("ERROR SENDING EMAIL: " + ex);
				throw ex;
				}
			}
		else
			{
			throw new Exception("Unable to convert content for microsoft graph!");
			}
		}

	String createMessage(IMessage msg) throws Exception
		{
		JObject joMessage = new JObject();
		addAddresses(joMessage, "toRecipients", msg.getToList());
		addAddresses(joMessage, "ccRecipients", msg.getCCList());
		addAddresses(joMessage, "bccRecipients", msg.getBCCList());
		if (msg.getPriority() == IMessage.PRIORITY_HIGH)
			joMessage.set("importance", "High");
		if (msg.getPriority() == IMessage.PRIORITY_LOW)
			joMessage.set("importance", "Low");
		joMessage.set("subject", msg.getSubject());
		JObject joBody = new JObject();
		joMessage.set("body", joBody);
		// Default to Text
		joBody.set("contentType", "Text");
		Object oContent = msg.getContent(true);
		if (oContent instanceof String)
			{
			String strContent = (String)oContent;
			if (strContent.toUpperCase().contains("<HTML"))
				joBody.set("contentType", "HTML");
			joBody.set("content", strContent);
			// The response's id names the new draft; a blank response makes send return null,
			// which is caught below.
			JObject joResponse = this.send(strCreateMessageURL, joMessage);
			if ((joResponse == null) || (joResponse.getStringForKey("id") == null))
				{
				Debug.getInstance().log("MSG: " + joResponse);
				throw new Exception("No ID from create message.");
				}
			return joResponse.getStringForKey("id");
			}
		else
			{
			throw new Exception("Unable to convert content for microsoft graph!");
			}
		}

	String addAttachment(String messageID, IMessageItem mi) throws Exception
		{
		JObject joAttachment = new JObject();
		byte[] attachmentBytes = null;
		byte[] attachmentBytesEncoded = null;
		Object oAttachment = mi.getContent(true);
		if (oAttachment instanceof File)
			{
			File file = (File)oAttachment;
			attachmentBytes = RWFile.readBytes(file);
			// The encoded array is used only to decide the size threshold and report size.
			attachmentBytesEncoded = Base64.getEncoder().encode(attachmentBytes);

			// Size of the encoded attachment in megabytes
			long fileSizeInBytes = attachmentBytesEncoded.length;
			long fileSizeInKB = fileSizeInBytes / 1024;
			// Integer division: 3,145,728 encoded bytes gives 3072 KB and 3 MB, which takes the
			// upload session route, while 3,145,727 gives 3071 KB and 2 MB and stays inline.
			// Because base64 grows data by about a third, this cutoff falls near 2.25 MB of raw
			// bytes.
			long fileSizeInMB = fileSizeInKB / 1024;

			if (fileSizeInMB >= 3)
				{
				JObject uploadSessionReq = new JObject();

				JObject attachmentItem = new JObject();
				attachmentItem.set("attachmentType", "file");
				attachmentItem.set("name", getFileName(mi));
				// The session request reports the raw byte count, not the encoded one.
				attachmentItem.set("size", attachmentBytes.length);
				uploadSessionReq.set("AttachmentItem", attachmentItem);

				String uploadSessionUrl = "https://graph.microsoft.com/v1.0/me/messages/" + messageID + "/attachments/createUploadSession";
				JObject uploadSessionResponse = this.send(uploadSessionUrl, uploadSessionReq);

				AttachmentUploadSession session = new AttachmentUploadSession(uploadSessionResponse);
				session.upload(attachmentBytes);
				// An upload session yields no attachment ID, so callers get null for large files.
				return null;

				}
			else
				{
				joAttachment.set("@odata.type", "#microsoft.graph.fileAttachment");
				joAttachment.set("contentType", mi.getContentType());
				if (mi.getContentId() != null)
					joAttachment.set("id", mi.getContentId());
				joAttachment.set("name", getFileName(mi));
				joAttachment.set("size", attachmentBytesEncoded.length);

				// Re-encodes the raw bytes as a String for the JSON body.
				String attachmentBytesEncodedString = Base64.getEncoder().encodeToString(attachmentBytes);
				joAttachment.set("contentBytes", attachmentBytesEncodedString);

				JObject joResponse = this.send(NString.replace(strAddAttachmentURL, "{ID}", messageID), joAttachment);
				if ((joResponse == null) || (joResponse.getStringForKey("id") == null))
					{
					Debug.getInstance().log("MSG: " + joResponse);
					throw new Exception("No ID from create message.");
					}
				return joResponse.getStringForKey("id");

				}
			}
		else
			{
			throw new Exception("Unable to convert attachment for microsoft graph!");
			}

		}

	private String getFileName(IMessageItem mi) throws Exception
		{
		if (mi.getFileName() != null)
			return mi.getFileName();
		// A content type under five characters is used as the extension, so "pdf" gives
		// "File.pdf", while "text/plain" falls through to "file".
		if ((mi.getContentType() != null) && (mi.getContentType().length() < 5))
			return "File." + mi.getContentType();
		return "file";
		}

	void addAddresses(JObject joMessage, String strType, List<IAddress> al)
		{
		// Leaves the key absent for null or empty lists. If every address turns out blank, an
		// empty array is still set.
		if (al == null || al.isEmpty())
			return;
		JArray ja = new JArray();
		joMessage.set(strType, ja);
		for (IAddress addr : al)
			if (addr.getEMail() != null)
				for (String strEmail : NString.tokenize(addr.getEMail(), ",;"))
					{
					strEmail = strEmail.trim();
					if (NString.blank(strEmail))
						continue;
					JObject joRecipient = new JObject();
					ja.add(joRecipient);
					JObject joEmail = new JObject();
					joRecipient.set("emailAddress", joEmail);
					joEmail.set("address", strEmail);
					}
		}

	JObject send(String strURL, JObject jo) throws Exception
		{
		JObject joR = null;
		HTTPSession hts = new HTTPSession(strURL);
		hts.addHeader("Content-Type", "application/json");
		hts.addHeader("Authorization", authorization.getAccessToken());
		// Read after getAccessToken, so it reflects the authorization state following that call.
		this.strJSONToken = authorization.getJSONToken();
		try
			{
			String strJSON = jo.getJSON();
			Debug.getInstance().log("Office 365 payload size: " + strJSON.length());
			String strResponse = hts.post(strJSON);
			// A blank response body returns null rather than failing to parse.
			if (!NString.blank(strResponse))
				joR = new JObject(strResponse);
			return joR;
			}
		catch (Exception ex)
			{
			Debug.getInstance().log("ERROR SENDING EMAIL: " + ex);
			// Logged and rethrown, so callers still see the failure.
			throw ex;
			}
		}

	public String getJSONToken()
		{
		return this.strJSONToken;
		}

	}
