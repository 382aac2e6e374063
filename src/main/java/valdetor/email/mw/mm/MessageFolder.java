/*
 * Folder over a MultiMessageStore that lists a header for every message in the store; subclasses
 * keep the shared store reference and narrow the listing.
 */
package valdetor.email.mw.mm;

import java.util.ArrayList;

import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.email.IMessage;

public class MessageFolder implements IFolder
{
    MultiMessageStore store;
    
    public MessageFolder(MultiMessageStore store)
    {
        this.store = store;
    }

    @Override
    public String toString()
    {
        return getName();
    }
    
    @Override
    public String getName()
    {
        return "All Messages";
    }

    public boolean isOkSendAll()
    {
        return true;
    }

    @Override
    public ArrayList<IHeader> getHeaders(boolean bKeepOpen) throws Exception
    {
        // Builds a fresh list of new Header wrappers on each call, so callers can change the list
        // without touching the store.
        ArrayList<IHeader> al = new ArrayList<>();
        for (IMessage m : store.msgs)
        {
            al.add(new Header(m));
        }
        return al;
    }

    @Override
    public void close() throws Exception
    {
        //do nothing
    }
}
