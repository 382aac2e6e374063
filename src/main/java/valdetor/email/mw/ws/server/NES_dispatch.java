/*
 * Server side of the NES protocol. The constructor registers this object under "NES" in
 * DispatchRegistry, and dispatch routes the received function name to its handler.
 * dispatch_send_1_4 reads the four arguments in the client's order and calls NES_impl. Its reply
 * is no-exception plus "$" and the Result fields, or a null string when there is no Result, or the
 * caught exception.
 */
package valdetor.email.mw.ws.server;

import valdetor.email.mw.ws.Result;
import valdetor.snp.IConnection;
import valdetor.snp.IEnvironment;
import valdetor.snp.server.DispatchRegistry;
import valdetor.snp.server.IDispatch;

public class NES_dispatch implements IDispatch {
	NES_impl impl;
	public NES_dispatch(NES_impl impl) {
		this.impl = impl;
		DispatchRegistry.getInstance().setDispatch("NES",this);
	}
	public void dispatch(IEnvironment env,IConnection c) throws Exception {
		final String strFunction = c.receiveString();		
		// Only send_1_4 is recognized; any other name throws.
		if ( strFunction.equals("send_1_4") ) {
			dispatch_send_1_4(env,c);
			return;
		}		
		throw new Exception("Unknown function: "+strFunction);
	}
	void dispatch_send_1_4(IEnvironment env,IConnection c) throws Exception {
		c.startReceive();
		String strMailBox = c.receiveString();
		String strIdentity = c.receiveString();
		String strCode = c.receiveString();
		String strSMXML = c.receiveString();
		c.endReceive();
		try {
			Result _R = impl.send(env,strMailBox,strIdentity,strCode,strSMXML);
			c.startSend();
			c.sendNoException();
			// The null or "$" marker tells the client whether Result fields follow.
			if ( _R==null ) c.sendString(null);
			else {
				c.sendString("$");
				_R._send(c);
			}
			c.endSend();
		} catch( Exception ex ) {
			c.startSend();
			c.sendException(ex);
			c.endSend();
		}
	}	
}
