/*
 * Implements IConnection by building each outgoing frame in memory and reading each incoming frame
 * whole before decoding it. Send state (baosSend, dosSend) exists only between startSend and
 * endSend. Receive state (disReceive) exists only from startReceive to endReceive or the next
 * startSend, and calls outside these windows throw IOException. The static readFrame and
 * writeFrame do the framing, which the instance methods apply to the wrapped streams.
 */
package valdetor.snp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * An IConnection over an input and an output stream; the wire format of every snp transport.
 * Each request or reply travels as one frame: a 4-byte length, then that many bytes. Inside a
 * frame, a boolean is one byte (DataOutputStream); a string is a boolean that is false for null,
 * else true followed by the 4-byte length of its UTF-8 bytes and the bytes; the exception marker
 * is a boolean, true followed by the class name and the message as strings. A frame is built in
 * memory and written at endSend; startReceive reads a whole frame, so a request can be given up
 * half read without upsetting the next one. A socket serves one frame after another both ways;
 * an HTTP exchange carries one frame each way.
 */
public class StreamConnection implements IConnection {
	DataInputStream in;
	OutputStream out;
	/**
	 * Non-null only while a frame is being written.
	 */
	ByteArrayOutputStream baosSend;
	DataOutputStream dosSend;
	/**
	 * Holds the frame being read; null means no frame is open, so the next startReceive reads a
	 * new one.
	 */
	DataInputStream disReceive;

	/**
	 * Either stream may be null when that direction is not used here.
	 */
	public StreamConnection(InputStream in, OutputStream out) {
		if (in != null)
			this.in = new DataInputStream(new BufferedInputStream(in));
		if (out != null)
			this.out = new BufferedOutputStream(out);
	}

	public void startSend() throws IOException {
		// Dropping the receive frame here is what lets a server answer without reading every value
		// of the request.
		disReceive = null;
		baosSend = new ByteArrayOutputStream();
		dosSend = new DataOutputStream(baosSend);
	}

	public void sendString(String str) throws IOException {
		DataOutputStream dos = getSend();
		// sendString("ab") writes a true byte, then the int 2, then two bytes, seven bytes in all;
		// null writes a single zero byte.
		dos.writeBoolean(str != null);
		if (str != null) {
			byte[] b = str.getBytes(StandardCharsets.UTF_8);
			dos.writeInt(b.length);
			dos.write(b);
		}
	}

	public void sendBoolean(boolean b) throws IOException {
		getSend().writeBoolean(b);
	}

	public void endSend() throws IOException {
		getSend().flush();
		// The send fields are cleared before writing, so even if writing fails, the next value
		// needs a new startSend.
		byte[] b = baosSend.toByteArray();
		baosSend = null;
		dosSend = null;
		writeFrame(b);
	}

	public void startReceive() throws IOException {
		// A call while a frame is open returns without reading, so a repeated call does not
		// swallow the next frame.
		if (disReceive == null)
			disReceive = new DataInputStream(new ByteArrayInputStream(readFrame()));
	}

	public String receiveString() throws IOException {
		DataInputStream dis = getReceive();
		if (!dis.readBoolean())
			return null;
		int n = dis.readInt();
		// A negative length means the frame is corrupt or misread; a short read means the string
		// runs past the end of the frame.
		if (n < 0)
			throw new IOException("Bad string length " + n);
		byte[] b = dis.readNBytes(n);
		if (b.length != n)
			throw new EOFException();
		return new String(b, StandardCharsets.UTF_8);
	}

	public boolean receiveBoolean() throws IOException {
		return getReceive().readBoolean();
	}

	public void receiveAndThrowException() throws Exception {
		if (receiveBoolean()) {
			String strClass = receiveString();
			String strMessage = receiveString();
			// Only the message crosses, or the class name when the message was null; the receiver
			// gets a plain Exception, never the original class.
			throw new Exception(strMessage != null ? strMessage : strClass);
		}
	}

	public void endReceive() throws IOException {
		disReceive = null;
	}

	public void sendNoException() throws IOException {
		sendBoolean(false);
	}

	public void sendException(Exception ex) throws IOException {
		// A reply of sendNoException followed by sendString("ab") is 8 bytes, and 12 on the wire
		// with its length.
		sendBoolean(true);
		sendString(ex.getClass().getName());
		sendString(ex.getMessage());
	}

	DataOutputStream getSend() throws IOException {
		if (dosSend == null)
			throw new IOException("startSend was not called");
		return dosSend;
	}

	DataInputStream getReceive() throws IOException {
		if (disReceive == null)
			throw new IOException("startReceive was not called");
		return disReceive;
	}

	/**
	 * Writes one frame to the output stream and flushes it.
	 */
	protected void writeFrame(byte[] b) throws IOException {
		// Length and body both go through the BufferedOutputStream and leave together when it is
		// flushed.
		writeFrame(out, b);
		out.flush();
	}

	/**
	 * Reads one frame from the input stream; EOFException when the stream ends before one.
	 */
	protected byte[] readFrame() throws IOException {
		return readFrame(in);
	}

	protected static void writeFrame(OutputStream os, byte[] b) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(b.length);
		dos.write(b);
		dos.flush();
	}

	protected static byte[] readFrame(InputStream is) throws IOException {
		// Avoids a second wrapper when the caller already passes a DataInputStream, as readFrame()
		// does.
		DataInputStream dis = is instanceof DataInputStream ? (DataInputStream)is : new DataInputStream(is);
		// readInt throws EOFException when the stream ends first, which the socket server takes as
		// the client having closed.
		int n = dis.readInt();
		if (n < 0)
			throw new IOException("Bad frame length " + n);
		// readNBytes returns fewer bytes only at the end of the stream, and that is reported as a
		// cut frame.
		byte[] b = dis.readNBytes(n);
		if (b.length != n)
			throw new EOFException("Frame cut short");
		return b;
	}
}
