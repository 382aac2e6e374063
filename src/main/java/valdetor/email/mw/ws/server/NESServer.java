/*
 * Runs a server that sends mail for remote clients over two transports at once. The account is
 * restored from the settings file and made the default sender, and the dispatch object is created,
 * before either listener starts, so no request can arrive earlier. Both transports pass a
 * StreamConnection to the shared DispatchRegistry with a null environment. HTTP carries one frame
 * per exchange, while each socket client gets its own thread serving frames in a row.
 */
package valdetor.email.mw.ws.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import valdetor.email.EMail;
import valdetor.email.mw.JavaMail.JavaMailAccount;
import valdetor.io.RWFile;
import valdetor.snp.StreamConnection;
import valdetor.snp.server.DispatchRegistry;
import valdetor.util.Debug;

/**
 * Starts the NES remote send service: messages go out through a JavaMailAccount restored from
 * the settings XML file named first on the command line. Requests are served over HTTP at
 * /NES/NES on the port named second (default 8085), for NESAccount, and over a plain socket on
 * the port named third (default 8086), for ws.client.NES(host, port).
 * Usage: NESServer settings.xml [httpPort [socketPort]]
 */
public class NESServer {
	public static void main(String[] args) throws Exception {
		JavaMailAccount account = new JavaMailAccount();
		// The settings path is required: with no arguments, args[0] throws before anything starts.
		account.setSettings(RWFile.readString(new File(args[0])));
		EMail.getInstance().setDefaultSender(account);
		new NES_dispatch(new NES_impl());

		// Over HTTP each POST carries one request; the reply is built before it is sent.
		HttpServer http = HttpServer.create(new InetSocketAddress(port(args, 1, 8085)), 0);
		// The handler buffers the whole reply so the status and exact length can be sent first;
		// with no executor set, the server handles exchanges one at a time on its own thread.
		http.createContext("/NES/NES", ex -> {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				DispatchRegistry.getInstance().dispatch(null, new StreamConnection(ex.getRequestBody(), baos));
				ex.sendResponseHeaders(200, baos.size());
				ex.getResponseBody().write(baos.toByteArray());
			} catch (Exception e) {
				Debug.getInstance().log(e);
				// A length of -1 sends the 500 status with no body; the exception itself is only
				// logged.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		http.start();

		// Over a socket one request follows another until the client closes it.
		ServerSocket ss = new ServerSocket(port(args, 2, 8086));
		// The accept loop runs on its own thread so main can return, and each accepted socket gets
		// a further thread; the loop ends only when accept throws.
		new Thread(() -> {
			try {
				for (;;) {
					Socket s = ss.accept();
					new Thread(() -> serve(s)).start();
				}
			} catch (Exception e) {
				Debug.getInstance().log(e);
			}
		}).start();
		// Both ports are read back from the listeners, so a port argument of 0 prints the port the
		// system chose.
		System.out.println("NES server: http://localhost:" + http.getAddress().getPort() + "/NES/NES, socket port " + ss.getLocalPort());
	}

	static int port(String[] args, int i, int nDefault) {
		// A port argument that is not a number throws NumberFormatException.
		return args.length > i ? Integer.parseInt(args[i]) : nDefault;
	}

	static void serve(Socket s) {
		// An EOFException, raised when the client closes between frames, ends the loop quietly;
		// try closes the socket in every case.
		try (s) {
			StreamConnection c = new StreamConnection(s.getInputStream(), s.getOutputStream());
			for (;;)
				DispatchRegistry.getInstance().dispatch(null, c);
		} catch (EOFException e) {
		} catch (Exception e) {
			Debug.getInstance().log(e);
		}
	}
}
