/*
 * Carries snp frames over HTTP rather than over a lasting stream: writeFrame encodes the frame
 * into memory, posts it at once and stores the whole reply body, and readFrame decodes that stored
 * body. The two calls must alternate, one write then one read, because each read consumes the
 * stored reply and each new write discards any unread one.
 */
package valdetor.snp.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import valdetor.snp.StreamConnection;

/**
 * The client end of an snp connection over HTTP: each request (startSend to endSend) is one POST
 * to the URL whose body is the request's frame, and the reply's body, a frame too, is what the
 * following startReceive to endReceive reads. A status other than 200 throws an IOException.
 */
public class URLConnection extends StreamConnection {
	URL url;
	byte[] bReply;

	public URLConnection(URL url) {
		// The superclass gets no streams; both frame methods below are overridden to go through
		// HTTP.
		super(null, null);
		this.url = url;
	}

	/**
	 * POSTs the frame and keeps the reply for readFrame.
	 */
	protected void writeFrame(byte[] b) throws IOException {
		// Cleared first, so a failed POST leaves no earlier reply for the next readFrame to
		// return.
		bReply = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(b.length + 4);
		writeFrame(baos, b);
		byte[] bBody = baos.toByteArray();
		HttpURLConnection hc = (HttpURLConnection)url.openConnection();
		try {
			hc.setRequestMethod("POST");
			hc.setConnectTimeout(30000);
			hc.setRequestProperty("Content-Type", "application/octet-stream");
			hc.setDoOutput(true);
			// A fixed length lets the body stream out without buffering and sends a Content-Length
			// header.
			hc.setFixedLengthStreamingMode(bBody.length);
			try (OutputStream os = hc.getOutputStream()) {
				os.write(bBody);
			}
			int nStatus = hc.getResponseCode();
			if (nStatus != 200)
				throw new IOException("HTTP status " + nStatus + " " + hc.getResponseMessage() + " from " + url);
			try (InputStream is = hc.getInputStream()) {
				bReply = is.readAllBytes();
			}
		} finally {
			hc.disconnect();
		}
	}

	protected byte[] readFrame() throws IOException {
		if (bReply == null)
			throw new IOException("No reply: nothing was sent");
		byte[] b = bReply;
		bReply = null;
		return readFrame(new ByteArrayInputStream(b));
	}
}
