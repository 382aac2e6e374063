/*
 * Obtains and refreshes OAuth 2.0 tokens. Each constructor creates a random client token and a
 * PKCE verifier, can take a stored token JSON, and loads client settings from server properties.
 * For a new sign-in, getAuthorizationURL opens a session with the configured service and builds
 * the authorize URL. getTokenJSON later fetches the resulting code through getCode, exchanges it
 * for a token and records a local expiry time. After that the token is reused until that time
 * passes, then refreshed.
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

public class Authorization
{
    String strClientID;
    String strAppPassword;
    String strMailSendScope;
    String strMailReadWriteScope;
    String strScope; //strMailSendScope + " " + strMailReadWriteScope;
    String strMicrosoftOnlineAuthorizeURL;
    String strMicrosoftOnlineTokenURL;
    String strServiceURL;
    String strRedirectURL;
    
    /**
     * The current token JSON. It is null until a code is exchanged or a stored token is passed in,
     * and it is replaced on every refresh.
     */
    JObject joToken;
    String strClientToken;
    /**
     * Sent as the plain PKCE code_challenge in the authorize URL and again as code_verifier in the
     * code exchange, so the same instance must handle both steps.
     */
    String strClientSecret;
    String strSessionID;

    public Authorization()
    {
        strClientToken = Random.getRandomStringOfLength(10);
        strClientSecret = Random.getRandomStringOfLength(55);
        // strClientID and strAppPassword have no initializer, so this check sees their default
        // null values.
        if (NString.isBlank(strClientID) || NString.isBlank(strAppPassword))
            resetOffice365Values();
    }
    
    public Authorization(String strJSON) throws Exception
    {
        joToken = new JObject(strJSON);
        strClientToken = Random.getRandomStringOfLength(10);
        strClientSecret = Random.getRandomStringOfLength(55);
        if (NString.isBlank(strClientID) || NString.isBlank(strAppPassword))
            resetOffice365Values();
    }

    /**
     * Looks up the Office365 server entry with the Application parameter set. The client ID and
     * app password are stored encrypted and are decrypted here; the other values are read as
     * stored. A missing entry sets nothing, and any exception is logged and swallowed, leaving
     * unread fields null.
     */
    private void resetOffice365Values()
    {
        try
        {
            BasicTableEncryption bte = new BasicTableEncryption(31);

            Locator.getInstance().addParameter("Application", "OASIS");
            ServerProperties sp = Locator.getInstance().locateServer("Office365");
            if (sp != null)
            {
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
            Debug.getInstance().log(ex);
        }
    }
    
    /**
     * Must run before getCode because it sets strSessionID. It registers strClientToken with the
     * service, and the returned session ID is carried as the OAuth state parameter.
     */
    public String getAuthorizationURL() throws Exception
    {
        JObject joRequest = new JObject();
        joRequest.set("ClientToken", strClientToken);
        HTTPSession session = new HTTPSession(strServiceURL + "?OASIS_ACTION=NewSession");
        String strJSON = session.post(joRequest.getJSON());
        JObject jo = new JObject(strJSON);
        
        strSessionID = jo.getStringForKey("SessionID");
        
        String strURL = 
            strMicrosoftOnlineAuthorizeURL + "?" +
            "client_id=" + strClientID +
            "&response_type=code" +
            "&response_mode=query" +
            "&redirect_uri=" + Internet.url_encode(strRedirectURL) +
            "&scope=" + Internet.url_encode(strScope) +
            "&state=" + strSessionID +
            "&code_challenge=" + strClientSecret +
            "&code_challenge_method=plain";
        return strURL;
    }

    /**
     * Asks the service for the code held under this client token and session ID. getTokenJSON
     * skips the exchange when the result is null.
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

    /**
     * Creates the HTTP header value for the Authentication token.
     */
    public String getAccessToken() throws Exception
    {
        // With a token_type of Bearer the result is "Bearer", a space, then the access token. It
        // may trigger a code exchange or a refresh first.
        JObject jo = getTokenJSON();
        return jo.getStringForKey("token_type") + 
               " " +
               jo.getStringForKey("access_token"); 
    }

    public JObject getTokenJSON() throws Exception
    {
        // With no token yet, the authorization code is exchanged. If getCode yields null, joToken
        // stays null and null is returned.
        if (joToken == null)
        {
            String strCode = getCode();
            if (strCode != null)
            {
                Debug.getInstance().log("code=" + strCode);
                HTTPSession session = new HTTPSession(strMicrosoftOnlineTokenURL);
                session.addHeader("Content-Type", "application/x-www-form-urlencoded");
                String strPostData = 
                        "grant_type=authorization_code" + 
                        "&client_id=" + strClientID +
                        "&code=" + strCode + 
                        "&redirect_uri=" + Internet.url_encode(strRedirectURL) +
                        "&scope=" + Internet.url_encode(strScope) +
                        "&client_secret=" + Internet.url_encode(strAppPassword) + 
                        "&code_verifier=" + strClientSecret;

                joToken = new JObject(session.post(strPostData));

                //store expires_on (expires_on_local = now + expires_in - 10 seconds)
                long nTime = System.currentTimeMillis() + joToken.getIntegerForKey("expires_in") * 1000L;
                joToken.set("expires_on_local", "" + (nTime - 10000L));
            }
        }
        else
        {
            //get time in milliseconds that the token expires
            //the token response only gives the lifetime relative to when it was issued
            //and we don't keep that time
            String strExpiresOn = joToken.getStringForKey("expires_on_local");
            long nExpiresOn;
            try
            {
                nExpiresOn = Long.parseLong(strExpiresOn);
            }
            catch(Exception ex)
            {
                // A missing or unparsable stored expiry becomes 0, which forces the refresh below.
                nExpiresOn = 0;
            }
            
            //refresh the token if it has expired
            long nNow = System.currentTimeMillis();
            if (nExpiresOn == 0 || nNow > nExpiresOn)
            {
                HTTPSession session = new HTTPSession(strMicrosoftOnlineTokenURL);
                // Error statuses do not throw here. The error body is parsed instead, and its
                // error_description is raised as the exception message.
                session.setThrowExceptionIfNotStatus2xx(false);
                session.addHeader("Content-Type", "application/x-www-form-urlencoded");
                String strPostData = 
                        "grant_type=refresh_token" +
                        "&client_id=" + strClientID +
                        "&refresh_token=" + joToken.getStringForKey("refresh_token") +
                        "&scope=" + Internet.url_encode(strScope) +
                        "&client_secret=" + Internet.url_encode(strAppPassword);
                String strJSON = session.post(strPostData);
                // The whole token is replaced, so the next refresh uses the refresh_token from
                // this reply.
                joToken = new JObject(strJSON);
                if (joToken.getStringForKey("error_description") != null)
                    throw new Exception(joToken.getStringForKey("error_description"));

                //store expires_on (expires_on_local = now + expires_in - 10 seconds)
                long nTime = System.currentTimeMillis() + joToken.getIntegerForKey("expires_in") * 1000L;
                joToken.set("expires_on_local", "" + (nTime - 10000L));
            }
        }
        
        return joToken;
    }
    
    /**
     * Returns the token currently held without contacting any server, so a token refreshed during
     * sending can be read afterwards.
     */
    public String getJSONToken()
    {
        if (joToken != null)
            return joToken.getJSON();
        return null;
    }
}
