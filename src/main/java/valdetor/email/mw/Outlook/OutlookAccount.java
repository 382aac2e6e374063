/*
 * Sends mail, looks up contacts and exposes one folder by driving Outlook over COM through JACOB.
 * The send method tries three routes in turn: a safe mail item wrapping a new Outlook item, a bare
 * Outlook item, and finally a generated script run as a separate process. The first two routes
 * share sendCOM, which fills subject, body, attachments, recipients, importance and read receipt,
 * then calls Send. The folder list, contact list and sender name are cached in fields after their
 * first lookup and are not refreshed afterwards. The constructor also registers a drag-and-drop
 * handler for Outlook mail.
 */
package valdetor.email.mw.Outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import valdetor.email.IAddress;
import valdetor.email.IAddressLookup;
import valdetor.email.IFolder;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.IMessageSender;
import valdetor.email.IMessageStore;
import valdetor.email.mw.sm.SAddress;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.swing.dnd.DropToFileRegistry;
import valdetor.util.Debug;
import valdetor.util.NString;

public class OutlookAccount implements IMessageStore, IMessageSender, IAddressLookup 
{
	boolean bOutlookDirect = false;
	/**
	 * Both lists stay null until the first getFolders or getAddresses call builds them; nothing
	 * clears them later.
	 */
	ArrayList<IFolder> alFolders = null;
	ArrayList<IAddress> alAddresses = null;
	
	/**
	 * Set through setFromEMailAddress or filled lazily by getFromAddress; once non-null, Outlook
	 * is not asked again.
	 */
	String strFromAddress = null;
	boolean bDebug = false;
	
	public OutlookAccount()
	{
		// Each new account registers its own OutlookDropToFile handler with the shared registry.
		DropToFileRegistry.getInstance().register(new OutlookDropToFile());
	}
	public String getDescription() { return "Microsoft Outlook (COM or Script)"; }
	public void setFromEMailAddress(String strAddress) { strFromAddress = strAddress; }
	
	public void setDebug(boolean b) { bDebug = b; }
	public boolean isDebug() { return bDebug; }
	
	public String getSettingsXML() throws Exception 
	{ 
		HashMap<String, String> settings = new HashMap<String, String>();
		// Debug is stored as Y or N, matching the check in setSettings.
		settings.put("Debug", bDebug ? "Y" : "N");
		return valdetor.xml.HashMap.getXML(settings);
	}
	public void setSettings(String strXML) throws Exception 
	{
		HashMap<String, String> settings = new HashMap<String, String>();
		valdetor.xml.HashMap.getXML(settings, strXML);
		// Any value other than exactly Y switches debug off.
		bDebug = NString.equals(settings.get("Debug"), "Y");
	}

