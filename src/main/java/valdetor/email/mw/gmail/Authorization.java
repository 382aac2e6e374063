/*
 * Runs the OAuth 2.0 authorization-code flow for Gmail through a callback service whose address is
 * located at runtime. getAuthorizationURL opens a session on that service, keyed by a random
 * client token, and builds the Google consent URL with the session ID as state. getCode later asks
 * the service for the code Google delivered, and getTokenJSON trades that code for a token once
 * and caches it. A saved token JSON can instead be passed to the constructor, which refreshes its
 * access token at once. Client ID, secret, scope and both URLs come from the locator's GMail
 * server entry.
 */
package valdetor.email.mw.gmail;

import valdetor.json.JObject;
import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;
import valdetor.net.HTTPSession;
import valdetor.util.BasicTableEncryption;
import valdetor.util.Debug;
import valdetor.util.Internet;
import valdetor.util.NString;
import valdetor.util.Random;

public class Authorization {

	/**
	 * These settings stay null if the locator lookup throws or finds no GMail entry.
	 */
	String strClientID;
	String strClientSecret;
	String strScope;
	String strServiceURL;
	String strRedirectURL;
	/**
	 * Token response from Google; once set, getTokenJSON reuses it and never asks for a new code.
	 */
	JObject joToken;
	/**
	 * Random 10-character value that ties the callback session to this object; it is sent with
	 * both service requests.
	 */
	String strClientToken;
	String strSessionID;

	public Authorization() {
		strClientToken = Random.getRandomStringOfLength(10);
		// The fields start null, so the settings are loaded on every construction.
		if (NString.isBlank(strClientID) || NString.isBlank(strClientSecret)) {
			resetGMailValues();
		}
	}

	public Authorization(String strJSON) throws Exception {
		if (NString.isBlank(strClientID) || NString.isBlank(strClientSecret)) {
			resetGMailValues();
		}
		joToken = new JObject(strJSON);
		// Refreshes before any later use so the access token in joToken is current; a JSON without
		// refresh_token is kept as given.
		doRefreshTokenJSON();
		strClientToken = Random.getRandomStringOfLength(10);
	}

	// Loads the OAuth client settings from the locator; ID and secret are stored encrypted
	private void resetGMailValues() {
		try {
			BasicTableEncryption bte = new BasicTableEncryption(31);
			Locator.getInstance().addParameter("Application", "OASIS");
			ServerProperties sp = Locator.getInstance().locateServer("GMail");
			if (sp != null) {
				String strTempClient = sp.get("ClientID");
				if (!NString.isBlank(strTempClient)) {
					strClientID = bte.decrypt(strTempClient);
				}
				String strTempSecret = sp.get("ClientSecret");
				if (!NString.isBlank(strTempSecret)) {
					strClientSecret = bte.decrypt(strTempSecret);
				}
				strScope = sp.get("SendScope");
				strServiceURL = sp.get("ServiceURL");
				strRedirectURL = sp.get("RedirectURL");
			}
		} catch (Exception ex) {
			Debug.getInstance().log(ex);
		}
	}

	public String getAuthorizationURL() throws Exception {
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=NewSession");
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		// getCode needs this session ID, so this method must run before getCode or getTokenJSON.
		strSessionID = jo.getStringForKey("SessionID");
		String strURL = "https://accounts.google.com/o/oauth2/v2/auth?client_id=" + 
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
			// The whole token response is stored, including refresh_token, so getTokenString can
			// return it for saving.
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
				// Only access_token and expires_in are overwritten; the original refresh_token
				// stays in joToken.
				joToken.set("access_token", jRefresh.getStringAtPath("access_token"));
				joToken.set("expires_in", jRefresh.getStringAtPath("expires_in"));
			}
		}
	}

	/**
	 * Triggers the code exchange if no token is held yet.
	 */
	public String getTokenString() throws Exception {
		return getTokenJSON().getJSON();
	}

	public String getAccessToken() throws Exception {
		String str = null;
		if (getTokenJSON() != null) {
			str = joToken.getStringAtPath("access_token");
		}
		return str;
	}

}
