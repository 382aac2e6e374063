/*
 * Presents a parsed JavaMail message as a read-only IHeader and IMessage. Getters read headers,
 * addresses, dates and the subject straight from the wrapped Message, while each setter except
 * setMessageType throws IllegalStateException, as do the item-editing methods. Body access goes
 * through a list of JavaMailItem objects that starts with one item wrapping the whole message, and
 * getContentType and getContent both use the item that getInitialViewItem picks. Reply and resend
 * build a new editable SMessage from this message's recipients and content. cleanupFiles deletes
 * the temp files the items hold content in, so it belongs after any use of that content.
 */
package valdetor.email.mw.JavaMail;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;

import valdetor.email.IAddress;
import valdetor.email.IHeader;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SMessage;
import valdetor.util.NString;

public class JavaMailWrapper implements IHeader, IMessage {

	JavaMailAccount store;
	private Message message;
	/**
	 * Top-level items; getItems returns this list itself, and cleanupFiles walks it together with
	 * each item's nested alMessages.
	 */
	ArrayList <IMessageItem> alMessages = new ArrayList <IMessageItem> ();
	/**
	 * Free-form type label kept only for getMessageType; null until setMessageType is called.
	 */
	String strMessageType;

	public JavaMailWrapper (JavaMailAccount store, Message message) throws Exception {

		this.store = store;
		this.message = message;
		
		// The whole message becomes the one top-level item, so body lookup and cleanup start from
		// it.
		alMessages.add (new JavaMailItem (message));
	}
	
