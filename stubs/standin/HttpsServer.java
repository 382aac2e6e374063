/*
 * Answers only the endpoints routed in handle, where the real services offer many more; any other
 * path gives 404, and any thrown exception becomes a 400 invalid_request.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;

import valdetor.locator.ServerProperties;
import valdetor.locator.Locator;

/**
 * Stand-in for the HTTPS services at the fixed hosts the senders name, which the hosts file sends
 * to this machine: Google's sign-in (accounts.google.com, oauth2.googleapis.com), the Gmail API
 * (gmail.googleapis.com), Microsoft's sign-in (login.microsoftonline.com), Microsoft Graph
 * (graph.microsoft.com), the sign-in callback service (callback.example), and Exchange Web Services
 * at /EWS/Exchange.asmx of any of them (see Ews). JDK HttpsServer on 127.0.0.1:443 with the
 * certificate of stubs/keystore.p12; it keeps its state in memory. The user's consent is given at
 * once to whoever opens the sign-in address; the OAuth clients are the fixed one of the gmail
 * classes and those of the GMail and Office365 locator settings.
 */
public class HttpsServer
{
	/** The mailbox the sign-in stand-ins grant access to. */
	public static final String USER = "user@standin.example";
	/** Messages sent through the Gmail API, and through Graph (sendMail or a sent draft). */
	public static final List<MimeMessage> gmailSent = new CopyOnWriteArrayList<>();
	public static final List<Draft> graphSent = new CopyOnWriteArrayList<>();

	static com.sun.net.httpserver.HttpsServer server;
	static final OAuth google = new OAuth(), microsoft = new OAuth();
	static final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // SessionID: ClientToken, code
	static final Map<String, Draft> drafts = new ConcurrentHashMap<>();
	static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	/** A Graph message: its JSON as posted and its attachments by name. */
	public static class Draft
	{
		public final JSONObject json;
		public final Map<String, byte[]> attachments = new LinkedHashMap<>();
		Draft(JSONObject json) { this.json = json; }
	}

	static class Upload
	{
		Draft draft; String name; byte[] bytes; int next;
	}

	static class OAuth
	{
		final Map<String, String> clients = new HashMap<>(); // client_id: client_secret
		final Map<String, String[]> codes = new ConcurrentHashMap<>(); // client, redirect, challenge, offline
		final Map<String, String> refresh = new ConcurrentHashMap<>(); // refresh token: client
		final Set<String> access = ConcurrentHashMap.newKeySet();
	}

