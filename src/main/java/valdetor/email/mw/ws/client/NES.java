/*
 * Client stub for the remote NES send over an IConnection. It writes the service name "NES", the
 * function "send_1_4" and four arguments. It then reads back either a relayed exception or an
 * optional Result.
 */
package valdetor.email.mw.ws.client;

import valdetor.email.mw.ws.Result;
import valdetor.snp.IConnection;
import valdetor.snp.client.SocketConnection;

public class NES implements valdetor.email.mw.ws.NES {
	IConnection c;
	public NES(IConnection c) {
		this.c = c;
	}
	public NES(String strHost,int nPort) throws Exception {
		c = new SocketConnection(strHost,nPort);		
	}
	/**
	 * Only a SocketConnection is closed and cleared; any other connection stays set.
	 */
	public void closeSocket() throws Exception {
		if ( c instanceof SocketConnection ) {
			SocketConnection s = (SocketConnection)c;
			s.close();
			c=null;
		}
	}	
	/**
	 * Synchronized so that concurrent callers on one stub cannot interleave frames on the shared
	 * connection. A null marker string means the server sent no Result, and then null is returned.
	 */
	public synchronized Result send(String strMailBox,String strIdentity,String strCode,String strSMXML) throws Exception {
		Result _R = null;
		c.startSend();
		c.sendString("NES");
		c.sendString("send_1_4");
		c.sendString(strMailBox);
		c.sendString(strIdentity);
		c.sendString(strCode);
		c.sendString(strSMXML);
		c.endSend();
		c.startReceive();
		c.receiveAndThrowException();
		_R = c.receiveString() == null ? null : new Result(c);
		c.endReceive();
		return _R;
	}
}
