/*
 * Sends messages to a remote NES service through the client NES stub. Both constructors build the
 * endpoint by appending /NES/NES, either to the URL the Locator finds or to a given server string.
 * send(IMessage) serializes with XMLWriter and sends the stored mailbox, identity class name and
 * code. setMailBox, setIdentityClass and setCode therefore need to be called before it.
 */
package valdetor.email.mw.ws;

import java.net.URL;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.mw.XMLWriter;
import valdetor.locator.Locator;
import valdetor.locator.ServerProperties;
import valdetor.snp.client.URLConnection;

public class NESAccount implements IMessageSender {
	valdetor.email.mw.ws.client.NES nes;
	String strMailBox;
	Class c;
	String strCode;
	/**
	 * Throws if the Locator has no entry for ValdetorEmailService. Otherwise /NES/NES is appended to
	 * its URL.
	 */
	public NESAccount() throws Exception {
		Locator l = Locator.getInstance();
		ServerProperties sp = l.locateServer("ValdetorEmailService");
		if ( sp!=null ) {
			URL url = new URL(sp.getURL()+"/NES/NES");
			URLConnection urlc = new URLConnection(url);
			nes = new valdetor.email.mw.ws.client.NES(urlc);
			return;
		}
		throw new Exception("Unable to locate Valdetor Email Service.");
	}
	public NESAccount(String strServer) throws Exception {
		URL url = new URL(strServer+"/NES/NES");
		URLConnection urlc = new URLConnection(url);
		nes = new valdetor.email.mw.ws.client.NES(urlc);
	}
	/**
	 * A Result with bSent false is turned into an exception carrying the server's message. So when
	 * this method returns, it returns true.
	 */
	public boolean send(String strMailBox,String strIdentity,String strCode,String strSMXML) throws Exception {
		Result r = nes.send(strMailBox, strIdentity, strCode, strSMXML);
		if ( r.getbSent()==false )
			throw new Exception(r.getstrMessage());
		return r.getbSent();
	}
	/**
	 * Takes explicit values instead of the stored fields. The identity sent is the class's fully
	 * qualified name.
	 */
	public boolean send(String strMailBox,Class c,String strCode,IMessage msg) throws Exception {
		String strSMXML = XMLWriter.getInstance().getXML(msg);
		return send(strMailBox,c.getName(),strCode,strSMXML);
	}
	public String getMailBox() {
		return strMailBox;
	}
	public void setMailBox(String strMailBox) {
		this.strMailBox=strMailBox;
	}
	public Class getIdentityClass() {
		return c;
	}
	public void setIdentityClass(Class c) {
		this.c = c;
	}
	public String getCode() {
		return strCode;
	}
	public void setCode(String strCode) {
		this.strCode = strCode;
	}
	public String getDescription() {
		return "NES mailbox " + strMailBox;
	}
	public IAddress getFromAddress() {
		return null;
	}
	/**
	 * Requires the identity class to be set; with c null, c.getName() throws NullPointerException.
	 */
	public boolean send(IMessage msg) throws Exception {
		String strSMXML = XMLWriter.getInstance().getXML(msg);
		return send(strMailBox,c.getName(),strCode,strSMXML);
	}	
}
