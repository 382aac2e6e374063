/*
 * Runs an OAuth 2.0 authorization-code flow, with a plain code challenge, through a relay service
 * and the configured Microsoft sign-in endpoints, and keeps the resulting token fresh. Each
 * constructor loads endpoint, client and scope settings from the locator. getAuthorizationURL
 * opens a relay session and builds the sign-in URL. getCode then fetches the code the relay
 * received for that session. getTokenJSON swaps the code for a token once and afterwards refreshes
 * it when its local expiry passes. A session ID must therefore be set before the first token
 * request, unless a cached token JSON was given to the constructor.
 */
package valdetor.email.mw.office365;

import valdetor.json.JObject;
import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;
import valdetor.net.HTTPSession;
import valdetor.util.BasicTableEncryption;
import valdetor.util.Debug;
import valdetor.util.Internet;
import valdetor.util.NString;
import valdetor.util.Random;

public class AuthorizationO4
	{
	String strClientID;
	String strAppPassword;
	String strMailSendScope;
	String strMailReadWriteScope;
	String strScope;
	String strMicrosoftOnlineAuthorizeURL;
	String strMicrosoftOnlineTokenURL;
	String strServiceURL;
	String strRedirectURL;
	JObject joToken;
	/**
	 * Identifies this client to the relay service in session and code requests.
	 */
	String strClientToken;
	/**
	 * Serves as both the plain code challenge and the code verifier, so the two always match.
	 */
	String strClientSecret;
	String strSessionID;

	public AuthorizationO4()
		{
		// The 55-character secret lies within the 43 to 128 character length range the PKCE
		// standard sets for a code verifier.
		this.strClientToken = Random.getRandomStringOfLength(10);
		this.strClientSecret = Random.getRandomStringOfLength(55);
		// Fields start null, so this check is true at construction and settings are always loaded.
		if (NString.isBlank(strClientID) || NString.isBlank(strAppPassword))
			resetOffice365Values();
		}

	public AuthorizationO4(String strToken, String strSecret)
		{
		this.strClientToken = strToken;
		this.strClientSecret = strSecret;
		if (NString.isBlank(strClientID) || NString.isBlank(strAppPassword))
			resetOffice365Values();
		}

	public AuthorizationO4(String strJSON, String strToken, String strSecret) throws Exception
		{
		// Restores a cached token so getTokenJSON refreshes it rather than needing a new code;
		// malformed JSON throws here.
		this.joToken = new JObject(strJSON);
		this.strClientToken = strToken;
		this.strClientSecret = strSecret;
		if (NString.isBlank(strClientID) || NString.isBlank(strAppPassword))
			resetOffice365Values();
		}

	private void resetOffice365Values()
		{
		try
			{
			BasicTableEncryption bte = new BasicTableEncryption(31);
			Locator.getInstance().addParameter("Application", "OASIS");
			ServerProperties sp = Locator.getInstance().locateServer("Office365");
			if (sp != null)
				{
				// ClientID and AppPassword are stored encrypted and decrypted here; the other
				// properties are read as plain text.
				String strTempClient = sp.get("ClientID");
				if (!NString.isBlank(strTempClient))
					strClientID = bte.decrypt(strTempClient);
				String strTempPassword = sp.get("AppPassword");
				if (!NString.isBlank(strTempPassword))
					strAppPassword = bte.decrypt(strTempPassword);
				strMailSendScope = sp.get("SendScope");
				strMailReadWriteScope = sp.get("ReadWriteScope");
				strScope = strMailSendScope + " " + strMailReadWriteScope;
				strMicrosoftOnlineAuthorizeURL = sp.get("MicrosoftAuthURL");
				strMicrosoftOnlineTokenURL = sp.get("MicrosoftOnlineTokenURL");
				strServiceURL = sp.get("ServiceURL");
				strRedirectURL = sp.get("RedirectURL");
				}
			}
		catch (Exception ex)
			{
			// Errors are logged and swallowed, so the object is built with whichever settings were
			// read before the failure.
			Debug.getInstance().log(ex);
			}
		}

	public void setSessionID(String strSessionID)
		{
		this.strSessionID = strSessionID;
		}

	public JObject getValidateObject()
		{
		JObject jValidate = new JObject();
		jValidate.set("Token", strClientToken);
		jValidate.set("Secret", strClientSecret);
		jValidate.set("SessionID", strSessionID);
		jValidate.set("ValidateToken", "");
		return jValidate;
		}

	/**
	 * The session ID returned by the relay becomes the state parameter, which is how the redirect
	 * is tied back to this client.
	 */
	public String getAuthorizationURL() throws Exception
		{
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=NewSession");
		String strJSON = session.post(joRequest.getJSON());

		JObject jo = new JObject(strJSON);
		strSessionID = jo.getStringForKey("SessionID");

		String strURL = strMicrosoftOnlineAuthorizeURL + "?client_id=" + strClientID +
			"&response_type=code&response_mode=query&redirect_uri=" +
			Internet.url_encode(strRedirectURL) + "&scope=" + Internet.url_encode(strScope) +
			"&state=" + strSessionID + "&code_challenge=" + strClientSecret + "&code_challenge_method=plain";
		return strURL;
		}

	/**
	 * Needs strSessionID, set either by getAuthorizationURL or by setSessionID.
	 */
	String getCode() throws Exception
		{
		JObject joRequest = new JObject();
		joRequest.set("ClientToken", strClientToken);
		joRequest.set("SessionID", strSessionID);

		HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=GetCode");
		session.setDebug(true);
		String strJSON = session.post(joRequest.getJSON());
		JObject jo = new JObject(strJSON);
		return jo.getStringForKey("code");
		}

	public String getTokenString() throws Exception
		{
		return getTokenJSON().getJSON();
		}

	public String getAccessToken() throws Exception
		{
		JObject jo = getTokenJSON();
		// For example token_type "Bearer" and access_token "abc" give "Bearer abc", ready for an
		// Authorization header.
		return jo.getStringForKey("token_type") + " " + jo.getStringForKey("access_token");
		}

	public JObject getTokenJSON() throws Exception
		{
		if (joToken == null)
			{
			String strCode = getCode();
			// With no code, no exchange happens and joToken stays null.
			if (strCode != null)
				{
				HTTPSession session = new HTTPSession(strMicrosoftOnlineTokenURL);
				session.addHeader("Content-Type", "application/x-www-form-urlencoded");
				String strPostData = "grant_type=authorization_code&client_id=" + strClientID +
					"&code=" + strCode +
					"&redirect_uri=" + Internet.url_encode(strRedirectURL) +
					"&scope=" + Internet.url_encode(strScope) +
					"&client_secret=" + Internet.url_encode(strAppPassword) +
					"&code_verifier=" + strClientSecret;
				joToken = new JObject(session.post(strPostData));
				// Example: expires_in 3600 at time T gives T + 3,600,000 ms, stored as T +
				// 3,590,000, so refresh starts 10 seconds early; the 1000L keeps the
				// multiplication in long arithmetic.
				long nTime = System.currentTimeMillis() + joToken.getIntegerForKey("expires_in") * 1000L;
				joToken.set("expires_on_local", "" + (nTime - 10000L));
				}
			}
		else
			{
			String strExpiresOn = joToken.getStringForKey("expires_on_local");
			long nExpiresOn;
			try
				{
				nExpiresOn = Long.parseLong(strExpiresOn);
				}
			catch (Exception ex)
				{
				// A missing or unparsable expiry counts as 0, which forces a refresh.
				nExpiresOn = 0;
				}
			long nNow = System.currentTimeMillis();
			if ((nExpiresOn == 0) || (nNow > nExpiresOn))
				{
				HTTPSession session = new HTTPSession(strMicrosoftOnlineTokenURL);
				session.addHeader("Content-Type", "application/x-www-form-urlencoded");
				String strPostData = "grant_type=refresh_token&client_id=" + strClientID +
					"&refresh_token=" + joToken.getStringForKey("refresh_token") +
					"&scope=" + Internet.url_encode(strScope) +
					"&client_secret=" + Internet.url_encode(strAppPassword);
				String strResponse = session.post(strPostData);
				// The refresh response replaces the whole cached token, including its
				// refresh_token.
				joToken = new JObject(strResponse);
				long nTime = System.currentTimeMillis() + joToken.getIntegerForKey("expires_in") * 1000L;
				joToken.set("expires_on_local", "" + (nTime - 10000L));
				}
			}
		return joToken;
		}
	}
