/*
 * Sends mail through the Gmail API for one user whose saved OAuth token JSON is passed in. send
 * first refreshes that token by building an Authorization. It then converts the message to a
 * JavaMail message, turns it into RFC 822 text through a temporary file and posts it to Gmail's
 * send endpoint with a bearer token. A send counts as successful only when the response lists the
 * SENT label. In that case the message's sent date is set and the refreshed token JSON is kept for
 * getNewToken.
 */
package valdetor.email.mw.gmail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.mw.JavaMail.EMLWriter;
import valdetor.email.mw.sm.SAddress;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.json.JArray;
import valdetor.json.JObject;
import valdetor.net.HTTPSession;
import valdetor.util.NString;

public class Account implements IMessageSender {
	
	/**
	 * Saved token JSON; each send refreshes from it without changing this field.
	 */
	String strToken = null;
	private String strAutoCC;
	private String strAutoBCC;
	/**
	 * Null until a send succeeds; callers read it with getNewToken to store the refreshed token.
	 */
	private String strNewToken;

	public Account(String strToken) {
		this.strToken = strToken;
	}

	@Override
	public String getDescription() {
		return "Google Mail";
	}

	@Override
	public IAddress getFromAddress() {
		// Fixed sender address, not taken from the token or the message.
		return new SAddress("support@sender.example");
	}

	public void setAutoBCC(String strAutoBCC) {
		this.strAutoBCC = strAutoBCC;
	}
	
	public String getAutoBCC() {
		return strAutoBCC;
	}
	
	public void setAutoCC(String strAutoCC) {
		this.strAutoCC = strAutoCC;
	}
	
	public String getAutoCC() {
		return strAutoCC;
	}
	
	@Override
	public boolean send(IMessage msg) throws Exception {
		boolean bSent = false;
		// Building this refreshes the access token at once if the saved JSON holds a refresh
		// token.
		Authorization authorization = new Authorization(strToken);
		Properties props = new Properties();
		// getDefaultInstance returns the shared default session, so props only take effect on the
		// first call in the process.
		Session session = Session.getDefaultInstance(props);
		Message msgNew = EMLWriter.getInstance().conv(session, msg);
		// The temp file only bridges writeTo's stream output to a string; it is deleted right
		// after reading.
		File file = TempFile.createTempFile("gmail.eml");
		try (FileOutputStream fos = new FileOutputStream(file)) {
			msgNew.writeTo(fos);
		}
		String strMessage = RWFile.readString(file);
		file.delete();
		HTTPSession hts = new HTTPSession("https://gmail.googleapis.com/upload/gmail/v1/users/me/messages/send?uploadType=multipart");
		hts.addHeader("Content-Type", "message/rfc822");
		hts.addHeader("Authorization", "Bearer " + authorization.getAccessToken());
		String strResponse = hts.post(strMessage);
		JObject joResponse = new JObject(strResponse);
		// The message counts as sent only if Gmail labelled it SENT
		JArray jaLabelIds = joResponse.getArrayForKey("labelIds");
		if (jaLabelIds != null) {
			for (int n = 0; n < jaLabelIds.getSize(); n++) {
				if (NString.equals(jaLabelIds.getString(n), "SENT"))
					bSent = true;
			}
		}
		if (bSent) {
			msg.setDateSent(new Date());
			strNewToken = authorization.getTokenString();
		}
		return bSent;
	}

	public String getNewToken() {
		return strNewToken;
	}

}
