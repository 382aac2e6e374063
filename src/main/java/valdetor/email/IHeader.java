package valdetor.email;

import java.util.Date;

/**
 * Summary fields of one message. getMessage returns the whole IMessage, and every getter may
 * throw.
 */
public interface IHeader {
	String getFromString() throws Exception;
	Date getDateSent() throws Exception;
	String getToString() throws Exception;
	String getCCString() throws Exception;
	String getBCCString() throws Exception;
	String getSubject() throws Exception;
	boolean isEditable();
	IMessage getMessage() throws Exception;
	
	/**
	 * POP server only - does not apply to other folders.
	 */
	void removeFromServer() throws Exception;
}
