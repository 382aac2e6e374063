package valdetor.email;

import java.util.ArrayList;
import java.util.Date;

/**
 * A message is also its own top-level item, so its subject, content and child items come from
 * IMessageItem.
 */
public interface IMessage extends IMessageItem {
	/**
	 * Priorities compare numerically: high 1 is above normal 0, which is above low -1.
	 */
	public final static int PRIORITY_HIGH = 1;
	public final static int PRIORITY_NORMAL = 0;
	public final static int PRIORITY_LOW = -1;
	
	void setPriority( int nPriority ) throws Exception;
	int getPriority() throws Exception;
	
	void setReadReceipt( IAddress addrReceiptEMail ) throws Exception;
	IAddress getReadReceipt() throws Exception;
	
	void setDateSent( Date sent ) throws Exception;
	Date getDateSent() throws Exception;
	
	void setDateReceived( Date received ) throws Exception;
	Date getDateReceived() throws Exception;
	
	void setFrom( IAddress addr ) throws Exception;
	IAddress getFromAddress() throws Exception;
	
	void addTo( IAddress addr ) throws Exception;
	void setTo( ArrayList<IAddress> addrs ) throws Exception;
	ArrayList<IAddress> getToList() throws Exception;
	
	void addCC( IAddress addr ) throws Exception;
	void setCC( ArrayList<IAddress> addrs ) throws Exception;
	ArrayList<IAddress> getCCList() throws Exception;
	
	void addBCC( IAddress addr ) throws Exception;
	void setBCC( ArrayList<IAddress> addrs ) throws Exception;
	ArrayList<IAddress> getBCCList() throws Exception;
	
	/**
	 * String that makes sense to your messaging components.
	 */
	void setMessageType( String strType ) throws Exception;
	String getMessageType() throws Exception;

	/**
	 * Retrieve the correct message item to display first on the widget.
	 */
	public IMessageItem getInitialViewItem() throws Exception;

	/**
	 * Retrieves a message to be included in the email.
	 */
	public IMessage newReplyMessage() throws Exception;
	
	/**
	 * Retrieves the same email message to be resent.
	 */
	public IMessage newResendMessage() throws Exception;

	/**
	 * Best Practice: Cleanup any reference files used for this message.
	 */
	public void cleanupFiles();
}
