/*
 * Signs in to Office 365 over HTTPS and sends through Microsoft Graph; drafts land in
 * HttpsServer.graphSent and are checked for recipients, body and attachment bytes. One attachment
 * is a few bytes and the other 3,300,000 random bytes, so one message carries both a small and a
 * large upload. Token handling is tested by marking a token expired or never issued and checking
 * that send refreshes it or throws the server's description.
 */
package valdetor.email.mw.office365;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.HttpsServer;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.json.JObject;

/** Office 365 sign-in and sending through Microsoft Graph against the HTTPS stand-in. */
public class Office365Test {
	static File dir;
	/**
	 * The byte arrays are shared by all tests; big is filled once in start().
	 */
	static byte[] small = "small attachment".getBytes(), big = new byte[3300000];

	@BeforeClass public static void start() throws Exception {
		HttpsServer.start();
		dir = Files.createTempDirectory("o365").toFile();
		// A fixed seed makes the large attachment the same on every run.
		new Random(7).nextBytes(big);
	}

	/** A token JSON through the sign-in: the consent is the address opened as a browser would. */
	static String signIn() throws Exception {
		Authorization auth = new Authorization();
		new URL(auth.getAuthorizationURL()).openStream().readAllBytes();
		return auth.getTokenString();
	}

	static SMessage message(byte[]... files) throws Exception {
		SMessage msg = new SMessage();
		msg.addTo(new SAddress("bob@recipient.example"));
		msg.setSubject("Quarterly");
		msg.setContent("text/plain", "Hello Bob");
		for (int n = 0; n < files.length; n++) {
			// Files longer than 100 bytes are written as big.bin, others as small.bin, in the
			// shared directory, overwriting those of earlier tests.
			File f = new File(dir, (files[n].length > 100 ? "big" : "small") + ".bin");
			Files.write(f.toPath(), files[n]);
			msg.addItem().setContent(null, f);
		}
		return msg;
	}

	static HttpsServer.Draft last() {
		return HttpsServer.graphSent.get(HttpsServer.graphSent.size() - 1);
	}

	@Test public void sendWithRefreshAndUploadSession() throws Exception {
		JObject joToken = new JObject(signIn());
		// An expiry one second in the past forces send to refresh the token first.
		joToken.set("expires_on_local", "" + (System.currentTimeMillis() - 1000));
		Account account = new Account(joToken.getJSON());
		account.setAutoCC("cc@standin.example");
		account.setAutoBCC("bcc@standin.example");
		SMessage msg = message(small, big);
		assertTrue(account.send(msg));
		assertNotNull(msg.getDateSent());
		HttpsServer.Draft d = last();
		assertEquals("Quarterly", d.json.getString("subject"));
		assertTrue(d.json.getJSONArray("toRecipients").toString().contains("bob@recipient.example"));
		assertTrue(d.json.getJSONArray("ccRecipients").toString().contains("cc@standin.example"));
		assertTrue(d.json.getJSONArray("bccRecipients").toString().contains("bcc@standin.example"));
		assertArrayEquals(small, d.attachments.get("small.bin"));
		assertArrayEquals(big, d.attachments.get("big.bin"));
		JObject joNew = new JObject(account.getNewToken());
		assertNotEquals(joToken.getStringForKey("access_token"), joNew.getStringForKey("access_token"));
		// The refreshed token carries a new access token and an expiry in the future.
		assertTrue(Long.parseLong(joNew.getStringForKey("expires_on_local")) > System.currentTimeMillis());
	}

	@Test public void sendSmallMessage() throws Exception {
		// Calls the small-message path directly, bypassing Account.send.
		new MessageCreator(new Account(signIn())).sendSmallMessage(message(small));
		assertEquals("Hello Bob", last().json.getJSONObject("body").getString("content"));
		assertArrayEquals(small, last().attachments.get("small.bin"));
	}

	@Test public void signInWithAuthorizationO4() throws Exception {
		AuthorizationO4 auth = new AuthorizationO4();
		new URL(auth.getAuthorizationURL()).openStream().readAllBytes();
		// The access token comes back with its "Bearer " prefix.
		assertTrue(auth.getAccessToken().startsWith("Bearer "));
		// the token counts as valid for its hour, less ten seconds
		assertTrue(Long.parseLong(auth.getTokenJSON().getStringForKey("expires_on_local")) > System.currentTimeMillis() + 3000000L);
	}

	@Test public void contentNotTextIsRefused() throws Exception {
		// No attachments; the content is then replaced by a File of a non-text type, which send
		// refuses before using the empty token.
		SMessage msg = message();
		msg.setContent("application/octet-stream", new File(dir, "x"));
		try {
			new Account("{}").send(msg);
			fail();
		} catch (Exception ex) {
			assertEquals("Unable to convert content for microsoft graph!", ex.getMessage());
		}
	}

	@Test public void refusedRefreshThrowsItsDescription() throws Exception {
		try {
			// The expiry of 1 ms after the epoch forces a refresh, and the server's refusal of the
			// unknown refresh token becomes the exception text.
			new Account("{\"refresh_token\":\"never-issued\",\"expires_on_local\":\"1\"}").send(message());
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("the refresh token is unknown"));
		}
	}
}
