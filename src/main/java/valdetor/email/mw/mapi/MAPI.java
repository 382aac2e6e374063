/*
 * Sends a message by handing it to an external Windows MAPI program. send first writes the message
 * as XML to a temp file: the recipients, subject, body, priority, read-receipt address and
 * attached file paths. It then runs the executable named by strEXE with that file's path as its
 * only argument and waits for it to finish. A nonzero exit code becomes an exception; otherwise
 * the message's sent date is set. setTag drops blank values, so an absent field produces no
 * element.
 */
package valdetor.email.mw.mapi;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.IMessageSender;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.util.NString;
import valdetor.xml.doc.DocWriter;
import valdetor.xml.doc.IXMLNode;
import valdetor.xml.doc.XMLNode;

public class MAPI implements IMessageSender
{
    public final static String EXE = "OASISMAPI.exe";

    /**
     * Package-private and non-final, so code in the same package can change which executable send
     * runs.
     */
    String strEXE = EXE;

    public void setFromEMailAddress(String str)
    {
    }

    @Override
    public String getDescription()
    {
        return "Windows MAPI";
    }

    @Override
    public IAddress getFromAddress()
    {
        return null;
    }

    /**
     * Adds the strTag element even when al is empty, then one Address child per entry holding only
     * its non-blank name, company and e-mail.
     */
    void addAddress(IXMLNode root, String strTag, ArrayList<IAddress> al)
    {
        //<to>
        IXMLNode node = root.addNew();
        node.setNodeName(strTag);

        //<address>
        for (IAddress addr : al)
        {
            IXMLNode nodeAddress = node.addNew();
            nodeAddress.setNodeName("Address");

            setTag(nodeAddress, "FullName", addr.getFullName());
            setTag(nodeAddress, "CompanyName", addr.getCompanyName());
            setTag(nodeAddress, "EMail", addr.getEMail());
        }
    }

    void setTag(IXMLNode node, String strTag, String strValue)
    {
        if (!NString.blank(strValue))
        {
            IXMLNode nodeX = node.addNew();
            nodeX.setNodeName(strTag);
            nodeX.setNodeValue(strValue);
        }
    }
    
    @Override
    public boolean send(IMessage msg) throws Exception
    {
        File fileXML = TempFile.createTempFile("oasismapi", ".xml");
        // Elements are written in the order of the calls below. getContent(true) must return a
        // String for the body, or the cast throws.
        IXMLNode root = new XMLNode();
        root.setNodeName("mapi");

        //<to>
        addAddress(root, "to", msg.getToList());
        addAddress(root, "cc", msg.getCCList());
        addAddress(root, "bcc", msg.getBCCList());

        //subject
        setTag(root, "Subject", msg.getSubject());

        //message
        setTag(root, "Message", (String) msg.getContent(true));

        //priority: 1 = high, -1 = low
        if (msg.getPriority() == IMessage.PRIORITY_HIGH)
            setTag(root, "Priority", "High");
        // A priority that is neither high nor low writes no Priority element.
        if (msg.getPriority() == IMessage.PRIORITY_LOW)
            setTag(root, "Priority", "Low");

        //read receipt
        IAddress addrReadReceipt = msg.getReadReceipt();
        if (addrReadReceipt != null && addrReadReceipt.getEMail() != null)
            setTag(root, "ReadReceipt", addrReadReceipt.getEMail());

        //<attachments>
        IXMLNode nodeAtt = root.addNew();
        // The Attachments element is always written, even when the message has no items.
        nodeAtt.setNodeName("Attachments");
        for (IMessageItem mi : msg.getItems())
        {
            Object o = mi.getContent(true);
            // Only items whose content is a File are listed, by absolute path; other item contents
            // are left out of the XML.
            if (o instanceof File)
            {
                File f = (File)o;
                setTag(nodeAtt, "AttachmentFile", f.getAbsolutePath());
            }
        }

        // The writer is closed before the executable starts, so the XML is complete on disk when
        // the program reads it.
        FileWriter fw = new FileWriter(fileXML);
        DocWriter.getInstance().write(fw, root);
        fw.close();
        System.out.println(RWFile.readString(fileXML));

        Process proc = Runtime.getRuntime().exec(new String[] { strEXE, fileXML.getAbsolutePath() });
        // Blocks until the external program exits; its exit code is the only success signal
        // checked.
        int nRC = proc.waitFor();
        
        if (nRC != 0)
            throw new Exception("Error sending MAPI message - see log files.");
        
        msg.setDateSent(new Date());
        return true;
    }
}
