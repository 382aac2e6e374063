/*
 * Folder view listing only the store's messages whose isEditable is true, the counterpart of
 * MessageFolder_Sent.
 */
package valdetor.email.mw.mm;

import java.util.ArrayList;

import valdetor.email.IHeader;
import valdetor.email.IMessage;

public class MessageFolder_NotSent extends MessageFolder
{
    public MessageFolder_NotSent(MultiMessageStore store)
    {
        super(store);
    }

    @Override
    public String getName()
    {
        return "Not Sent";
    }

    @Override 
    public ArrayList<IHeader> getHeaders(boolean bKeepOpen) throws Exception
    {
        ArrayList<IHeader> al = new ArrayList<>();
        for (IMessage m : store.msgs)
        {
            // isEditable is read at listing time, so a message drops out of this folder once it
            // stops being editable.
            if (m.isEditable())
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
