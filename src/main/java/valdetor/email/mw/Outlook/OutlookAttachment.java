/*
 * Wraps an attachment as a read-only message item whose bytes are written to a temporary file when
 * it is built. getContent returns that File, which is the kind of content the Outlook send paths
 * attach. Every setter and item method throws IllegalStateException, and it has no children,
 * content id or file name.
 */
package valdetor.email.mw.Outlook;

import java.io.File;
import java.util.ArrayList;

import valdetor.email.IMessageItem;
import valdetor.email.Util;
import valdetor.io.RWFile;
import valdetor.io.TempFile;

public class OutlookAttachment implements IMessageItem 
{
	String strSubject;
	File file;
	String strContentType;
	
	public OutlookAttachment(String strFile,byte[] bytes) throws Exception
	{
		strSubject = strFile;
		// The given name serves as the subject, the temp file name and the input for guessing the
		// content type, so a name ending in .pdf yields that type.
		file = TempFile.createTempFile(strFile);
		RWFile.writeBytes(file, bytes);
		strContentType = Util.guessContentType(strFile);
	}
	@Override
	public void setSubject(String strSubjectValue) throws Exception 
	{
		throw new IllegalStateException("Message is read only");
	}

	@Override
	public String getSubject() throws Exception 
	{
		return strSubject;
	}

	@Override
	public void setContentId(String strContentIdValue) throws Exception 
	{
		throw new IllegalStateException("Message is read only");
	}

	@Override
	public String getContentId() throws Exception 
	{
		return null;
	}

	@Override
	public String getContentType() throws Exception 
	{
		return strContentType;
	}

	@Override
	public String getFileName() throws Exception 
	{
		return null;
	}

	@Override
	public Object getContent(boolean bForSend) throws Exception 
	{
		// Returns the same File on every call, whatever the flag says.
		return file;
	}

	@Override
	public boolean isAlternate() throws Exception 
	{
		return false;
	}
	@Override
	public boolean isEditable() { return false; }
	@Override
	public IMessageItem addItem() throws Exception 
	{
		throw new IllegalStateException("Message is read only");
	}
	@Override
	public void removeItem(IMessageItem item) throws Exception 
	{
		throw new IllegalStateException("Message is read only");
	}
	@Override
	public ArrayList<IMessageItem> getItems() throws Exception 
	{
		// Returns null rather than an empty list; the send paths test for null before looping over
		// items.
		return null;
	}
	@Override
	public void setContent(String strName, Object oContent) throws Exception 
	{
		throw new IllegalStateException("Message is read only");
	}
}
