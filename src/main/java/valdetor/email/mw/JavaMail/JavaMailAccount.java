/*
 * Holds the settings of one mail account and uses them to read folders over POP3 or IMAP and to
 * send messages over SMTP through JavaMail. Settings round-trip through getSettingsXML and
 * setSettings as flat key/value pairs. getStore opens the reading connection lazily and shares it.
 * getFolders walks the folder tree once through that store and wraps each folder that holds
 * messages in a JavaMailFolder that keeps a reference back to this account. send builds a new
 * Session for each call, converts the IMessage through create, and opens and closes its own
 * Transport for that one message.
 */
package valdetor.email.mw.JavaMail;

import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.pop3.POP3SSLStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;

import valdetor.email.IAddress;
import valdetor.email.IFolder;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.IMessageStore;
import valdetor.util.NString;

public class JavaMailAccount implements IMessageStore, IMessageSender
{
	/**
	 * Shared by getStore, getFolders and close; it is null before the first connection and again
	 * after close().
	 */
	Store store = null;
	ArrayList<IFolder> alFolders = null;
	String strFromAddress = "";
	String strClientHost = "server";
	/**
	 * Only the SSL path of getStore reads this port; there a value of 0 is replaced with 993 for
	 * "imap" and 995 for any other method.
	 */
	int nClientPort = 995;
	String strClientMethod = "pop3";
	String strClientUser = "user";
	String strClientPass = "pass";
	boolean bClientSSL = true;
	String strServerHost = "server";
	int nServerPort = 465;
	String strServerUser = "user";
	String strServerPass = "pass";
	boolean bServerSSL = false;
	boolean bServerTLS = false;
	boolean bAutoCCMe = false;
	/**
	 * send reads this only when bServerTLS is on.
	 */
	boolean bSecureLogin = true;
	boolean bDebug = false;

	public String getDescription() { return "SMTP (JavaMail)"; }
	
	public void setFromEMailAddress(String str) { strFromAddress = str; }
	public void setAutoCCMe(boolean b) { bAutoCCMe = b; }
	/**
	 * Always returns null, so callers must handle a null list.
	 */
	public ArrayList<IAddress> getAddresses() throws Exception { return null; }
	
	public void setClientHost(String str) { strClientHost = str; }
	public String getClientHost() { return strClientHost; }
	
	public void setClientMethod(String str) { strClientMethod = str; }
	public String getClientMethod() { return strClientMethod; }
	
	public void setClientUser(String str) { strClientUser = str; }
	public String getClientUser() { return strClientUser; }
	
	public void setClientPassword(String str) { strClientPass = str; }
	public String getClientPassword() { return strClientPass; }
	
	public void setClientSSL(boolean b) { bClientSSL = b; }
	public boolean isClientSSL() { return bClientSSL; }
	
	public void setDebug(boolean b) { bDebug = b; }
	public boolean isDebug() { return bDebug; }
	
	public void setClientPort(int n) { nClientPort = n; }
	public int getClientPort() { return nClientPort; }
	
	public void setServerHost(String str) { strServerHost = str; }
	public String getServerHost() { return strServerHost; }
	
	public void setServerUser(String str) { strServerUser = str; }
	public String getServerUser() { return strServerUser; }
	
	public void setServerPassword(String str) { strServerPass = str; }
	public String getServerPassword() { return strServerPass; }
	
	public void setServerSSL(boolean b) { bServerSSL = b; }
	public boolean isServerSSL() { return bServerSSL; }
	
	public void setServerTLS(boolean b) { bServerTLS = b; }
	public boolean isServerTLS() { return bServerTLS; }
	
	public void setSecureLogin(boolean b) { bSecureLogin = b; }
	public boolean isSecureLogin() { return bSecureLogin; }
	
	public void setServerPort(int n) { nServerPort = n; }
	public int getServerPort() { return nServerPort; }
	
	/**
	 * Booleans are written as "Y" or "N" and ports as decimal text, and passwords are written as
	 * held. bSecureLogin has no key, so it is not saved.
	 */
	public String getSettingsXML() throws Exception 
	{
		HashMap<String,String> h = new HashMap<String, String>();
		h.put("FromAddress", strFromAddress);
		h.put("ClientHost", strClientHost);
		h.put("ClientUser", strClientUser);
		h.put("ClientPassword", strClientPass);
		h.put("ClientMethod", strClientMethod);
		h.put("ClientPort", "" + nClientPort);
		h.put("ClientSSL", bClientSSL ? "Y" : "N");
		h.put("ServerHost", strServerHost);
		h.put("ServerUser", strServerUser);
		h.put("ServerPassword", strServerPass);
		h.put("ServerPort", "" + nServerPort);
		h.put("ServerSSL", bServerSSL ? "Y" : "N");
		h.put("ServerTLS", bServerTLS ? "Y" : "N");
		h.put("Debug", bDebug ? "Y" : "N");
		h.put("AutoCCMe", bAutoCCMe ? "Y" : "N");
		return valdetor.xml.HashMap.getXML(h);
	}

