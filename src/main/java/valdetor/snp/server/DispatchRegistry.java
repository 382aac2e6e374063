/*
 * Maps service names to handlers in one process-wide registry and serves a request by reading its
 * leading service name and handing the rest of the connection to that handler. Handler failures
 * become an exception reply, while connection errors propagate so the caller can stop serving that
 * connection.
 */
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
	/**
	 * A concurrent map, so services can be registered while requests are being served on other
	 * threads.
	 */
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
	 * service is unknown, or its dispatch throws anything but an IOException (the connection
	 * failing), the exception is sent as the reply, so the client's receiveAndThrowException
	 * throws it. Throws when no request can be read (EOFException when the stream ends first) and
	 * when the reply cannot be written.
	 */
	public void dispatch(IEnvironment env, IConnection c) throws Exception {
		c.startReceive();
		String strService = c.receiveString();
		try {
			// A null name is treated as unknown, because ConcurrentHashMap.get throws on a null
			// key.
			IDispatch d = strService == null ? null : hmDispatch.get(strService);
			if (d == null)
				throw new Exception("Unknown service: " + strService);
			d.dispatch(env, c);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			// Ends the request before starting the error reply, the same receive-then-send order a
			// handler follows.
			c.endReceive();
			c.startSend();
			c.sendException(ex);
			c.endSend();
		}
	}
}