	/* (non-Javadoc)
	 * @see valdetor.email.IMessageStore#getFolders()
	 */
	@Override
	public ArrayList<IFolder> getFolders() throws Exception 
	{ 
		// The list always holds exactly one folder, the one selected in Outlook.
		if(alFolders == null)
		{
			alFolders = new ArrayList<IFolder>();
			alFolders.add(new OutlookSelectedFolder());
		}

		return alFolders; 
	}
	// Dispatch.call signatures differ between JACOB versions, so pick the overload by reflection
	Variant call(Dispatch dispatch, String strMethod, Object oArg) throws Exception
	{
		// Matches public methods by their full signature text, so the first of the two overloads
		// found is used. The array form wraps the single argument in a one-element array. Returns
		// null when neither signature exists.
		for(Method m : Dispatch.class.getMethods())
		{
			String strName = m.toString();
			if(strName.equals("public static com.jacob.com.Variant com.jacob.com.Dispatch.call(com.jacob.com.Dispatch,java.lang.String,java.lang.Object[])"))
			{
				System.out.println("M: " + m);
				Object[] av = new Object[1];
				av[0] = oArg;
				return (Variant)m.invoke(null, dispatch, strMethod, av);
			}
			else if(strName.equals("public static com.jacob.com.Variant com.jacob.com.Dispatch.call(com.jacob.com.Dispatch,java.lang.String,java.lang.Object)"))
			{
				System.out.println("M: " + m);
				return (Variant)m.invoke(null, dispatch, strMethod, oArg);
			}
		}
		return null;
	}
	Variant call(Dispatch dispatch, String strMethod, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception
	{
		// Same search as the one-argument version, but it forwards four arguments, either as a
		// four-element array or as four separate parameters.
		for(Method m : Dispatch.class.getMethods())
		{
			String strName = m.toString();
			if(strName.equals("public static com.jacob.com.Variant com.jacob.com.Dispatch.call(com.jacob.com.Dispatch,java.lang.String,java.lang.Object[])"))
			{
				System.out.println("M: " + m);
				Object[] av = new Object[4];
				av[0] = arg1;
				av[1] = arg2;
				av[2] = arg3;
				av[3] = arg4;
				return (Variant)m.invoke(null, dispatch, strMethod, av);
			}
			else if(strName.equals("public static com.jacob.com.Variant com.jacob.com.Dispatch.call(com.jacob.com.Dispatch,java.lang.String,java.lang.Object,java.lang.Object,java.lang.Object,java.lang.Object)"))
			{
				System.out.println("M: " + m);
				return (Variant)m.invoke(null, dispatch, strMethod, arg1, arg2, arg3, arg4);
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see valdetor.email.IMessageStore#getFromAddress()
	 */
	@Override
	public IAddress getFromAddress() 
	{
		// Only reached while no sender is known.
		if(strFromAddress == null)
		{
			try
			{
				Outlook ol = Outlook.getFreshInstance();
				Dispatch session = ol.getSession();
				Dispatch accounts = Dispatch.get(session,"Accounts").toDispatch();
				Variant count = Dispatch.get(accounts,"Count");
				// Set before the loop, so with zero accounts the name stays Outlook User.
				strFromAddress = "Outlook User";
	
				int nCount = count.toInt();
				// COM collections are 1-based. Each pass overwrites the name, so with accounts A
				// then B the result is B's DisplayName.
				for( int n = 1; n <= nCount; n++ ) 
				{
					Dispatch account = call(accounts, "Item", new Variant( n ) ).toDispatch();
					Variant address = Dispatch.get(account, "DisplayName");
					strFromAddress = address.toString();
				}
				ol.release();
			}
			catch( Exception ex )
			{
				Debug.getInstance().log(ex);
				// Any COM failure is logged, and this default is cached just like a real name.
				strFromAddress = "Outlook User";
			}
		}
		return new SAddress(strFromAddress);
	}
	
	/**
	 * Get the addresses.
	 * 
	 * @return the addresses
	 * @throws Exception the exception
	 */
	public ArrayList<IAddress> getAddresses() throws Exception
	{
		if(alAddresses == null)
		{
			Outlook ol = Outlook.getFreshInstance();

			alAddresses = new ArrayList<IAddress>();
			Dispatch session = ol.getSession();
			// Reads the address list named Contacts from the session.
			Dispatch pab = call(session, "AddressLists", new Variant("Contacts") ).toDispatch();
			Dispatch entries = Dispatch.get(pab, "AddressEntries").toDispatch();
			Variant count = Dispatch.get(entries,"Count");

			int nCount = count.toInt();
			for(int n=1;n<=nCount;n++)
			{
				Dispatch ae = call(entries, "Item", new Variant( n ) ).toDispatch();

				// A failing entry is logged and skipped, so one bad contact does not stop the rest
				// of the list.
				try
				{
					Variant address = Dispatch.get(ae, "Address");
					Variant name = Dispatch.get(ae, "Name");
					
					alAddresses.add(new OutlookAddress(name.toString(),address.toString()));
				}
				catch( Exception ex )
				{
					Debug.getInstance().log(ex);
				}
			}

			ol.release();
		}
		return alAddresses;
	}

	public ArrayList<IAddress> getAddress(Component cmp) throws Exception
	{
		return null;
	}
	public ArrayList<IAddress> getAddressLike(Component cmp, String strStartsWith) throws Exception 
	{
		ArrayList<IAddress> al = new ArrayList<IAddress>();
		// The match is a case-insensitive prefix match: "jo" matches "John Smith" but not "Mary
		// Jones". An empty prefix matches every address.
		strStartsWith = strStartsWith.toUpperCase();
		
		for(IAddress address : getAddresses())
		{
			if(address.getFullName().toUpperCase().startsWith(strStartsWith))
			{
				al.add(address);
			}
		}
		return al;
	}
	
	void log(String strMessage)
	{
		// Messages are written only in debug mode.
		if(bDebug)
		{
			Debug.getInstance().log(strMessage);
		}
	}
	/**
	 * Each route runs only if the previous one threw. Only an exception from the script route
	 * reaches the caller; otherwise the method returns true.
	 */
	public boolean send(IMessage msg) throws Exception 
	{
		try
		{
			log("Trying redemption.");
			sendOutlookRedemption(msg);
		}
		catch(Exception ex)
		{
			System.out.println(ex.toString());
			try
			{
				log("Trying Outlook direct");
				sendOutlookDirect(msg);

				bOutlookDirect = true;
			}
			catch(Exception ex2)
			{
				System.out.println(ex2.toString());
				log("Trying Outlook via script");
				sendScript(msg);
			}		
		}

		return true;
	}
	/**
	 * The sender is set before any COM object is created, so it is in place even if a later step
	 * fails.
	 */
	public void sendOutlookRedemption(IMessage msg) throws Exception
	{
		// Fix up sender
		msg.setFrom(getFromAddress());
		
		if(bDebug)
		{
			System.out.println("sendOutlookRedemption()");			
		}

		// Redemption safe mail item
		ActiveXComponent comRD = new ActiveXComponent("ISTAD_RD.SafeMailItem");
		Dispatch oRD = comRD.getObject();

		// Outlook Object
		ActiveXComponent comOL = new ActiveXComponent("Outlook.Application");
		Dispatch oOL = comOL.getObject();
		
		// Get mapi namespace
		Dispatch.invoke(oOL, "GetNameSpace", Dispatch.Get, new Object[] { "MAPI" }, new int[1]).toDispatch();

		// Mail Item
		Dispatch oMI = Dispatch.invoke(oOL, "CreateItem", Dispatch.Get, new Object[] { "0" }, new int[1]).toDispatch();

		// Wraps the Outlook mail item in the safe item, so sendCOM writes every property and calls
		// Send through the wrapper.
		Dispatch.put(oRD, "Item", oMI);

		sendCOM(msg, oRD);
	}
	public void sendOutlookDirect(IMessage msg) throws Exception
	{
		if(bDebug)
		{
			System.out.println("sendOutlookDirect()");			
		}

		Outlook ol = Outlook.getFreshInstance();

		Dispatch oOL = ol.getApplication();
		// Item type 0 creates a mail item; this route writes to it directly, with no wrapper.
		Dispatch oMI = Dispatch.invoke(oOL, "CreateItem", Dispatch.Get, new Object[] { "0" }, new int[1]).toDispatch();

		sendCOM(msg, oMI);
		ol.release();
	}
	void sendCOM(IMessage msg, Dispatch oRD) throws Exception
	{
		// Get HTML flag
		String strSubject = msg.getSubject();
		String strMessage = (String)msg.getContent(true);
		String strContentType = msg.getContentType();
		// The body is HTML when the content type contains HTML in any case, e.g. text/html;
		// charset=UTF-8 goes to HTMLBody, and anything else goes to Body.
		boolean bHTML = strContentType != null && strContentType.toUpperCase().contains("HTML");

		// Subject
		Dispatch.put(oRD, "Subject", strSubject);

		// Body
		if(bHTML)
		{
			Dispatch.put(oRD, "HTMLBody", strMessage);
		}
		else
		{
			Dispatch.put(oRD, "Body", strMessage);
		}

		// Attachments
		if(msg.getItems() != null)
		{
			// This position counter starts at 1 and goes up only for items whose content is a
			// File.
			int nItem = 1;
			for(IMessageItem item : msg.getItems())
			{
				// Only File content is attached; any other kind of content is skipped.
				Object content = item.getContent(true);
				if(content instanceof File)
				{
					File f = (File)content;

					// Add attachments
					Dispatch oATT = Dispatch.get( oRD, "Attachments").toDispatch();
					try
					{
						// The arguments are the source path, attachment type 1, position and
						// display name. If that overload is missing at runtime, the catch below
						// retries with the path alone.
						call( oATT, "Add", 
							f.getCanonicalPath(), 
							new Variant(1L), 
							new Variant((long)nItem++),
							item.getSubject() );
					}
					catch(NoSuchMethodError ex)
					{
						// Fall back to adding by path only
						call( oATT, "Add", 
							f.getCanonicalPath() );						
					}
				}
			}
		}

		// TO
		Dispatch oR = Dispatch.get( oRD, "Recipients" ).toDispatch();
		for(IAddress addr : msg.getToList())
		{
			for(String strA : NString.tokenize(addr.getEMail(),";:,"))
			{
				Dispatch oRR = call( oR, "Add", strA ).toDispatch();
				if(oRR != null)
				{
					Dispatch.put( oRR, "Type", new Variant( 1 ) );
				}
			}
		}

		// CC
		for(IAddress addr : msg.getCCList())
		{
			// Same splitting as To, with recipient type 2 (CC).
			for(String strA : NString.tokenize(addr.getEMail(),";:,"))
			{
				Dispatch oRR = call( oR, "Add", strA ).toDispatch();
				if(oRR != null)
				{
					Dispatch.put( oRR, "Type", new Variant( 2 ) );
				}
			}
		}

		// BCC
		for(IAddress addr : msg.getBCCList())
		{
			// Same splitting, with recipient type 3 (BCC).
			for(String strA : NString.tokenize(addr.getEMail(),";:,"))
			{
				Dispatch oRR = call( oR, "Add", strA ).toDispatch();
				if(oRR != null)
				{
					Dispatch.put( oRR, "Type", new Variant( 3 ) );
				}
			}
		}

		// Importance
		if(msg.getPriority()==IMessage.PRIORITY_HIGH)
			Dispatch.put( oRD, "Importance", new Variant( 2 ) );
		// Importance is 2 for high and 0 for low; normal priority leaves the item's default
		// unchanged.
		if(msg.getPriority()==IMessage.PRIORITY_LOW)
			Dispatch.put( oRD, "Importance", new Variant( 0 ) );

		// Read Receipt
		if(msg.getReadReceipt() != null)
		{
			// Any non-null read receipt value turns the request on.
			Dispatch.put(oRD, "ReadReceiptRequested", new Variant( true ) );
		}

		// Send
		Dispatch.call(oRD, "Send");
		
		// Fix up date and sender
		msg.setFrom(getFromAddress());
		// Sender and date are stamped only when Send returned without throwing.
		msg.setDateSent(new Date());
		
		log("Sent via outlook/COM - date stamped");
	}
	/**
	 * Writes a JScript file that builds and sends the mail through Outlook, runs it as its own
	 * process and judges success by the exit code.
	 */
	void sendScript(IMessage msg) throws Exception
	{
		// Get subject
		String strSubject = msg.getSubject();

		// Get body
		String strMessage = (String)msg.getContent(true);
		String strContentType = msg.getContentType();
		boolean bHTML = strContentType != null && strContentType.toUpperCase().contains("HTML");

		// Create the script
		File fileScript = TempFile.createTempFile("script",".js");
		// Try-with-resources closes the writer, and so flushes the script, before it is read back
		// and run.
		try (FileOutputStream fos = new FileOutputStream(fileScript);
				PrintWriter pw = new PrintWriter(fos))
		{
			// Send via Outlook
			pw.println("var oOL = new ActiveXObject(\"Outlook.Application\");");
			pw.println("var oNS = oOL.GetNamespace(\"MAPI\");"); 
			pw.println("var oMI = oOL.CreateItem(0);");
			pw.println("var oRec;");
			
			for(IAddress addr : msg.getToList())
			{
				// Unlike sendCOM, blank addresses are skipped here before splitting.
				if(!NString.blank(addr.getEMail()))
				{
					for(String strA : NString.tokenize(addr.getEMail(),";:,"))
					{
						pw.println("oRec = oMI.Recipients.Add (\"" + NString.escapeChars(strA) + "\");");
						pw.println("oRec.Type = 1;");
					}
				}
			}
	
			for(IAddress addr : msg.getCCList())
			{
				if(!NString.blank(addr.getEMail()))
				{
					for(String strA : NString.tokenize(addr.getEMail(),";:,"))
					{
						pw.println("oRec = oMI.Recipients.Add (\"" + NString.escapeChars(strA) + "\");");
						pw.println("oRec.Type = 2;");
					}
				}
			}
	
			for(IAddress addr : msg.getBCCList())
			{
				if(!NString.blank(addr.getEMail()))
				{
					for(String strA : NString.tokenize(addr.getEMail(),";:,"))
					{
						pw.println("oRec = oMI.Recipients.Add (\"" + NString.escapeChars(strA) + "\");");
						pw.println("oRec.Type = 3;");
					}
				}
			}
	
			// Attachments
			if(msg.getItems() != null)
			{
				for(IMessageItem item : msg.getItems())
				{
					Object content = item.getContent(true);
					if(content instanceof File)
					{
						File f = (File)content;
						// Attachment paths go through escapeSlashes, while subject, body and
						// recipients go through escapeChars.
						pw.println("oMI.Attachments.Add (\"" + NString.escapeSlashes(f.getAbsolutePath()) + "\");");
					}
				}
			}
	
			pw.println("oMI.Subject = \"" + NString.escapeChars(strSubject) + "\";");
	
			if(msg.getPriority()==IMessage.PRIORITY_HIGH)
				pw.println("oMI.Importance = 2;");
	
			if(msg.getPriority()==IMessage.PRIORITY_LOW)
				pw.println("oMI.Importance = 0;");
	
			if(bHTML)
			{
				pw.println("oMI.HTMLBody = \"" + NString.escapeChars(strMessage) + "\";");
			}
			else
			{
				pw.println("oMI.Body = \"" + NString.escapeChars(strMessage) + "\";");
			}
	
			pw.println("oMI.send();");
		}
		
		// The full script, including the body, is printed to standard output.
		System.out.println(RWFile.readString(fileScript));

		// Execute the script
		Process proc = openI(fileScript.getAbsolutePath());
	
		// Wait for completion
		int nRC = proc.waitFor();
	
		// Success?
		if( nRC!= 0)
		{
			// A non-zero exit code becomes an exception, which send passes on to its caller.
			throw new Exception("Failed to send through outlook RC=" + nRC);
		}

		// Fix up date and sender
		msg.setFrom(getFromAddress());
		msg.setDateSent(new Date());
		
		log("Sent via outlook/script - date stamped");
	}

	/*
	 * openI 
	 *   - Launch associated program for the given file
	 *   - Cross platform
 	 */
	Process openI(String strPath) throws java.io.IOException
	{
		// Picks the launch command from os.name: start on Windows 95 and 98, open on Mac, and cmd
		// /c everywhere else.
		String strOS = System.getProperty("os.name");
		if(strOS.equals("Windows 95") || strOS.equals("Windows 98"))
		{
			System.out.println("start \"" + strPath + "\"");
			return Runtime.getRuntime().exec("start \"" + strPath + "\"");
		}
		else if(strOS.startsWith("Mac"))
		{
			System.out.println("open \"" + strPath + "\" []");
			// The array form passes the path as one argument, so spaces in it need no quoting.
			return Runtime.getRuntime().exec(new String[] { "open", strPath });
		}
		else
		{
			try
			{
				System.out.println("cmd /c \"" + strPath + "\"");
				// If cmd cannot be launched, the IOException leads to a second attempt with start
				// /c.
				return Runtime.getRuntime().exec("cmd /c \"" + strPath + "\"");
			}
			catch(IOException ex)
			{
				System.out.println("start /c \"" + strPath + "\"");
				return Runtime.getRuntime().exec("start /c \"" + strPath + "\"");				
			}
		}
	}

	/**
	 * No COM objects are kept open here, so there is nothing to close.
	 */
	public void close() throws Exception 
	{
	}
}
