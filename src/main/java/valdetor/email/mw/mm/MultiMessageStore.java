/*
 * Keeps messages in an in-memory list and exposes three fixed folders created in the constructor.
 * All three read the same msgs list, so a message added through addMessage appears in every folder
 * whose filter it passes.
 */
package valdetor.email.mw.mm;

import java.util.ArrayList;

import valdetor.email.IFolder;
import valdetor.email.IMessage;
import valdetor.email.IMessageStore;

public class MultiMessageStore implements IMessageStore
{
    ArrayList<IMessage> msgs = new ArrayList<>();
    ArrayList<IFolder> alFolders = new ArrayList<>();
    
    public MultiMessageStore()
    {
        alFolders.add(new MessageFolder(this));
        alFolders.add(new MessageFolder_NotSent(this));
        alFolders.add(new MessageFolder_Sent(this));
    }
    
    public void addMessage(IMessage msg)
    {
        msgs.add(msg);
    }

    @Override
    public ArrayList<IFolder> getFolders() throws Exception
    {
        return alFolders;
    }
}
