/*
 * Adapts an IMessage to the header view that folders return. Each getter reads the wrapped message
 * at call time, so later edits to the message show through. Address lists are rendered by
 * Util.getAddressList.
 */
package valdetor.email.mw.mm;

import java.util.Date;

import valdetor.email.IHeader;
import valdetor.email.IMessage;
import valdetor.email.Util;

public class Header implements IHeader
{
    IMessage msg;
    
    public Header(IMessage message)
    {
        msg = message;
    }

    @Override
    public String getFromString() throws Exception
    {
        // A message with no sender yields an empty string rather than null.
        return msg.getFromAddress() == null ? "" : msg.getFromAddress().toString();
    }

    @Override
    public Date getDateSent() throws Exception
    {
        return msg.getDateSent();
    }

    @Override
    public String getToString() throws Exception
    {
        return Util.getAddressList(msg.getToList());
    }

    @Override
    public String getCCString() throws Exception
    {
        return Util.getAddressList(msg.getCCList());
    }

    @Override
    public String getBCCString() throws Exception
    {
        return Util.getAddressList(msg.getBCCList());
    }

    @Override
    public String getSubject() throws Exception
    {
        return msg.getSubject();
    }

    @Override
    public boolean isEditable()
    {
        // This value decides which folder lists the header: editable messages appear under Not
        // Sent, the others under Sent.
        return msg.isEditable();
    }

    @Override
    public void removeFromServer() throws Exception
    {
        //do nothing
    }

    @Override
    public IMessage getMessage() throws Exception
    {
        return msg;
    }
}