	/**
	 * A key missing from the input makes its string field null, replacing the default.
	 * bSecureLogin is left unchanged. The current store is not reset, so an open connection keeps
	 * the old host until close().
	 */
	public void setSettings(String str) throws Exception 
	{
		HashMap<String,String> h = new HashMap<String, String>();
		valdetor.xml.HashMap.getXML(h, str);
		strFromAddress = h.get("FromAddress");
		strClientHost = h.get("ClientHost");
		strClientUser = h.get("ClientUser");
		strClientPass = h.get("ClientPassword");
		strClientMethod = h.get("ClientMethod");
		nClientPort = valdetor.math.Integer.parse(h.get("ClientPort"));
		bClientSSL = NString.equals(h.get("ClientSSL") , "Y");
		strServerHost = h.get("ServerHost");
		strServerUser = h.get("ServerUser");
		strServerPass = h.get("ServerPassword");
		nServerPort = valdetor.math.Integer.parse(h.get("ServerPort"));
		bServerSSL = NString.equals(h.get("ServerSSL") , "Y");
		bServerTLS = NString.equals(h.get("ServerTLS") , "Y");
		bDebug = NString.equals(h.get("Debug") , "Y");
		bAutoCCMe = NString.equals(h.get("AutoCCMe") , "Y");
	}

	/**
	 * The folder list is built once and cached; a failed build is not kept. close() resets the
	 * store but not this list, so later calls return the folders found on the first connection.
	 */
	public ArrayList<IFolder> getFolders() throws Exception 
	{
		if(alFolders == null)
		{
			// The list is assigned before scanning because scanFolders adds directly to this
			// field.
			alFolders = new ArrayList<IFolder>();
			try
			{
		    	Store js = getStore();
		    	Folder f = js.getDefaultFolder();
		    	scanFolders(f);
			}
			catch(Exception ex)
			{
				alFolders = null;
				throw ex;
			}
		}
		return alFolders;
	}
	
	/**
	 * Walks the tree depth-first, adding each folder before its children. The two type bits are
	 * tested separately because one folder can both hold messages and contain subfolders.
	 */
	void scanFolders(Folder f) throws Exception
	{
	   	if((f.getType() & Folder.HOLDS_MESSAGES) != 0)
	   		alFolders.add(new JavaMailFolder(this, f));
	   	if((f.getType() & Folder.HOLDS_FOLDERS) != 0)
	   	{
	   		Folder[] af = f.list();
	   		for(Folder fs : af)
	   			scanFolders(fs);
	   	}
	}
	
	public IAddress getFromAddress()
	{
		return new JavaAddress(strFromAddress);
	}

	/**
	 * Connects lazily on first use and reuses the connection until close(). A store whose
	 * connection failed is replaced on the next call.
	 */
	Store getStore() throws Exception
	{
    	if(store == null || !store.isConnected())
    	{
			// The protocol comes straight from strClientMethod, and connect is given host and
			// credentials but no port, so nClientPort is not used on this path.
			if(!bClientSSL)
			{
		    	Properties props = new Properties();
		    	Authenticator auth = new SMTPAuthenticator(strClientUser, strClientPass);
		    	Session session = Session.getInstance(props, auth);
				session.setDebug(bDebug);
				store  = session.getStore(strClientMethod);
		        store.connect(strClientHost, strClientUser, strClientPass);
			}
			else
			{
				Properties props = new Properties();
				// Only the exact string "imap" selects IMAP over SSL. Any other value, including
				// "IMAP" in capitals, "pop3" or null, takes the POP3 SSL branch.
				if(strClientMethod != null && strClientMethod.equals("imap"))
    			{
    				// The default is written back to the field, so it is kept by a later
    				// getSettingsXML.
    				if(nClientPort == 0)
    					nClientPort = 993;
    				props.setProperty("mail.store.protocol", "imaps");
    		    	URLName url = new URLName(strClientMethod, strClientHost, nClientPort, "", strClientUser, strClientPass);
    		    	Authenticator auth = new SMTPAuthenticator(strClientUser, strClientPass);
    		    	Session session = Session.getInstance(props, auth);
					session.setDebug(bDebug);   		    	
    		    	store = new IMAPSSLStore(session, url);
    			}
    			else
    			{
    				if(nClientPort == 0)
    					nClientPort = 995;
    		    	// The SSL socket factory makes the POP3 connection encrypted, and setting
    		    	// fallback to "false" stops a retry over a plain socket if SSL fails.
    		    	props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
  		    		props.setProperty("mail.pop3.socketFactory.fallback", "false");
    		    	props.setProperty("mail.pop3.port",  "" + nClientPort);
    		    	props.setProperty("mail.pop3.socketFactory.port", "" + nClientPort);
    		    	URLName url = new URLName(strClientMethod, strClientHost, nClientPort, "", strClientUser, strClientPass);
    		    	Authenticator auth = new SMTPAuthenticator(strClientUser, strClientPass);
    		    	Session session = Session.getInstance(props, auth);
					session.setDebug(bDebug);
    		    	store = new POP3SSLStore(session, url);
    			}
		        // The no-argument connect takes host, port and credentials from the URLName given
		        // to the store.
		        store.connect();
			}
    	}
    	return store;
	}
	
