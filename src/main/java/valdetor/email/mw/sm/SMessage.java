package valdetor.email.mw.sm;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.Util;
import valdetor.io.RWFile;
import valdetor.util.NString;

/**
 * A message stays editable only while dateSent is null. Guarded setters throw
 * IllegalStateException after that. setContentId, setMessageType and setIntialViewItem are not
 * guarded, and neither are the lists returned by the getters.
 */
public class SMessage implements IMessage {
	IAddress addrFrom;// Sender's email address
	Date dateSent;// Date the message was sent
	Date dateReceived;// Date the message was received
	ArrayList<IAddress> alTo = new ArrayList<IAddress>();// Receiver's addresses
	ArrayList<IAddress> alCC = new ArrayList<IAddress>();
	ArrayList<IAddress> alBCC = new ArrayList<IAddress>();
	ArrayList<IMessageItem> alItems = new ArrayList<IMessageItem>();
	String strSubject = "(New message)";
	String strContentType = "text/plain";
	Object oContent;
	String strContentId;
	IMessageItem miFirst = null;
	int nPriority = IMessage.PRIORITY_NORMAL;
	IAddress addrReadReceipt = null;
	String strMessageType;

	public SMessage() throws Exception {
	}

	public void setPriority(int priority) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		nPriority = priority;
	}

	public int getPriority() throws Exception {
		return nPriority;
	}

	public void setReadReceipt(IAddress addr) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		addrReadReceipt = addr;
	}

	public IAddress getReadReceipt() throws Exception {
		return addrReadReceipt;
	}

	public void setFrom(IAddress address) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		addrFrom = address;
	}

	public IAddress getFromAddress() throws Exception {
		return addrFrom;
	}

	/**
	 * Sets the sent date of this message.
	 * 
	 * @param date
	 * @throws Exception
	 */
	public void setDateSent(Date date) throws Exception {
		// Once a non-null date is set, this setter is guarded too, so the date can never be
		// cleared again.
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		dateSent = date;
	}

	/**
	 * Returns the date this message was sent.
	 * 
	 * @return Sent date
	 * @throws Exception
	 */
	public Date getDateSent() throws Exception {
		return dateSent;
	}

	/**
	 * Sets the date this message was received.
	 * 
	 * @param date
	 * @throws Exception
	 */
	public void setDateReceived(Date date) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		dateReceived = date;
	}

	/**
	 * Returns the date this message was received.
	 * 
	 * @return Received date
	 * @throws Exception
	 */
	public Date getDateReceived() throws Exception {
		return dateReceived;
	}

	/**
	 * Add address to the TO list.
	 * 
	 * @param address
	 * @throws Exception
	 */
	public void addTo(IAddress address) throws Exception {
		// Null is ignored before the editable check, so adding null to a sent message does not
		// throw.
		if (address == null) {
			return;
		}
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		alTo.add(address);
	}

	/**
	 * Sets (replaces) the TO list.
	 */
	public void setTo(ArrayList<IAddress> addresses) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		// Null empties the current list in place. Otherwise the list is replaced by a shallow
		// copy, so a list obtained earlier from getToList no longer reflects the message.
		if (addresses == null) {
			alTo.clear();
		} else {
			alTo = (ArrayList<IAddress>) addresses.clone();
		}
	}

	/**
	 * Returns the list of TO addresses.
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<IAddress> getToList() throws Exception {
		// Returns the live list. Changes made through it bypass the editable check.
		return alTo;
	}

	/**
	 * Add address to CC list.
	 * 
	 * @param address
	 * @throws Exception
	 */
	public void addCC(IAddress address) throws Exception {
		if (address == null) {
			return;
		}
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		alCC.add(address);
	}

	/**
	 * Sets (replaces) the CC list.
	 */
	public void setCC(ArrayList<IAddress> addresses) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		if (addresses == null) {
			alCC.clear();
		} else {
			alCC = (ArrayList<IAddress>) addresses.clone();
		}
	}

	/**
	 * Returns the list of CC addresses.
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<IAddress> getCCList() throws Exception {
		return alCC;
	}

	/**
	 * Add address to BCC list.
	 * 
	 * @param address
	 * @throws Exception
	 */
	public void addBCC(IAddress address) throws Exception {
		if (address == null) {
			return;
		}
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		alBCC.add(address);
	}

	/**
	 * Sets (replaces) the BCC list.
	 */
	public void setBCC(ArrayList<IAddress> addresses) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		if (addresses == null) {
			alBCC.clear();
		} else {
			alBCC = (ArrayList<IAddress>) addresses.clone();
		}
	}

	/**
	 * Returns the list of BCC addresses.
	 * 
	 * @return
	 * @throws Exception
	 */
	public ArrayList<IAddress> getBCCList() throws Exception {
		return alBCC;
	}

	/**
	 * Returns the first (initial) view item. This is either the message itself or the item set with setIntialViewItem
	 * 
	 * @return
	 * @throws Exception
	 */
	public IMessageItem getInitialViewItem() throws Exception {
		// With nothing set, the message itself is the initial item. Passing null to
		// setIntialViewItem falls back to this again.
		if (miFirst == null) {
			miFirst = this;
		}
		return miFirst;
	}

	public void setIntialViewItem(IMessageItem item) {
		miFirst = item;
	}

	/**
	 * Returns the subject of this message.
	 * 
	 * @return Subject
	 * @throws Exception
	 */
	public String getSubject() throws Exception {
		return strSubject;
	}

	/**
	 * Sets the subject of this message.
	 * 
	 * @param subject
	 * @throws Exception
	 */
	public void setSubject(String subject) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		strSubject = subject;
	}

	/**
	 * Sets the ID for this message as a whole, as represented in HTML, for instance.
	 */
	public void setContentId(String contentId) throws Exception {
		this.strContentId = contentId;
	}

	/**
	 * Gets the ID for this message as a whole, as represented in HTML, for instance.
	 */
	public String getContentId() throws Exception {
		return strContentId;
	}

	/**
	 * Returns the Content MIME type
	 * 
	 * @return Type
	 * @throws Exception
	 */
	public String getContentType() throws Exception {
		return strContentType;
	}

	/**
	 * Returns the "suggested" file name for this message, if assigned.
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getFileName() throws Exception {
		return null;
	}

	/**
	 * Returns the message's content to be included in a send operation. This could be a File object.
	 * 
	 * @param bForSend
	 * @return
	 * @throws Exception
	 */
	public Object getContent(boolean bForSend) throws Exception {
		return oContent;
	}

	public void setContent(String contentType, Object content) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		strContentType = contentType;
		oContent = content;
	}

	/**
	 * Returns whether this is an "alternate view" of a message.
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isAlternate() throws Exception {
		return false;
	}

	/**
	 * Add a new embedded item.
	 * 
	 * @return
	 * @throws Exception
	 */
	public IMessageItem addItem() throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		SMessageItem i = new SMessageItem(this);
		alItems.add(i);
		return i;
	}

	/**
	 * Adds item to this container
	 */
	public IMessageItem addItem(IMessageItem item) {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		alItems.add(item);
		return item;
	}

	/**
	 * Removes item from this container
	 */
	public void removeItem(IMessageItem item) throws Exception {
		if (!isEditable()) {
			throw new IllegalStateException("Message not editable");
		}
		alItems.remove(item);
	}

	/**
	 * Returns list of embedded items (attachments, alternate views, etc.)
	 * 
	 * @return List of IMessageItem interfaces
	 * @throws Exception
	 */
	public ArrayList<IMessageItem> getItems() throws Exception {
		return alItems;
	}

	/**
	 * Is this message editable (has not been sent yet)
	 * 
	 * @return
	 */
	public boolean isEditable() {
		return dateSent == null;
	}

	/**
	 * Returns a new message that responds to this one
	 * 
	 * @throws Exception
	 */
	public IMessage newReplyMessage() throws Exception {
		// The sender goes first in the To list, followed by the original To entries. Duplicates
		// are not removed, and a null sender is skipped by addTo.
		SMessage msgNew = new SMessage();
		msgNew.addTo(getFromAddress());
		for (IAddress addr : getToList()) {
			msgNew.addTo(addr);
		}
		for (IAddress addr : getCCList()) {
			msgNew.addCC(addr);
		}
		for (IAddress addr : getBCCList()) {
			msgNew.addBCC(addr);
		}
		copyMessageContent(msgNew);
		return msgNew;
	}

	/**
	 * Returns a new message that resends this one
	 * 
	 * @throws Exception
	 */
	public IMessage newResendMessage() throws Exception {
		// Unlike a reply, no sender is carried over into the To list.
		SMessage msgNew = new SMessage();
		for (IAddress addr : getToList()) {
			msgNew.addTo(addr);
		}
		for (IAddress addr : getCCList()) {
			msgNew.addCC(addr);
		}
		for (IAddress addr : getBCCList()) {
			msgNew.addBCC(addr);
		}
		copyMessageContent(msgNew);
		return msgNew;
	}

	IMessage copyMessageContent(SMessage msgNew) throws Exception {
		String strSubjectT = getSubject();
		// The "RE: " prefix is added for resends as well as replies. An existing prefix is not
		// doubled.
		if (!strSubjectT.startsWith("RE: ")) {
			strSubjectT = "RE: " + strSubjectT;
		}
		msgNew.setSubject(strSubjectT);
		String strCT = getContentType();
		// Only text/plain content is quoted under a header block. The content ID is copied only in
		// this branch.
		if (strCT != null && strCT.startsWith("text/plain")) {
			// Bring in the original content
			StringBuilder sb = new StringBuilder();
			sb.append("\n\n\n*** ORIGINAL MESSAGE ***\n");
			String strFrom = getFromAddress() == null ? "" : getFromAddress().getFullName();
			sb.append("From: " + strFrom + "\n");
			if (getDateSent() != null) {
				sb.append("Date: " + getDateSent() + "\n");
			}
			sb.append("To: " + Util.getAddressList(getToList()) + "\n");
			String ccList = Util.getAddressList(getCCList());
			if (!NString.blank(ccList)) {
				sb.append("CC: " + ccList + "\n");
			}
			sb.append("Subject: " + getSubject() + "\n");
			sb.append("\n");
			// Content that is neither a String nor a File leaves only the header block in the new
			// body.
			Object content = getContent(false);
			if (content instanceof String) {
				sb.append((String) content);
			} else if (content instanceof File) {
				File file = (File) content;
				sb.append(RWFile.readString(file));
			}
			msgNew.setContentId(getContentId());
			msgNew.setContent(getContentType(), sb.toString());
		} else {
			// Copy original content
			Object content = getContent(false);
			if (content != null) {
				// The same content object is shared with the new message, not copied. A File stays
				// one file on disk.
				msgNew.setContent(getContentType(), getContent(false));
			}
		}
		// Consider items that were attached to the original message
		addItems(msgNew, this);
		return msgNew;
	}

	/**
	 * Walks the item tree depth-first and adds every match directly under msgNew, so nesting is
	 * flattened. Children of unmatched items are still visited.
	 */
	void addItems(SMessage msgNew, IMessageItem parent) throws Exception {
		if (parent.getItems() != null) {
			for (IMessageItem i : parent.getItems()) {
				// Only bring in PDF, PNG and GIF items
				String strCT = NString.trim(i.getContentType()).toUpperCase();
				// Substring test on the upper-cased type, so "application/pdf" and "image/png"
				// both match.
				if (strCT.contains("PDF") || strCT.contains("PNG") || strCT.contains("GIF")) {
					msgNew.addItem().setContent(i.getContentType(), i.getContent(true));
				}
				addItems(msgNew, i);
			}
		}
	}

	public void setMessageType(String strType) throws Exception {
		this.strMessageType = strType;
	}

	public String getMessageType() throws Exception {
		return strMessageType;
	}

	/**
	 * Only direct items of this message are checked. Files held by nested items or by the message
	 * content itself are not deleted, and the result of delete() is ignored.
	 */
	public void cleanupFiles() {
		for (IMessageItem item : alItems) {
			if (item instanceof SMessageItem) {
				SMessageItem smi = (SMessageItem) item;
				if (smi.oContent instanceof File) {
					File file = (File) smi.oContent;
					file.delete();
				}
			}
		}
	}

}
