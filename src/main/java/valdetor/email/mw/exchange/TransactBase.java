/*
 * Sends XML requests to an Exchange server by HTTP POST and parses each reply back into an XML
 * node tree. The node overload turns a tree into text with an XML declaration and passes it to the
 * string overload. The string overload builds the POST and gets a fresh client plus an NTLM-ready
 * context from the account's URL and credentials. It then requires status 200 and reads the body
 * as UTF-8. Requests and responses are logged when the account's debug flag is set, and failures
 * are logged with the request body and rethrown.
 */
package valdetor.email.mw.exchange;

import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import valdetor.util.Debug;
import valdetor.xml.doc.DocReader;
import valdetor.xml.doc.DocWriter;
import valdetor.xml.doc.IXMLNode;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class TransactBase {

	/**
	 * Supplies the URL, credentials, domain and debug flag for every request.
	 */
	ExchangeAccount act = null;
	HttpClientContext contextP;
	CloseableHttpClient clientP;

	public TransactBase(ExchangeAccount act) {
		this.act = act;

	}

	protected IXMLNode transact(IXMLNode nMessageOuter) throws Exception {
		// Prefixes a UTF-8 XML declaration, matching the UTF-8 entity the string overload sends.
		String strMessage = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + DocWriter.getInstance().getString(nMessageOuter);
		return transact(strMessage);
	}

	HttpClientContext getContext() throws Exception {
		URL url = act.getURL();
		// Built from the account URL; a URL without an explicit port gives -1, which HttpHost
		// treats as the scheme's default port.
		HttpHost ht = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
		// NTLM needs a workstation name, so the local host name is used; the account domain
		// becomes the NTLM domain.
		NTCredentials ntc = new NTCredentials(act.getUser(), act.getPassword(), Inet4Address.getLocalHost().getHostName(), act.getDomain());
		final BasicCredentialsProvider credp = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials for any host, port and realm the server
		// challenges from.
		credp.setCredentials(AuthScope.ANY, ntc);
		final AuthCache authc = new BasicAuthCache();
		final BasicScheme basics = new BasicScheme();
		authc.put(ht, basics);

		contextP = HttpClientContext.create();
		final NTLMScheme ntlm = new NTLMScheme();
		// Keyed by the same host, this entry replaces the basic scheme just put, so the cache ends
		// up holding NTLM for this host.
		authc.put(ht, ntlm);
		contextP.setAuthCache(authc);
		contextP.setCredentialsProvider(credp);
		// When the server offers several schemes, NTLM is tried first, then Kerberos, then
		// Negotiate.
		RequestConfig rc = RequestConfig.custom().setTargetPreferredAuthSchemes(Arrays.asList(new String[] {"NTLM", "Kerberos", "Negotiate"})).build();
		contextP.setRequestConfig(rc);
		return contextP;
	}

	CloseableHttpClient getClient() {
		clientP = HttpClientBuilder.create().build();
		return clientP;
	}

	protected IXMLNode transact(String strMessage) throws Exception {
		if (act.isDebug()) {
			Debug.getInstance().log("REQ: " + strMessage);
		}

		// Posts to the account URL itself; toURI throws if that URL is not a valid URI.
		HttpPost post = new HttpPost(act.getURL().toURI());
		StringEntity entity = new StringEntity(strMessage, StandardCharsets.UTF_8);
		post.setHeader("Content-Type", "text/xml");
		post.setHeader("User-Agent", "ExchangeServicesClient/15.00.0913.015");
		post.setEntity(entity);
		StringBuilder sb;

		// Every call builds a new client and a new context; clientP and contextP hold only the
		// ones from the latest call. The try block closes the response, then the client.
		try (CloseableHttpClient client = getClient(); CloseableHttpResponse resp = client.execute(post, getContext())) {
			// Any status other than 200 fails the call, with a message such as "401 -
			// Unauthorized".
			if (resp.getStatusLine().getStatusCode() != 200)
				throw new Exception("" + resp.getStatusLine().getStatusCode() + " - " + resp.getStatusLine().getReasonPhrase());
			sb = new StringBuilder();
			try (InputStreamReader is = new InputStreamReader(resp.getEntity().getContent(), StandardCharsets.UTF_8)) {
				// Reads one char at a time; read returns -1 at end of stream, and because the test
				// is n > 0 a NUL char also ends the loop.
				for (int n = is.read(); n > 0; n = is.read()) {
					sb.append((char)n);
				}
			}

		} catch (Exception ex) {
			// Logs and rethrows so callers still see the failure, including the status exception
			// thrown above.
			Debug.getInstance().log("Error while sending to exchange: " + ex) ;
			Debug.getInstance().log(strMessage);
			throw ex;
		}
		if (act.isDebug()) {
			Debug.getInstance().log("RESP: " + sb.toString());
		}
		// The collected text is parsed only after the reader and the response are both closed.
		return DocReader.getInstance().parse(sb.toString(), true);
	}

}
