/*
 * Runs the Gmail OAuth sign-in over HTTPS. The steps are: build the authorization URL, open it as
 * the user's consent, then fetch the token. The token JSON then builds an Account whose send is
 * checked in HttpsServer.gmailSent as a parsed MIME message. Consent is always opened before the
 * token is fetched.
 */
package valdetor.email.mw.gmail;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpsServer;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.json.JObject;

/** Gmail sign-in and sending against the HTTPS stand-in. */
public class GmailTest {
	@BeforeClass public static void start() throws Exception { HttpsServer.start(); }

	/** The user's consent: the sign-in address opened as a browser would, following its redirect. */
	static void consent(String strURL) throws Exception {
		// Reading the whole response makes the request and its redirect complete.
		new URL(strURL).openStream().readAllBytes();
	}

	@Test public void signInAndSend() throws Exception {
		Authorization auth = new Authorization();
		String strURL = auth.getAuthorizationURL();
		// The state parameter carries this Authorization's session ID, tying the consent to it.
		assertTrue(strURL.contains("client_id=standin-gmail-client") && strURL.contains("&state=" + auth.strSessionID));
		consent(strURL);
		JObject joToken = auth.getTokenJSON();
		assertNotNull(joToken.getStringForKey("refresh_token"));
		// getAccessToken returns the access token from the token JSON.
		assertEquals(joToken.getStringForKey("access_token"), auth.getAccessToken());

		SMessage msg = new SMessage();
		msg.addTo(new SAddress("bob@recipient.example"));
		msg.setSubject("Report");
		msg.setContent("text/plain", "Hello Bob");
		File f = new File(Files.createTempDirectory("gm").toFile(), "report.txt");
		Files.write(f.toPath(), "the report".getBytes());
		msg.addItem().setContent(null, f);
		Account account = new Account(joToken.getJSON());
		assertTrue(account.send(msg));
		assertNotNull(msg.getDateSent());
		MimeMessage m = HttpsServer.gmailSent.get(HttpsServer.gmailSent.size() - 1);
		assertEquals("bob@recipient.example", ((InternetAddress)m.getRecipients(Message.RecipientType.TO)[0]).getAddress());
		assertEquals("Report", m.getSubject());
		// Part 0 is the text body and part 1 the attachment.
		Multipart mp = (Multipart)m.getContent();
		assertEquals("Hello Bob", mp.getBodyPart(0).getContent());
		assertEquals("report.txt", mp.getBodyPart(1).getFileName());
		// the stored token was refreshed before the send
		JObject joNew = new JObject(account.getNewToken());
		assertEquals(joToken.getStringForKey("refresh_token"), joNew.getStringForKey("refresh_token"));
		assertNotEquals(joToken.getStringForKey("access_token"), joNew.getStringForKey("access_token"));
	}

	@Test public void signInWithFixedSettings() throws Exception {
		AuthorizationO4 auth = new AuthorizationO4();
		consent(auth.getAuthorizationURL());
		assertNotNull(auth.getAccessToken());
		assertNotNull(auth.getTokenJSON().getStringForKey("refresh_token"));
	}

	@Test public void tokenNeverIssuedFails() throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("bob@recipient.example"));
		msg.setSubject("Forged");
		msg.setContent("text/plain", "Hello");
		try {
			// The server never issued this access token and answers 401, so the send throws and no
			// sent date is set.
			new Account("{\"access_token\":\"forged\"}").send(msg);
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("401"));
		}
		assertNull(msg.getDateSent());
	}
}
