/*
 * Carries a send outcome flag and message across an IConnection. _send writes the boolean and then
 * the string, and _receive reads them in that same order, so the two methods must change together.
 */
package valdetor.email.mw.ws;

import java.io.IOException;

import valdetor.snp.IConnection;

public class Result {
	private boolean bSent;
	private String strMessage;
	
	public Result() {		
	}
	public Result(IConnection c) throws IOException {
		_receive(c);		
	}
	
	public boolean getbSent() {
		return bSent;
	}
	public void setbSent(boolean b) {
		bSent = b;
	}
	
	public String getstrMessage() {
		return strMessage;
	}
	public void setstrMessage(String str) {
		strMessage = str;
	}
	
	public void _receive(IConnection c) throws IOException {
		bSent = c.receiveBoolean();
		strMessage = c.receiveString();		
	}
	public void _send(IConnection c) throws IOException {
		c.sendBoolean(bSent);
		c.sendString(strMessage);		
	}	
}
