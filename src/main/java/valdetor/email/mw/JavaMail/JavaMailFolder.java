/*
 * Wraps one JavaMail folder of a JavaMailAccount. It lists the folder's unread, undeleted messages
 * as JavaMailWrapper headers and caches that list after the first call, so later calls neither
 * reopen the folder nor pick up new mail.
 */
package valdetor.email.mw.JavaMail;

import java.util.ArrayList;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;

import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.util.Debug;

public class JavaMailFolder implements IFolder
{
	JavaMailAccount store;
	ArrayList<IHeader> alH = null;
	Folder folder;
	
	public JavaMailFolder(JavaMailAccount store, Folder folder)
	{
		this.store = store;
		this.folder = folder;
	}
	
	public String toString() { return getName(); }
	
	public String getName() { return folder.getName(); }
	
	public ArrayList<IHeader> getHeaders(boolean bKeepOpen) throws Exception
	{
		if(alH == null)
		{
        	// The message index is 0-based, but JavaMail message numbers start at 1, hence
        	// nIndex+1. A message that fails to load is logged and skipped, so the rest of the
        	// list is still built.
        	folder.open(Folder.READ_WRITE);
			alH = new ArrayList<IHeader>();
			for(int nIndex = 0; nIndex < folder.getMessageCount(); nIndex++)
			{
				try
				{
					Message message = folder.getMessage(nIndex+1);
					// Both flags exclude a message: one already read, or one marked deleted, is
					// left out.
					if(!(message.getFlags().contains(Flags.Flag.DELETED)) && !(message.getFlags().contains(Flags.Flag.SEEN)))
						alH.add(new JavaMailWrapper(this.store, message));
				}
				catch(Exception ex)
				{
					Debug.getInstance().log(ex);
				}
			}
			// close(true) expunges messages flagged deleted. With bKeepOpen the folder stays open
			// for reading message bodies, and close() must then be called.
			if(!bKeepOpen)
	        	folder.close(true);
		}
		return alH;
	}
	
	public void close() throws Exception
	{
    	folder.close(true);
	}
	
}