	public void setPriority (int n) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");
	}
	public int getPriority () throws Exception {
		
		// Only the first X-Priority value is read: values below 3 give high and above 3 give low,
		// while 3, a missing header or an empty array give normal. For example "1" gives
		// PRIORITY_HIGH and "5" gives PRIORITY_LOW.
		String strs [] = message.getHeader ("X-Priority");
		int nPriority = IMessage.PRIORITY_NORMAL;
		if (strs != null && strs.length > 0) {
			int n = valdetor.math.Integer.parse (strs [0]);
			if (n < 3) {
				nPriority = IMessage.PRIORITY_HIGH;
			} else if (n > 3) {
				nPriority = IMessage.PRIORITY_LOW;
			}
		}
		return nPriority;
	}
	
	public void setReadReceipt (IAddress addr) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");
	}
	public IAddress getReadReceipt () throws Exception {	
		IAddress addr = null;
		// Only the first Disposition-Notification-To value is used; null means no read receipt was
		// asked for.
		String strs [] = message.getHeader ("Disposition-Notification-To");
		if (strs != null && strs.length > 0) {
			addr = new JavaAddress (strs [0]);
		}
		return addr;
	}	
	
	
	public void removeFromServer () throws Exception {
		// Only sets the DELETED flag; in JavaMail the server drops the message once its folder is
		// expunged or closed with expunge.
		message.setFlag (Flags.Flag.DELETED, true);
	}

	public IMessage getMessage () {
		return this;
	}
	public boolean isEditable () {
		return false;
	}
	public boolean isAlternate () throws Exception {
		return false;
	}
	public void setFrom(IAddress a) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");	
	}
	public String getFromString() throws Exception {
		return Util.getAddressString (message.getFrom ());
	}
	public IAddress getFromAddress() throws Exception {
		IAddress addr = null;
		// Only the first From address is wrapped; a missing or empty From header yields null.
		if (message.getFrom () != null && message.getFrom ().length > 0) {
			addr = new JavaAddress (message.getFrom () [0]);
		}
 		return addr;
	}
	public Date getDateReceived() throws Exception {
		return message.getReceivedDate ();
	}
	public void setDateReceived(Date date) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");	
	}
	public Date getDateSent() throws Exception {
		return message.getSentDate ();
	}
	public void setDateSent(Date date) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");
	}
	public void addTo(IAddress a) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");
	}
	public void setTo(ArrayList<IAddress> al) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");
	}
	public String getToString() throws Exception {
		return Util.getAddressString (message.getRecipients (Message.RecipientType.TO));
	}
	public ArrayList<IAddress> getToList() throws Exception {
		return Util.getAddressList (message.getRecipients (Message.RecipientType.TO));
	}
	public void addCC(IAddress a) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");		
	}
	public void setCC(ArrayList<IAddress> al) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");		
	}
	public String getCCString() throws Exception {
		return Util.getAddressString (message.getRecipients (Message.RecipientType.CC));
	}
	public ArrayList<IAddress> getCCList() throws Exception {
		return Util.getAddressList (message.getRecipients (Message.RecipientType.CC));
	}
	public void addBCC(IAddress a) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");		
	}
	public void setBCC(ArrayList<IAddress> al) throws Exception {
		throw new IllegalStateException ("Not allowed to add address to read only message");		
	}
	public String getBCCString() throws Exception {
		return Util.getAddressString (message.getRecipients (Message.RecipientType.BCC));
	}
	public ArrayList<IAddress> getBCCList() throws Exception {
		return Util.getAddressList (message.getRecipients (Message.RecipientType.BCC));
	}
	public String getSubject() throws Exception {
		return message.getSubject ();		
	}
	public void setSubject(String str) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");		
	}
	public void setContentId(String str) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");		
	}
	/**
	 * A whole message has no content ID or file name of its own, so this and getFileName return
	 * null.
	 */
	public String getContentId() throws Exception {
		return null;
	}
	public IMessageItem addItem() throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");		
	}
	public void removeItem(IMessageItem item) throws Exception {
		throw new IllegalStateException ("Not allowed to alter a read only message");		
	}
	public ArrayList<IMessageItem> getItems() throws Exception {
		return alMessages;
	}
	public String getContentType() throws Exception {
		IMessageItem item = getInitialViewItem ();
		if (item != null) {
			return item.getContentType ();
		}
		return null;
	}
	public String getFileName() throws Exception {
		return null;
	}
	public Object getContent(boolean bForSend) throws Exception {
		IMessageItem item = getInitialViewItem ();
		if (item != null) {
			return item.getContent (bForSend);
		}
		return null;
	}
	public void setContent(String str, Object o) throws Exception {
		throw new IllegalStateException ("Not allowed to set context on read only message");		
	}
	public IMessageItem getInitialViewItem() throws Exception {
		IMessageItem item = null;
		// First pass takes the first top-level item marked as the message body; the cast requires
		// every item to be a JavaMailItem.
		for (IMessageItem i : getItems ()) {
			
			JavaMailItem jmi = (JavaMailItem) i;
			
			if (jmi.bIsMessageBody) {
				item = i;
				break;
			}
		}
		
		// Otherwise each item is asked for its own initial view item and the first non-null answer
		// wins; the result is null if none has one.
		if (item == null) {
			for (IMessageItem i : getItems ()) {
				JavaMailItem jmi = (JavaMailItem) i;
				
				item = jmi.getInitialViewItem ();
				if (item != null) {
					break;
				}
			}
		}
		
		return item;
	}
	
	public IMessage newReplyMessage () throws Exception {
		
		// The reply goes to each original sender plus all original To recipients, with the CC and
		// BCC lists copied over.
		SMessage msgNew = new SMessage ();
		
		if (message.getFrom () != null) {
			for (Address addr : message.getFrom ()) {
				msgNew.addTo (new JavaAddress (addr));
			}
		}
		for (IAddress addr : getToList ()) {
			msgNew.addTo (addr);
		}
		for (IAddress addr : getCCList ()) {
			msgNew.addCC (addr);
		}
		for (IAddress addr : getBCCList ()) {
			msgNew.addBCC (addr);
		}
		return copyMessageContent (msgNew);
	}
	
	public IMessage newResendMessage () throws Exception {
		
		// Resend keeps the original To, CC and BCC lists but, unlike reply, does not add the
		// sender.
		SMessage msgNew = new SMessage ();
		
		for (IAddress addr : getToList ()) {
			msgNew.addTo (addr);
		}
		for (IAddress addr : getCCList ()) {
			msgNew.addCC (addr);
		}
		for (IAddress addr : getBCCList ()) {
			msgNew.addBCC (addr);
		}

		return copyMessageContent (msgNew);
	}
		
	IMessage copyMessageContent (SMessage msgNew) throws Exception {
		// A null subject counts as empty. The prefix check is case-sensitive, so "Hello" becomes
		// "RE: Hello", "RE: Hello" stays as it is, and "Re: Hello" becomes "RE: Re: Hello"; resend
		// gets the same prefix.
		String strSubject = getSubject () == null ? "" : getSubject ();
		if (!strSubject.startsWith ("RE: ")) {
			strSubject = "RE: " + strSubject;
		}
		
		msgNew.setSubject (strSubject);

		String strCT = getContentType ();
		// Plain text bodies get a quoted block (From, Date if known, To, CC if not blank, Subject)
		// and then the old text, below three blank lines left for the new reply.
		if (strCT != null && strCT.startsWith ("text/plain")) {
			StringBuilder sb = new StringBuilder ();
			sb.append ("\n\n\n*** ORIGINAL MESSAGE ***\n");
			sb.append ("From: " + getFromString () + "\n");
			if (getDateSent () != null) {
				sb.append ("Date: " + getDateSent () + "\n");				
			}
			sb.append ("To: " + getToString () + "\n");
			String str = getCCString ();
			if (!NString.blank (str)) {
				sb.append ("CC: " + str + "\n");				
			}
			sb.append ("Subject: " + getSubject () + "\n");
			sb.append ("\n");
			
			// A text body is held in a temp file (see JavaMailItem), so its text is quoted.
			Object o = getContent (false);
			sb.append (o instanceof File ? valdetor.io.RWFile.readString ((File) o) : o);
			
			msgNew.setContent (getContentType (), sb.toString ()); 
						
		} else {
			// Any other content type is passed on unchanged, together with whatever object
			// getContent returns.
			msgNew.setContent (getContentType (), getContent (false)); 
		}
		
		return msgNew;
	}
	
	public void setMessageType (String strType) throws Exception {
		strMessageType = strType;
	}
	
	public String getMessageType () throws Exception {
		return strMessageType;
	}
	
	/**
	 * Deletes temp files backing item content, nested items included. Later getContent calls on
	 * those items may refer to missing files. File.delete failures are ignored.
	 */
	public void cleanupFiles () {
		// Works on a copy so that appending nested items leaves alMessages alone; since the size
		// is re-read on each pass, the items appended here are visited too, giving a breadth-first
		// walk of the whole tree.
		ArrayList <IMessageItem> al = new ArrayList <IMessageItem> (alMessages);
		for (int n = 0; n < al.size (); n++) {
			IMessageItem item = al.get (n);
			if (item instanceof JavaMailItem) {
				JavaMailItem jmi = (JavaMailItem) item;
				al.addAll (jmi.alMessages);
				if (jmi.oContent instanceof File) {
					File file = (File) jmi.oContent;
					file.delete ();
				}
			}
		}
	}
}
