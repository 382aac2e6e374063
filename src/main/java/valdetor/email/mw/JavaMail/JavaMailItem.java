/*
 * Turns a JavaMail Part into a read-only tree of message items. Each multipart becomes a hidden
 * container whose body parts are built recursively as children. Stream and text content is copied
 * into temp files. An embedded message becomes a text summary of its headers and body, with the
 * message itself as a child. getInitialViewItem searches the children for the body to show first.
 * Every method that would change the message throws IllegalStateException.
 */
package valdetor.email.mw.JavaMail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import valdetor.email.IMessageItem;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.util.NString;

public class JavaMailItem implements IMessageItem
{
	String strContentType;
	String strDescription;
	String strDisposition;
	String strFileName;
	String strContentId;
	/**
	 * bIsMessageBody marks text/plain and text/html parts, bIsHidden marks multipart containers,
	 * and bIsMessageHeader marks an embedded-message summary. bIsAlternate is never assigned in
	 * this class.
	 */
	boolean bIsMessageBody = false;
	boolean bIsHidden = false;
	boolean bIsMessageHeader = false;
	boolean bIsAlternate = false;
	Object oContent;
	ArrayList<IMessageItem> alMessages = new ArrayList<IMessageItem>();

	
	public JavaMailItem(Part part) throws Exception
	{
        // The runtime type of the content selects the branch below, and each branch may replace
        // oContent.
        this.oContent = part.getContent();
		// IMAP servers may give the type in capitals ("TEXT/PLAIN").
		strContentType = part.getContentType().toLowerCase();
		strDescription = part.getDescription();
		strDisposition = part.getDisposition();
		strFileName = part.getFileName();
		// Prefix match, so parameters such as "; charset=..." are ignored.
		if(strContentType.startsWith("text/plain"))
			bIsMessageBody = true;
		else if(strContentType.startsWith("text/html"))
			bIsMessageBody = true;
		else if(strContentType.startsWith("multipart/"))
			bIsHidden = true;
        
		// One child is created per body part, in the same order.
		if(oContent instanceof Multipart) 
			{
				Multipart mp = (Multipart)oContent;
				for (int nIndex=0; nIndex < mp.getCount(); nIndex++) 
				{
					BodyPart bp = mp.getBodyPart(nIndex);
					alMessages.add(new JavaMailItem(bp));
				}
            }
		else if(oContent instanceof InputStream)
		{
			InputStream is = (InputStream)oContent;
			oContent = getFile(is);
		}
        else if (oContent instanceof String) 
        { 
            // Text is stored as a temp file read from the part's stream rather than as the String.
            // If getInputStream returns null, the String stays as the content.
            InputStream is = part.getInputStream();
            if(is != null)
            {
                oContent = getFile(is);
            }
            if(NString.blank(strDescription))
            	strDescription = "Message";
        } 
        else if (oContent instanceof MimeMessage) 
        { 
            MimeMessage mm = (MimeMessage)oContent;
			StringBuilder sb = new StringBuilder();
            strDescription = mm.getSubject();
            JavaMailItem item = new JavaMailItem(mm);
            alMessages.add(item);
	        sb.append("From: ");
	        sb.append(Util.getAddressList(mm.getFrom()));
            sb.append("\n");
	        sb.append("Sent: ");
	        sb.append(mm.getSentDate());
            sb.append("\n");
	        sb.append("To: ");
	        sb.append(Util.getAddressList(mm.getRecipients(Message.RecipientType.TO)));
            sb.append("\n");
	        String strCC = Util.getAddressString(mm.getRecipients(Message.RecipientType.CC));
	        // A CC line is written only when the CC string is non-blank.
	        if(!NString.blank(strCC))
	        {
		        sb.append("CC: ");
		        sb.append(strCC);
	            sb.append("\n");
	        }
	        sb.append("Subject: ");
	        sb.append(mm.getSubject());
            sb.append("\n");
            sb.append("\n");
            sb.append("\n");
            IMessageItem itemShow = item.getInitialViewItem();
            // A text body is held in a temp file (see the String branch above).
            if(itemShow != null && itemShow.getContent(false) instanceof File)
            {
            	String strShow = RWFile.readString((File) itemShow.getContent(false));
            	sb.append(strShow);
            }
			this.strContentType = "text/plain;";
            this.oContent = sb.toString();
			// This flag makes getInitialViewItem skip the summary and prefer a real body.
			this.bIsMessageHeader = true;
        } 
}
	
