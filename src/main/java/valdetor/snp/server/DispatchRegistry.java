package valdetor.snp.server;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import valdetor.snp.IConnection;
import valdetor.snp.IEnvironment;

/**
 * The services a server offers, by name, and the serving of one request. A server serves a
 * request by handing its server-side connection (a valdetor.snp.StreamConnection over the
 * request's input and the reply's output) to dispatch: over HTTP once per exchange, over a socket
 * again and again until dispatch throws EOFException because the client closed the socket.
 */
public class DispatchRegistry {
	static DispatchRegistry registry = new DispatchRegistry();
	ConcurrentHashMap<String, IDispatch> hmDispatch = new ConcurrentHashMap<String, IDispatch>();

	public static DispatchRegistry getInstance() {
		return registry;
	}

	/**
	 * Registers the service under the name clients send first; a later one with the same name
	 * replaces it.
	 */
	public void setDispatch(String strService, IDispatch d) {
		hmDispatch.put(strService, d);
	}

	/**
	 * Serves one request: reads the service name and calls that service's dispatch. If the
	 * service is unknown, or its dispatch throws before it has sent its reply, the exception is
	 * sent as the reply, so the client's receiveAndThrowException throws it. Throws when no
	 * request can be read (EOFException when the stream ends first) and when the reply cannot be
	 * written.
	 */
	public void dispatch(IEnvironment env, IConnection c) throws Exception {
		c.startReceive();
		String strService = c.receiveString();
		Watch w = new Watch(c);
		try {
			IDispatch d = strService == null ? null : hmDispatch.get(strService);
			if (d == null)
				throw new Exception("Unknown service: " + strService);
			d.dispatch(env, w);
		} catch (Exception ex) {
			if (w.bAnswered)
				throw ex;
			c.endReceive();
			c.startSend();
			c.sendException(ex);
			c.endSend();
		}
	}

	/**
	 * Passes every call on, noting whether a reply has gone out.
	 */
	static class Watch implements IConnection {
		IConnection c;
		boolean bAnswered = false;

		Watch(IConnection c) {
			this.c = c;
		}

		public void startSend() throws IOException {
			c.startSend();
		}

		public void sendString(String str) throws IOException {
			c.sendString(str);
		}

		public void sendBoolean(boolean b) throws IOException {
			c.sendBoolean(b);
		}

		public void endSend() throws IOException {
			// Once the reply has started to go out, no other can follow it.
			bAnswered = true;
			c.endSend();
		}

		public void startReceive() throws IOException {
			c.startReceive();
		}

		public String receiveString() throws IOException {
			return c.receiveString();
		}

		public boolean receiveBoolean() throws IOException {
			return c.receiveBoolean();
		}

		public void receiveAndThrowException() throws Exception {
			c.receiveAndThrowException();
		}

		public void endReceive() throws IOException {
			c.endReceive();
		}

		public void sendNoException() throws IOException {
			c.sendNoException();
		}

		public void sendException(Exception ex) throws IOException {
			c.sendException(ex);
		}
	}
}
