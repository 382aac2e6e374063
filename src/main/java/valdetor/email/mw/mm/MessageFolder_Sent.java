/*
 * Folder view listing only the store's messages that are no longer editable, the counterpart of
 * MessageFolder_NotSent.
 */
package valdetor.email.mw.mm;

import java.util.ArrayList;

import valdetor.email.IHeader;
import valdetor.email.IMessage;

public class MessageFolder_Sent extends MessageFolder
{
    public MessageFolder_Sent(MultiMessageStore store)
    {
        super(store);
    }

    @Override
    public String getName()
    {
        return "Sent";
    }

    @Override
    public ArrayList<IHeader> getHeaders(boolean bKeepOpen) throws Exception
    {
        ArrayList<IHeader> al = new ArrayList<>();
        for (IMessage m : store.msgs)
        {
            // Same scan as Not Sent with the test negated, so a message is listed here exactly
            // when Not Sent would skip it.
            if (!m.isEditable())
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