	/**
	 * Both send implementations build their MimeMessage through this one hook.
	 */
	protected Message create(javax.mail.Session session, IMessage msg) throws Exception
	{
	    return EMLWriter.getInstance().conv(session, msg);
	}
	
	
	public boolean send(IMessage msg) throws Exception
	{
	    // The activation framework looks up content handlers through the context class loader. The
	    // mailcap lines register the JavaMail handlers on the process-wide default command map,
	    // and they are added again on every send.
	    Thread.currentThread().setContextClassLoader (this.getClass().getClassLoader ());
	    MailcapCommandMap mc = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
	    mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
	    mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
	    mc.addMailcap("plain/text;; x-java-content-handler=com.sun.mail.handlers.text_plain");
	    mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
	    mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
	    mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");

	    // The From address is filled in before the auto-CC check, so a default From address is
	    // also copied to CC.
	    if(msg.getFromAddress() == null || NString.blank(msg.getFromAddress().getEMail()))
	    	msg.setFrom(getFromAddress());
		if(bAutoCCMe && msg.getFromAddress() != null)
			msg.addCC(msg.getFromAddress());
		Properties props = new Properties();
		// SSL turns on implicit TLS from the start of the connection. TLS turns on STARTTLS
		// instead, and only under TLS does bSecureLogin add the SSL socket factory.
		if(bServerSSL){ 
            props.put("mail.smtp.ssl.enable", "true"); 
        } 
        if(bServerTLS){ 
        	props.put("mail.smtp.starttls.enable", "true");
	        if(bSecureLogin){ 
	            props.put("mail.smtp.EnableSSL.enable", "true");
            	props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	        }
        } 
    	// The session authenticator takes the client credentials. The explicit connect calls below
    	// pass the server user and password.
    	Authenticator auth = new SMTPAuthenticator(strClientUser, strClientPass);
    	Session session = Session.getInstance(props, auth);
		session.setDebug(bDebug);

	    // The message is built with this session, so it carries the session's properties.
	    Message msgNew = create(session, msg);

		if(bServerSSL)
		{	    
			Transport transport = session.getTransport("smtps"); 
		    transport.connect(strServerHost, nServerPort, strServerUser, strServerPass);
		    try
		    {
		    	// The recipients come from the converted message, so any CC added above is
		    	// included. The finally block closes the transport even if sending fails.
		    	transport.sendMessage(msgNew, msgNew.getAllRecipients());
		    }
		    finally
		    {
		    	transport.close();
		    }
		}
		else
		{	    
			Transport transport = session.getTransport("smtp"); 
			// When the server user is blank, host and port are put into props and connect() is
			// called with no arguments.
			if(!NString.blank(strServerUser))
			    transport.connect(strServerHost, nServerPort, strServerUser, strServerPass);
			else
			{
				props.put("mail.smtp.host", strServerHost); 
				props.put("mail.smtp.port", "" + nServerPort);
			    transport.connect();
			}
		    try
		    {
		    	transport.sendMessage(msgNew, msgNew.getAllRecipients());
		    }
		    finally
		    {
		    	transport.close();
		    }
		}
		// This is set only after sendMessage returns; if sending throws, no sent date is recorded.
		msg.setDateSent(new java.util.Date());
		return true;
	}
	
	public void close() throws Exception
	{
		if(store != null)
		{
			// If close throws, store keeps its reference. getStore still replaces it once it
			// reports being disconnected.
			store.close();
			store = null;
		}
	}
	
}
