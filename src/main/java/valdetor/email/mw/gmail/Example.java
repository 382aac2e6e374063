/*
 * Shows the Gmail OAuth flow and a send from the command line. main hands the consent URL to
 * OpenFile and waits fifteen seconds for the user to approve. It then fetches the code from the
 * callback service, exchanges it for an access token and posts a hand-built MIME message to Gmail.
 * Nothing is cached: each getAccessToken call fetches and exchanges a code again. The token is
 * passed explicitly to send and getUserID.
 */
package valdetor.email.mw.gmail;

import valdetor.json.JObject;
import valdetor.net.HTTPSession;
import valdetor.swing.OpenFile;
import valdetor.util.Debug;
import valdetor.util.Internet;
import valdetor.util.Random;

public class Example {

	final static String strClientID = "YOUR_CLIENT_ID";
	final static String strClientSecret = "YOUR_CLIENT_SECRET";
	final static String strScope = "https://www.googleapis.com/auth/gmail.send";
	final static String strServiceURL = "https://callback.example/CallbackEndPoint/CallbackEndPoint";
	final static String strRedirectURL = "https://callback.example/CallbackEndPoint/CallbackEndPoint";
	final static String strGoogleAccountsURL = "https://accounts.google.com";
	JObject joToken;
	String strClientToken;
	String strSessionID;

	public Example() {
		strClientToken = Random.getRandomStringOfLength(10);
	}
	
	public Example(String strToken, String strSecret) {
		strClientToken = strToken;
	}

	public Example(String strJSON, String strToken, String strSecret) throws Exception {
		strClientToken = strToken;
	}

	public void setSessionID(String strSessionID) {
		this.strSessionID = strSessionID;
		
	}

	public String getAuthorizationURL() throws Exception {
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=NewSession");
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		// getCode needs this session ID, so this must run before getAccessToken.
		strSessionID = jo.getStringForKey("SessionID");
		String strURL = strGoogleAccountsURL + "/o/oauth2/v2/auth?client_id=" + 
			strClientID +
			"&response_type=code" +
			"&state=" + strSessionID + 
			"&scope=" + Internet.url_encode(strScope) +
			"&redirect_uri=" + Internet.url_encode(strRedirectURL) +
			"&prompt=consent" +
			"&include_granted_scopes=true";
		return strURL;
	}

	String getCode() throws Exception {
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		joRequest.set("SessionID", strSessionID);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=GetCode");
		session.setDebug(true);
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		return jo.getStringForKey("code");
	}

	String getAccessToken() throws Exception {
		// Each call goes through the callback service again; a code can be exchanged only once, so
		// a second call needs a new consent.
		String strCode = getCode();
		HTTPSession session = new HTTPSession("https://oauth2.googleapis.com/token");
		JObject jo = new JObject();
		jo.set("client_id", strClientID);
		jo.set("client_secret", strClientSecret);
		jo.set("redirect_uri", strRedirectURL);
		jo.set("code", strCode);
		jo.set("grant_type", "authorization_code");
		JObject joToken = session.postWithJsonConentType(jo);
		// Only the access token is returned; the rest of the response, including its expiry, is
		// dropped.
		return joToken.getStringAtPath("access_token");
	}
	
	public String getUserID(String strToken) throws Exception {
		HTTPSession session = new HTTPSession("https://gmail.googleapis.com/gmail/v1/users/me/profile");
		session.addHeader("Authorization", "Bearer " + strToken);
		// Returns the raw profile JSON text without parsing it.
		return session.get();
	}

	public JObject send(String strToken, String strTo, String strSubject, String strMessage) throws Exception {
		String strMe = "me";
		// "me" addresses the account that owns the bearer token.
		HTTPSession session = new HTTPSession("https://gmail.googleapis.com/upload/gmail/v1/users/" + strMe + "/messages/send?uploadType=multipart");
		session.addHeader("Content-Type", "message/rfc822");
		session.addHeader("Authorization", "Bearer " + strToken);
		// The parameter is reused to hold the whole message: headers, a blank line, then one
		// text/html part between boundary lines, with the closing boundary ending in two dashes.
		strMessage = "Content-Type: multipart/mixed; boundary=foo_bar_baz\n" +
						"MIME-Version: 1.0\n" +
						"to: " + strTo + "\n" +
						"subject: " + strSubject + "\n" +
						"\n" +
						"--foo_bar_baz\n" +
						"Content-Type: text/html; charset=\"UTF-8\"\n" +
						"MIME-Version: 1.0\n" +
						"\n" +
						strMessage + "\n" +
						"\n" +
						"--foo_bar_baz--";
		String strResponse = session.post(strMessage);
		System.out.println(strResponse);
		// The response is printed before it is parsed.
		return new JObject(strResponse);
	}

	public static void main(String[] args) {
		try {
			Example example = new Example();
			String str = example.getAuthorizationURL();
			OpenFile.getInstance().open(null, str);
			// Fixed fifteen-second wait for the user to finish consent before the code is
			// requested.
			Thread.sleep(15000);
			String strToken = example.getAccessToken();
			System.out.println(strToken);
			JObject joResponse = example.send(strToken, "user@recipient.example", "This is a test", "This is the test message");
			System.out.println(joResponse.getJSON());
		} catch (Exception ex) {
			// Any failure in these steps is logged, and main returns normally.
			Debug.getInstance().log(ex);
		}
	}
}
