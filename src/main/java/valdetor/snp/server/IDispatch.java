/*
 * Defines the per-service handler that DispatchRegistry looks up by name and calls with the
 * connection positioned just after the service name.
 */
package valdetor.snp.server;

import valdetor.snp.IConnection;
import valdetor.snp.IEnvironment;

/**
 * The server side of one service. DispatchRegistry calls it for each request naming the service,
 * after reading that name; it reads the rest of the request from the connection and sends the
 * reply.
 */
public interface IDispatch {
	void dispatch(IEnvironment env, IConnection c) throws Exception;
}
