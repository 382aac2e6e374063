/*
 * Holds the settings for one Exchange account (address, login, server, automatic CC and BCC
 * addresses, debug flag), saves and loads them as XML, and acts as both message store and sender.
 * Sending and contact work go to a new EmailSender or Contacts built around this object for each
 * call, and those read the settings back through the getters.
 */
package valdetor.email.mw.exchange;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import valdetor.email.IAddress;
import valdetor.email.IContact;
import valdetor.email.IFolder;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.IMessageStore;
import valdetor.email.mw.sm.SAddress;
import valdetor.util.NString;

public class ExchangeAccount implements IMessageStore, IMessageSender 
{
	private String strEmail;
	private String strUser;
	private String strPassword;
	private String strDomain;
	private String strServer;
	private String strAutoCC;
	private String strAutoBCC;
	private boolean bDebug = false;
	
	@Override
	public String getDescription()
	{
		return "Microsoft Exchange";
	}
	
	public void setServer(String strServer)
	{
		this.strServer = strServer;
	}
	public String getServer()
	{
		return strServer;
	}

	public void setEmail(String strEmail)
	{
		this.strEmail = strEmail;
	}
	public String getEmail()
	{
		return strEmail;
	}

	public void setAutoBCC(String strAutoBCC)
	{
		this.strAutoBCC = strAutoBCC;
	}
	public String getAutoBCC()
	{
		return strAutoBCC;
	}

	public void setAutoCC(String strAutoCC)
	{
		this.strAutoCC = strAutoCC;
	}
	public String getAutoCC()
	{
		return strAutoCC;
	}

	public void setUser(String strUser)
	{
		this.strUser = strUser;
	}
	public String getUser()
	{
		return strUser;
	}
	
	public void setPassword(String strPassword)
	{
		this.strPassword = strPassword;
	}
	public String getPassword()
	{
		return strPassword;
	}
	
	public void setDomain(String strDomain)
	{
		this.strDomain = strDomain;
	}
	public String getDomain()
	{
		return strDomain;
	}
	
	public void setDebug(boolean bDebug)
	{
		this.bDebug = bDebug;
	}
	public boolean isDebug()
	{
		return bDebug;
	}
	
	/**
	 * The map keys must match those read in setSettings. The password is stored alongside the
	 * other fields, and debug is written as Y or N.
	 */
	public String getSettingsXML() throws Exception
	{
		HashMap<String, String> h = new HashMap<String, String>();
		h.put("EmailAddress", strEmail);
		h.put("Server", strServer);
		h.put("User", strUser);
		h.put("Password", strPassword);
		h.put("Domain", strDomain);
		h.put("AutoCC", strAutoCC);
		h.put("AutoBCC", strAutoBCC);
		
		h.put("Debug", bDebug ? "Y" : "N");
		
		return valdetor.xml.HashMap.getXML(h);
	}

	/**
	 * Every field is replaced, so a key missing from the XML sets that field to null. Debug
	 * differs: only Y turns it on, and any other or missing value leaves the current flag as it
	 * was.
	 */
	public void setSettings(String str) throws Exception
	{
		HashMap<String, String> h = new HashMap<String, String>();
		valdetor.xml.HashMap.getXML(h, str);
		
		strEmail = h.get("EmailAddress");
		strServer = h.get("Server");
		strUser = h.get("User");
		strPassword = h.get("Password");
		strDomain = h.get("Domain");
		strAutoCC = h.get("AutoCC");
		strAutoBCC = h.get("AutoBCC");
		
		String strDebug = h.get("Debug");
		if (strDebug != null && strDebug.equals("Y"))
			bDebug = true;
	}

	@Override
	public ArrayList<IFolder> getFolders() throws Exception
	{
		return null;
	}
	
	protected URL getURL() throws Exception
	{
		String strURL = "";
		
		if (!NString.blank(strServer))
		{
			if (!strServer.startsWith("http"))
				strURL = "https://";
			strURL += strServer;
		}
		return new URL(strURL);
	}
	
	@Override
	public IAddress getFromAddress()
	{
		// With no address configured there is no sender, so null is returned rather than an empty
		// address.
		if (NString.blank(strEmail))
			return null;
		
		return new SAddress(strEmail);
	}
	
	@Override
	public boolean send(IMessage msg) throws Exception
	{
		EmailSender es = new EmailSender(this);
		es.send(msg);
		
		// Returns true whenever EmailSender.send returns; failures reach the caller only as
		// exceptions.
		return true;
	}

	public void createContact(IContact ct) throws Exception
	{
		Contacts es = new Contacts(this);
		es.createContact(ct);
	}

	public void updateContact(IContact ct) throws Exception
	{
		Contacts es = new Contacts(this);
		es.updateContact(ct);
	}

	public void deleteContact(IContact ct) throws Exception
	{
		Contacts es = new Contacts(this);
		es.deleteContact(ct);
	}

	public List<IContact> getContacts() throws Exception
	{
		Contacts es = new Contacts(this);
		return es.getContacts();
	}

	public void discoverServer()
	{
	}
	
}
