/*
 * Runs the Gmail OAuth authorization-code flow with fixed client settings held in constants.
 * getAuthorizationURL opens a callback session and builds the consent URL, getCode fetches the
 * delivered code, and getTokenJSON exchanges it once and caches the result. A saved token JSON
 * passed to the constructor is refreshed at once. Because the caller can supply both the client
 * token and, through setSessionID, the session ID, a flow can continue on a new object without
 * calling getAuthorizationURL. getValidateObject packages the token, secret and session ID.
 */
package valdetor.email.mw.gmail;

import valdetor.json.JObject;
import valdetor.net.HTTPSession;
import valdetor.util.Internet;
import valdetor.util.NString;
import valdetor.util.Random;

public class AuthorizationO4 {

	final static String strClientID = "YOUR_CLIENT_ID";
	final static String strClientSecret = "YOUR_CLIENT_SECRET";
	final static String strScope = "https://www.googleapis.com/auth/gmail.send";
	/**
	 * The service URL and the redirect target are the same endpoint: it opens sessions and hands
	 * out codes, and Google redirects the user there after consent.
	 */
	final static String strServiceURL = "https://callback.example/CallbackEndPoint/CallbackEndPoint";
	final static String strRedirectURL = "https://callback.example/CallbackEndPoint/CallbackEndPoint";
	final static String strGoogleAccountsURL = "https://accounts.google.com";
	JObject joToken;
	String strClientToken;
	String strSessionID;

	public AuthorizationO4() {
		strClientToken = Random.getRandomStringOfLength(10);
	}
	
	public AuthorizationO4(String strToken) throws Exception {
		// With a caller-supplied token, setSessionID must be called before getCode can find the
		// session.
		strClientToken = strToken;
	}

	public AuthorizationO4(String strJSON, String strToken) throws Exception {
		joToken = new JObject(strJSON);
		// The refresh runs before the client token is set; the refresh request does not use it.
		doRefreshTokenJSON();
		strClientToken = strToken;
	}

	public void setSessionID(String strSessionID) {
		this.strSessionID = strSessionID;
		
	}

	public JObject getValidateObject() {
		JObject jValidate = new JObject();
		jValidate.set("Token", strClientToken);
		jValidate.set("Secret", strClientSecret);
		jValidate.set("SessionID", strSessionID);
		// ValidateToken is always sent as an empty string.
		jValidate.set("ValidateToken", "");
		return jValidate;
	}

	public String getAuthorizationURL() throws Exception {
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=NewSession");
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		// Stores the session ID for getCode; it is also sent to Google as state and comes back
		// with the redirect.
		strSessionID = jo.getStringForKey("SessionID");
		String strURL = strGoogleAccountsURL + "/o/oauth2/v2/auth?client_id=" + 
			strClientID +
			"&response_type=code" +
			"&state=" + strSessionID + 
			"&scope=" + Internet.url_encode(strScope) +
			"&redirect_uri=" + Internet.url_encode(strRedirectURL) +
			"&prompt=consent" +
			"&access_type=offline" +
			"&include_granted_scopes=true";
		return strURL;
	}

	public String getCode() throws Exception {
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		joRequest.set("SessionID", strSessionID);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=GetCode");
		session.setDebug(true);
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		return jo.getStringForKey("code");
	}

	public JObject getTokenJSON() throws Exception {
		if (joToken == null) {
		String strCode = getCode();
			HTTPSession session = new HTTPSession("https://oauth2.googleapis.com/token");
			JObject jo = new JObject();
			jo.set("client_id", strClientID);
			jo.set("client_secret", strClientSecret);
			jo.set("redirect_uri", strRedirectURL);
			jo.set("code", strCode);
			jo.set("grant_type", "authorization_code");
			// The cached response keeps refresh_token, so getTokenString returns JSON that a later
			// constructor call can refresh.
			joToken = session.postWithJsonConentType(jo);
		}
		return joToken;
	}

	private void doRefreshTokenJSON() throws Exception {
		if ((joToken != null) && !NString.isBlank(joToken.getStringAtPath("refresh_token"))) {
			HTTPSession session = new HTTPSession("https://oauth2.googleapis.com/token");
			JObject jo = new JObject();
			jo.set("client_id", strClientID);
			jo.set("client_secret", strClientSecret);
			jo.set("refresh_token", joToken.getStringAtPath("refresh_token"));
			jo.set("grant_type", "refresh_token");
			JObject jRefresh = session.postWithJsonConentType(jo);
			if (jRefresh != null) {
				// Only access_token and expires_in are replaced; refresh_token is kept for the
				// next refresh.
				joToken.set("access_token", jRefresh.getStringAtPath("access_token"));
				joToken.set("expires_in", jRefresh.getStringAtPath("expires_in"));
			}
		}
	}

	public String getTokenString() throws Exception {
		return getTokenJSON().getJSON();
	}

	public String getAccessToken() throws Exception {
		String str = null;
		// getTokenJSON fetches a code and exchanges it when nothing is cached, so this call can
		// make two network requests.
		if (getTokenJSON() != null) {
			str = joToken.getStringAtPath("access_token");
		}
		return str;
	}

}
