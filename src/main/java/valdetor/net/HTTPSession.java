/*
 * Sends one HTTP request per call and returns the reply as text or parsed into a JObject. Each
 * public method turns its body into bytes and a loggable form, then calls request. request applies
 * the stored headers, writes the body, reads the reply from the normal or error stream and decides
 * whether to throw. Headers persist on the session, so one instance can make several calls to the
 * same URL.
 */
package valdetor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import valdetor.json.JObject;
import valdetor.util.Debug;

/**
 * One HTTP(S) request to a fixed URL over HttpURLConnection, with the headers added beforehand.
 * Text bodies go out as UTF-8; a reply is read in the charset its Content-Type names, else
 * UTF-8. By default a reply whose status is not 2xx throws an IOException giving the status and
 * the reply's body; after setThrowExceptionIfNotStatus2xx(false) that body is returned instead.
 * With setDebug(true) the request and the reply are logged through Debug (the Authorization
 * header's value excepted).
 */
public class HTTPSession {
	String strURL;
	/**
	 * Insertion order is kept, so headers go out and are logged in the order they were first
	 * added.
	 */
	LinkedHashMap<String, String> hmHeaders = new LinkedHashMap<String, String>();
	boolean bDebug = false;
	boolean bThrowExceptionIfNotStatus2xx = true;

	public HTTPSession(String strURL) {
		this.strURL = strURL;
	}

	/**
	 * Adds a request header; a second value for the same name replaces the first.
	 */
	public void addHeader(String strName, String strValue) {
		hmHeaders.put(strName, strValue);
	}

	public void setDebug(boolean b) {
		bDebug = b;
	}

	public void setThrowExceptionIfNotStatus2xx(boolean b) {
		bThrowExceptionIfNotStatus2xx = b;
	}

	/**
	 * POSTs the text and returns the reply's body.
	 */
	public String post(String strBody) throws IOException {
		// A null body still sends a POST, with Content-Length 0.
		return request("POST", strBody == null ? new byte[0] : strBody.getBytes(StandardCharsets.UTF_8), strBody);
	}

	/**
	 * GETs the URL and returns the reply's body.
	 */
	public String get() throws IOException {
		// A null body means no output stream is opened and nothing is written.
		return request("GET", null, null);
	}

	/**
	 * POSTs the object as application/json and returns the reply as an object (an empty reply
	 * gives an empty object).
	 */
	public JObject postWithJsonConentType(JObject jo) throws IOException {
		// The header stays on the session, so later calls through this instance also send
		// application/json.
		addHeader("Content-Type", "application/json");
		String strJSON = jo.getJSON();
		return toJObject(request("POST", strJSON.getBytes(StandardCharsets.UTF_8), strJSON));
	}

	/**
	 * PUTs the bytes and returns the reply as an object (an empty reply gives an empty object).
	 */
	public JObject putBytes(byte[] b) throws IOException {
		// Only the byte count is logged, never the bytes; a null array throws
		// NullPointerException, and no Content-Type is set here.
		return toJObject(request("PUT", b, b.length + " bytes"));
	}

	JObject toJObject(String str) {
		// A blank reply, such as one with status 204, gives an empty object; text that is not a
		// JSON object throws JSONException.
		if (str == null || str.trim().length() == 0)
			return new JObject();
		return new JObject(str);
	}

	String request(String strMethod, byte[] bBody, String strLog) throws IOException {
		if (bDebug)
			Debug.getInstance().log("HTTP " + strMethod + " " + strURL + " " + getHeadersForLog() + (strLog == null ? "" : "\n" + strLog));
		// A new connection for each request; disconnect in finally releases it whatever happens
		// below.
		HttpURLConnection hc = (HttpURLConnection)new URL(strURL).openConnection();
		try {
			hc.setRequestMethod(strMethod);
			// Only connecting is limited, to 30 seconds; no read timeout is set here.
			hc.setConnectTimeout(30000);
			for (Map.Entry<String, String> me : hmHeaders.entrySet())
				hc.setRequestProperty(me.getKey(), me.getValue());
			if (bBody != null) {
				hc.setDoOutput(true);
				// Fixed-length streaming sends Content-Length up front and streams the body
				// instead of buffering it in the connection.
				hc.setFixedLengthStreamingMode(bBody.length);
				try (OutputStream os = hc.getOutputStream()) {
					os.write(bBody);
				}
			}
			// getResponseCode sends the request if that has not happened yet and reads the status;
			// a failure to connect throws IOException here.
			int nStatus = hc.getResponseCode();
			boolean b2xx = nStatus >= 200 && nStatus < 300;
			String strReply;
			// A non-2xx reply's body is in the error stream, which may be null when there is none;
			// both cases then give "", so the caller always gets text.
			try (InputStream is = b2xx ? hc.getInputStream() : hc.getErrorStream()) {
				strReply = is == null ? "" : new String(is.readAllBytes(), getCharset(hc.getContentType()));
			}
			if (bDebug)
				Debug.getInstance().log("HTTP " + nStatus + " " + strURL + "\n" + strReply);
			if (!b2xx && bThrowExceptionIfNotStatus2xx)
				throw new IOException("HTTP status " + nStatus + " " + hc.getResponseMessage() + " from " + strURL + ": " + strReply);
			return strReply;
		} finally {
			hc.disconnect();
		}
	}

	/**
	 * The headers as logged: the value of Authorization is left out.
	 */
	String getHeadersForLog() {
		// Works on a copy, so the real header value is never replaced; the name match ignores
		// case.
		LinkedHashMap<String, String> hm = new LinkedHashMap<String, String>(hmHeaders);
		for (Map.Entry<String, String> me : hm.entrySet())
			if (me.getKey().equalsIgnoreCase("Authorization"))
				me.setValue("...");
		// The map's toString form, for example {Content-Type=application/json, Authorization=...}.
		return hm.toString();
	}

	/**
	 * Takes the charset parameter from a Content-Type value: text/plain; charset="ISO-8859-1"
	 * yields ISO-8859-1 once the quotes are removed.
	 */
	static Charset getCharset(String strContentType) {
		if (strContentType != null) {
			for (String str : strContentType.split(";")) {
				str = str.trim();
				if (str.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(str.substring(8).replace("\"", "").trim());
					} catch (Exception ex) {
						// An unknown or illegal charset name ends the search and falls back to
						// UTF-8 rather than failing the request.
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
