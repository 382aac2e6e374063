/*
 * Sends messages through an Office 365 account described by a token JSON string. send adds the
 * configured auto CC and BCC addresses to the message and passes it to a MessageCreator built with
 * this account. It then keeps the token JSON that the creator reports, which callers read back
 * through getNewToken. addAddresses converts an address list into a JSON recipient array on a
 * message object.
 */
package valdetor.email.mw.office365;

import java.util.Date;
import java.util.List;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.mw.sm.SAddress;
import valdetor.json.JArray;
import valdetor.json.JObject;
import valdetor.util.NString;

public class Account implements IMessageSender
{
    String strToken; //token JSON
    private String strAutoCC;
    private String strAutoBCC;
    private String strNewToken; //refreshed token

    public Account(String strToken)
    {
        this.strToken = strToken;
    }
    
    @Override
    public String getDescription()
    {
        return "Microsoft Office 365";
    }
    
    @Override
    public IAddress getFromAddress()
    {
        return new SAddress("office@office.com");
    }
    
    public void setAutoBCC(String strAutoBCC)
    {
        this.strAutoBCC = strAutoBCC;
    }
    
    public String getAutoBCC()
    {
        return strAutoBCC;
    }

    public void setAutoCC(String strAutoCC)
    {
        this.strAutoCC = strAutoCC;
    }

    public String getAutoCC()
    {
        return strAutoCC;
    }

    @Override
    public boolean send(IMessage msg) throws Exception
    {
        new Authorization(strToken);

        // The auto addresses are added to msg itself, not to a copy, so they stay on the caller's
        // message after sending.
        if (!NString.blank(getAutoCC()))
            msg.addCC(new SAddress(getAutoCC()));

        if (!NString.blank(getAutoBCC()))
            msg.addBCC(new SAddress(getAutoBCC()));

        MessageCreator mc = new MessageCreator(this);
        mc.sendMessage(msg);
        strNewToken = mc.getJSONToken();

        msg.setDateSent(new Date());
        return true;
    }

    void addAddresses(JObject joMessage, String strType, List<IAddress> al)
    {
        
        // A null or empty list leaves joMessage without the strType key instead of adding an empty
        // array.
        if (al == null || al.isEmpty())
            return;
        
        JArray ja = new JArray();
        joMessage.set(strType, ja);
        for (IAddress addr : al)
        {
            // An e-mail field holding several addresses separated by commas or semicolons yields
            // one recipient object per address. Each object is shaped as
            // {emailAddress:{address:...}}.
            for (String strEmail : NString.tokenize(addr.getEMail(), ",;"))
            {
                JObject joRecipient = new JObject();
                ja.add(joRecipient);
                JObject joEmail = new JObject();
                joRecipient.set("emailAddress", joEmail);
                joEmail.set("address", strEmail);
            }
        }
    }

    // Used to indicate if Auth Token got refreshed.
    public String getNewToken()
    {
        return strNewToken;
    }
}
