package valdetor.email.mw.Outlook;

import java.io.File;
import java.util.Date;

import valdetor.email.IHeader;
import valdetor.email.IMessage;

/**
 * The Class OutlookHeader.
 */
public class OutlookHeader implements IHeader 
{
	String strFrom;
	String strTo;
	String strCC;
	String strBCC;
	String strSubject;
	Date dateSent;
	File file;
	IMessage msg = null;
	
	/**
	 * Instantiates a new outlook header.
	 * 
	 * @param strFrom the from
	 * @param strTo the to
	 * @param strCC the cc
	 * @param strBCC the bcc
	 * @param strSubject the subject
	 * @param dateSent the date sent
	 * @param file the file
	 */
	public OutlookHeader(String strFrom, String strTo, String strCC, String strBCC, String strSubject, Date dateSent, File file) 
	{ 
		this.strFrom = strFrom;
		this.strTo = strTo;
		this.strCC = strCC;
		this.strBCC = strBCC;
		this.strSubject = strSubject;
		this.dateSent = dateSent;
		this.file = file;
	}
	
	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getFromString()
	 */
	@Override
	public String getFromString() throws Exception 
	{
		return strFrom;
	}
	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getDateSent()
	 */
	@Override
	public Date getDateSent() throws Exception 
	{
		return dateSent;
	}

	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getToString()
	 */
	@Override
	public String getToString() throws Exception 
	{
		return strTo;
	}
	
	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getCCString()
	 */
	public String getCCString() throws Exception 
	{
		return strCC;
	}

	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getBCCString()
	 */
	public String getBCCString() throws Exception 
	{
		return strBCC;
	}

	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getSubject()
	 */
	public String getSubject() throws Exception 
	{
		return strSubject;
	}
	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#isEditable()
	 */
	@Override
	public boolean isEditable() { return false; }

	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#removeFromServer()
	 */
	@Override
	public void removeFromServer() throws Exception 
	{
		// Always throws, because there is no server copy to remove.
		throw new UnsupportedOperationException("Not supported.");
	}
	/* (non-Javadoc)
	 * @see valdetor.email.IHeader#getMessage()
	 */
	@Override
	public IMessage getMessage() throws Exception 
	{
		// The file is parsed on the first call only. Later calls return the same cached message
		// without rereading the file.
		if(msg==null) msg = new OutlookToSM(file).getMessage();
		return msg;
	}
}