	/**
	 * Copies the stream to a temp file in 1 KB chunks until read returns 0 or -1, and stores that
	 * file as the content. If the first chunk starts with "%PDF-", the content type is set to
	 * "PDF". For example, an application/octet-stream part starting "%PDF-1.4" ends up with type
	 * "PDF".
	 */
	File getFile(InputStream is) throws IOException
	{
        File fTemp = TempFile.createTempFile("mail.part");
        boolean bPDF = false;
        try (FileOutputStream fos = new FileOutputStream(fTemp)) 
        {
        	boolean bFirst = true;
        	byte[] bytes = new byte[1024];
        	for (int nRead = is.read(bytes); nRead > 0; nRead = is.read(bytes)) 
        	{
        		if(bFirst)
        		{
        			bFirst = false;
        			bPDF =  (bytes[0] == '%')
        					&& (bytes[1] == 'P')
        					&& (bytes[2] == 'D')
        					&& (bytes[3] == 'F')
        					&& (bytes[4] == '-');
        		}
				fos.write(bytes, 0, nRead);
        	}
		}
        is.read();
        is.close();
        this.oContent = fTemp;
        if(bPDF)
        	this.strContentType = "PDF";
		return fTemp;
	}

	public boolean isHidden() throws Exception 
	{
		return bIsHidden;
	}

	@Override
	public boolean isAlternate() throws Exception
	{
		return bIsAlternate;
	}

	@Override
	public boolean isEditable() 
	{
		return false;
	}

	@Override
	public void setSubject(String str) throws Exception 
	{
		throw new IllegalStateException("Not allowed to set subject on read only message");
	}

	@Override
	public void setContentId(String str) throws Exception 
	{
		strContentId = str;
	}
	@Override
	public String getContentId() throws Exception 
	{
		return strContentId;
	}

	/**
	 * The first non-blank value wins, in this order: file name, disposition, description, then a
	 * label derived from the type. A text part with no file name or disposition shows "Message",
	 * because the constructor sets that as its description.
	 */
	@Override
	public String getSubject() throws Exception 
	{
		String str;
		if(!NString.blank(strFileName))
			str = strFileName;
		else if(!NString.blank(strDisposition))
			str = strDisposition;
		else if(!NString.blank(strDescription))
			str = strDescription;
		else if(!NString.blank(strContentType))
		{
			if(strContentType.startsWith("text/plain"))
				str = "message (plain)";
			else if(strContentType.startsWith("text/html"))
				str = "message (html)";
			else if(strContentType.startsWith("multipart/"))
				str = "part";
			else
				str = strContentType;
		}
		else
			str = "message";
		return str;
	}

	
	@Override
	public String getContentType() throws Exception 
	{
		return strContentType;
	}

	@Override
	public String getFileName() throws Exception 
	{
		return strFileName;
	}

	/**
	 * bForSend is not used. Stream content is saved to a temp file before it is returned, and a
	 * MimeMultipart container has no content of its own, so null is returned for it.
	 */
	@Override
	public Object getContent(boolean bForSend) throws Exception 
	{
		if(this.oContent instanceof InputStream)
		{
			InputStream is = (InputStream)oContent;
			File f = TempFile.createTempFile("pdf.pdf");
			RWFile.write(f, is);
			oContent = f;
		}
		if(this.oContent instanceof MimeMultipart)
			return null;
		else
			return this.oContent;
	}

	@Override
	public void setContent(String strContentType, Object objContent) throws Exception 
	{
		throw new IllegalStateException("Not allowed to set content on read only message");
	}

	@Override
	public IMessageItem addItem() throws Exception 
	{
		throw new IllegalStateException("Not allowed to alter a read only message");
	}

	@Override
	public void removeItem(IMessageItem item) throws Exception 
	{
		throw new IllegalStateException("Not allowed to alter a read only message");		
	}

	@Override
	public ArrayList<IMessageItem> getItems() throws Exception 
	{
		return alMessages;
	}

	/**
	 * Only the children are searched, not this item. First it looks for a direct child that is a
	 * body and not a summary. Failing that, it searches depth-first into non-summary children. For
	 * example, with children multipart/alternative(text/plain, text/html) and a PDF, the first
	 * pass finds nothing, and the second pass returns the text/plain part.
	 */
	public IMessageItem getInitialViewItem() throws Exception
	{
		IMessageItem item = null;
		for(IMessageItem i : getItems())
		{
			JavaMailItem jmi = (JavaMailItem) i;
			if(!jmi.bIsMessageHeader && jmi.bIsMessageBody)
			{
				item = i;
				break;
			}
		}
		if(item == null)
		{
			for(IMessageItem i : getItems())
			{
				JavaMailItem jmi = (JavaMailItem) i;
				if(!jmi.bIsMessageHeader)
				{
					item = jmi.getInitialViewItem();
					if(item != null)
						return item;
				}
			}
		}
		return item;
	}
}
