/*
 * Adapts a TCP socket to the stream-based snp connection: the superclass reads and writes frames
 * on the socket's own streams, and close shuts the socket, which also ends those streams.
 */
package valdetor.snp.client;

import java.io.IOException;
import java.net.Socket;

import valdetor.snp.StreamConnection;

/**
 * The client end of an snp connection over a TCP socket, which carries one request after another
 * until close.
 */
public class SocketConnection extends StreamConnection {
	Socket socket;

	public SocketConnection(String strHost, int nPort) throws IOException {
		this(new Socket(strHost, nPort));
	}

	SocketConnection(Socket socket) throws IOException {
		super(socket.getInputStream(), socket.getOutputStream());
		this.socket = socket;
	}

	public void close() throws IOException {
		socket.close();
	}
}