	/** Starts the server once for this JVM. */
	public static synchronized void start() throws Exception
	{
		if (server != null)
			return;
		google.clients.put("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
		ServerProperties sp = Locator.getInstance().locateServer("GMail");
		if (sp != null)
			google.clients.put(sp.get("ClientID"), sp.get("ClientSecret"));
		sp = Locator.getInstance().locateServer("Office365");
		if (sp != null)
			microsoft.clients.put(sp.get("ClientID"), sp.get("AppPassword"));
		char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.p12")))
		{
			ks.load(is, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", HttpsServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void handle(HttpExchange x) throws IOException
	{
		try
		{
			byte[] body = x.getRequestBody().readAllBytes();
			String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = x.getRequestURI().getPath();
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if (path.equals("/EWS/Exchange.asmx"))
				Ews.handle(x, body);
			else if (host.equals("accounts.google.com") && path.equals("/o/oauth2/v2/auth"))
				authorize(x, google, q, "offline".equals(q.get("access_type")));
			else if (host.equals("login.microsoftonline.com") && path.endsWith("/oauth2/v2.0/authorize"))
				authorize(x, microsoft, q, q.getOrDefault("scope", "").contains("offline_access"));
			else if (host.equals("oauth2.googleapis.com") && path.equals("/token"))
				token(x, google, new JSONObject(new String(body, StandardCharsets.UTF_8)).toMap());
			else if (host.equals("login.microsoftonline.com") && path.endsWith("/oauth2/v2.0/token"))
				token(x, microsoft, new HashMap<>(form(new String(body, StandardCharsets.UTF_8))));
			else if (host.equals("callback.example") && path.equals("/CallbackEndPoint/CallbackEndPoint"))
				callback(x, q, body);
			else if (host.equals("gmail.googleapis.com"))
				gmail(x, path, body);
			else if (host.equals("graph.microsoft.com"))
				graph(x, path, body);
			else
				send(x, 404, "text/plain", "Not found: " + host + path);
		}
		catch (Exception ex)
		{
			send(x, 400, "application/json", new JSONObject().put("error", "invalid_request").put("error_description", "" + ex).toString());
		}
		finally
		{
			x.close();
		}
	}

	/** The user's consent: a code for the client and redirect address, then back to that address. */
	static void authorize(HttpExchange x, OAuth o, Map<String, String> q, boolean bOffline) throws IOException
	{
		String strRedirect = q.get("redirect_uri");
		if (!o.clients.containsKey(q.get("client_id")) || strRedirect == null || !"code".equals(q.get("response_type")))
		{
			send(x, 400, "text/plain", "Sign-in refused: unknown client, no redirect address or no code asked for.");
			return;
		}
		String strCode = id();
		o.codes.put(strCode, new String[] { q.get("client_id"), strRedirect, q.get("code_challenge"), bOffline ? "Y" : null });
		x.getResponseHeaders().set("Location", strRedirect + "?code=" + strCode + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
		send(x, 302, "text/plain", "");
	}

	static void token(HttpExchange x, OAuth o, Map<String, Object> p) throws IOException
	{
		String strClient = (String)p.get("client_id");
		String strError = null;
		boolean bRefresh = false;
		if (strClient == null || !Objects.equals(o.clients.get(strClient), p.get("client_secret")))
			strError = "invalid_client: unknown client or wrong client secret.";
		else if ("authorization_code".equals(p.get("grant_type")))
		{
			String[] c = o.codes.remove("" + p.get("code"));
			// The verifier must equal the stored challenge as it is, whatever
			// code_challenge_method was sent; real providers hash the verifier with SHA-256 and
			// base64url-encode it when the method is S256, so here only the plain method passes.
			if (c == null || !c[0].equals(strClient) || !c[1].equals(p.get("redirect_uri")) || (c[2] != null && !c[2].equals(p.get("code_verifier"))))
				strError = "invalid_grant: the code is unknown or used, or was issued to another client, address or code challenge.";
			else
				bRefresh = c[3] != null;
		}
		else if ("refresh_token".equals(p.get("grant_type")) && strClient.equals(o.refresh.get("" + p.get("refresh_token"))))
			bRefresh = o == microsoft; // Microsoft hands a new refresh token with each refresh
		else
			strError = "invalid_grant: the refresh token is unknown or was issued to another client.";
		if (strError != null)
		{
			send(x, 400, "application/json", new JSONObject().put("error", strError.replaceAll(":.*", "")).put("error_description", strError).toString());
			return;
		}
		String strAccess = id();
		// Access tokens are never removed from this set, so they keep working past the 3600
		// seconds of expires_in, after which real tokens expire.
		o.access.add(strAccess);
		JSONObject jo = new JSONObject().put("access_token", strAccess).put("token_type", "Bearer").put("expires_in", 3600);
		if (bRefresh)
		{
			String strRefresh = id();
			// Refresh tokens are never removed either, so after a Microsoft refresh the old token
			// still works next to the new one.
			o.refresh.put(strRefresh, strClient);
			jo.put("refresh_token", strRefresh);
		}
		send(x, 200, "application/json", jo.toString());
	}

	/** The callback service: sessions, the code the sign-in redirects with, and its hand-over. */
	static void callback(HttpExchange x, Map<String, String> q, byte[] body) throws IOException
	{
		String strAction = q.get("OASIS_ACTION");
		if (strAction == null)
		{
			String[] s = sessions.get(q.getOrDefault("state", ""));
			if (s == null || q.get("code") == null)
				send(x, 400, "text/html", "<html><body>Unknown session or no code.</body></html>");
			else
			{
				s[1] = q.get("code");
				send(x, 200, "text/html", "<html><body>Signed in. You may close this window.</body></html>");
			}
			return;
		}
		JSONObject jo = new JSONObject(new String(body, StandardCharsets.UTF_8));
		if (strAction.equals("NewSession"))
		{
			String strSession = id();
			sessions.put(strSession, new String[] { jo.getString("ClientToken"), null });
			send(x, 200, "application/json", new JSONObject().put("SessionID", strSession).toString());
			return;
		}
		String[] s = sessions.get(jo.optString("SessionID"));
		if (strAction.equals("GetCode") && s != null && s[0].equals(jo.optString("ClientToken")))
			send(x, 200, "application/json", new JSONObject().put("code", s[1]).toString());
		else
			send(x, 403, "application/json", new JSONObject().put("error", "Unknown action, session or client token.").toString());
	}

	static void gmail(HttpExchange x, String path, byte[] body) throws Exception
	{
		if (!google.access.contains(bearer(x)))
			send(x, 401, "application/json", error(401, "Invalid Credentials"));
		else if (path.equals("/upload/gmail/v1/users/me/messages/send") && x.getRequestMethod().equals("POST"))
		{
			MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(body));
			if (m.getAllRecipients() == null)
			{
				send(x, 400, "application/json", error(400, "Recipient address required"));
				return;
			}
			gmailSent.add(m);
			String strID = id();
			send(x, 200, "application/json", new JSONObject().put("id", strID).put("threadId", strID).put("labelIds", new JSONArray().put("SENT")).toString());
		}
		else if (path.equals("/gmail/v1/users/me/profile"))
			send(x, 200, "application/json", new JSONObject().put("emailAddress", USER).put("messagesTotal", gmailSent.size()).put("threadsTotal", gmailSent.size()).toString());
		else
			send(x, 404, "application/json", error(404, "Not Found"));
	}

	static void graph(HttpExchange x, String path, byte[] body) throws Exception
	{
		if (path.startsWith("/upload/"))
		{
			upload(x, uploads.get(path.substring(8)), body);
			return;
		}
		if (!microsoft.access.contains(bearer(x)))
		{
			send(x, 401, "application/json", error("InvalidAuthenticationToken", "Access token is empty or invalid."));
			return;
		}
		JSONObject jo = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
		String[] p = path.split("/"); // "", v1.0, me, messages, {id}, ...
		Draft d = p.length > 4 ? drafts.get(p[4]) : null;
		String strRest = d == null ? path : path.substring(path.indexOf(p[4]) + p[4].length());
		if (path.equals("/v1.0/me/sendMail"))
		{
			d = new Draft(jo.getJSONObject("message"));
			JSONArray ja = (JSONArray)d.json.remove("attachments");
			for (int n = 0; ja != null && n < ja.length(); n++)
				d.attachments.put(ja.getJSONObject(n).getString("name"), Base64.getDecoder().decode(ja.getJSONObject(n).getString("contentBytes")));
			graphSent.add(d);
			send(x, 202, "application/json", "");
		}
		else if (path.equals("/v1.0/me/messages"))
		{
			// Real Graph answers with the full created message and all its properties; here the
			// reply is only the posted JSON with id and isDraft added.
			d = new Draft(jo.put("id", id()).put("isDraft", true));
			drafts.put(jo.getString("id"), d);
			send(x, 201, "application/json", jo.toString());
		}
		else if (d == null)
			send(x, 404, "application/json", error("ErrorItemNotFound", "The specified object was not found in the store."));
		else if (strRest.equals("/attachments"))
		{
			byte[] b = Base64.getDecoder().decode(jo.getString("contentBytes"));
			d.attachments.put(jo.getString("name"), b);
			send(x, 201, "application/json", new JSONObject().put("id", id()).put("name", jo.getString("name")).put("size", b.length).toString());
		}
		else if (strRest.equals("/attachments/createUploadSession"))
		{
			Upload u = new Upload();
			u.draft = d;
			u.name = jo.getJSONObject("AttachmentItem").getString("name");
			u.bytes = new byte[jo.getJSONObject("AttachmentItem").getInt("size")];
			String strID = id();
			uploads.put(strID, u);
			send(x, 201, "application/json", new JSONObject().put("uploadUrl", "https://graph.microsoft.com/upload/" + strID).put("nextExpectedRanges", new JSONArray().put("0")).toString());
		}
		else if (strRest.equals("/send"))
		{
			drafts.remove(p[4]);
			d.json.put("isDraft", false);
			graphSent.add(d);
			send(x, 202, "application/json", "");
		}
		else
			send(x, 404, "application/json", error("BadRequest", "Unsupported segment: " + strRest));
	}

	/** One byte range of an upload session: it must start at the next expected byte and match its Content-Range. */
	static void upload(HttpExchange x, Upload u, byte[] body) throws IOException
	{
		Matcher m = RANGE.matcher("" + x.getRequestHeaders().getFirst("Content-Range"));
		if (u == null || !m.matches() || Integer.parseInt(m.group(1)) != u.next || Integer.parseInt(m.group(3)) != u.bytes.length
				|| Integer.parseInt(m.group(2)) + 1 - u.next != body.length || u.next + body.length > u.bytes.length)
		{
			send(x, 416, "application/json", error("InvalidRange", "No such upload session, or the range is not the next expected one or does not match the bytes."));
			return;
		}
		System.arraycopy(body, 0, u.bytes, u.next, body.length);
		u.next += body.length;
		if (u.next < u.bytes.length)
			send(x, 200, "application/json", new JSONObject().put("nextExpectedRanges", new JSONArray().put(u.next + "-" + (u.bytes.length - 1))).toString());
		else
		{
			uploads.values().remove(u);
			u.draft.attachments.put(u.name, u.bytes);
			send(x, 201, "application/json", "");
		}
	}

	static String error(Object code, String strMessage)
	{
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", strMessage)).toString();
	}

	static String bearer(HttpExchange x)
	{
		return ("" + x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
	}

	static String id()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	static Map<String, String> form(String str)
	{
		Map<String, String> hm = new HashMap<>();
		if (str != null)
			for (String strPair : str.split("&"))
			{
				int n = strPair.indexOf('=');
				if (n > 0)
					hm.put(URLDecoder.decode(strPair.substring(0, n), StandardCharsets.UTF_8), URLDecoder.decode(strPair.substring(n + 1), StandardCharsets.UTF_8));
			}
		return hm;
	}

	static void send(HttpExchange x, int nStatus, String strType, String strBody) throws IOException
	{
		byte[] b = strBody.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", strType + "; charset=utf-8");
		x.sendResponseHeaders(nStatus, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream os = x.getResponseBody())
			{
				os.write(b);
			}
	}
}
