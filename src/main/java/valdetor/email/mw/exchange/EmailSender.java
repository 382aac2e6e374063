/*
 * Sends a message through an Exchange Web Services endpoint in three SOAP stages. createMessage
 * saves a draft and yields its item id and change key. addAttachment attaches each file in turn
 * and hands back the parent's new change key. sendItem submits the draft, calling getItemRefresh
 * before each retry. Each stage builds an envelope with XMLNode, posts it through the inherited
 * transact method and reads the reply by dotted node paths. The ItemAndCK value is passed from
 * stage to stage, so the stages must run in this order and each must use the key the previous one
 * returned.
 */
package valdetor.email.mw.exchange;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.mw.sm.SAddress;
import valdetor.io.RWFile;
import valdetor.util.Debug;
import valdetor.util.NString;
import valdetor.xml.doc.IXMLNode;
import valdetor.xml.doc.XMLNode;

public class EmailSender extends TransactBase
{
	/**
	 * Highest nTryCount that may still fail without throwing. sendItem runs with counts 0 to 3, so
	 * a draft that keeps failing gets four SendItem requests and three refreshes before the
	 * slow-server exception.
	 */
	final static int MAX_RETRY = 3;
	/**
	 * Pause in milliseconds given to Thread.sleep: once before each attachment, doubled before the
	 * send, and once before each retry. A draft with two attachments and one retry waits
	 * 200+200+400+200 = 1000 ms in total.
	 */
	final static int BUGGY_SERVER_SLEEP = 200;
	
	public EmailSender(ExchangeAccount act)
	{
		super(act);
	}
	
	/**
	 * Runs the three stages and stamps the send date only when sendItem reports Success. If
	 * createMessage finds no item id in the reply, nothing is attached or sent, no exception is
	 * raised and the date stays unset.
	 */
	public void send(IMessage msg) throws Exception
	{
		try
		{
			if (act.isDebug())
			{
	        	Debug.getInstance().log("Sending exchange message(hc): ");
	        	Debug.getInstance().log("\tServer: " + act.getServer());
	        	Debug.getInstance().log("\tDomain: " + act.getDomain());
	        	Debug.getInstance().log("\tEmail:  " + act.getEmail());
	        	Debug.getInstance().log("\tUser:   " + act.getUser());
	        	Debug.getInstance().log("\tPass:   ****");
			}
			
        	boolean bSent = false;
        	
        	// Create the draft first, then attach, then send
        	ItemAndCK iack = createMessage(msg);
        	if (iack != null)
        	{
        		// ATTACH
        		if (msg.getItems() != null)
        		{
                	for (IMessageItem i : msg.getItems())
                	{
                		// Each item's content is cast straight to File, so every item handed to
                		// this loop must carry a file as its content.
                		File f = (File) i.getContent(true);
                		
                		Thread.sleep(BUGGY_SERVER_SLEEP);
            			// Reassigning iack matters: each attachment changes the draft's change
            			// key, and the next attachment and the send must present the newest one.
            			iack = addAttachment(iack, f, i.getContentId());
                	}
        		}
            	
        		// SEND
        		Thread.sleep(BUGGY_SERVER_SLEEP*2);
        		// The first call passes 0, so no refresh is done before the initial SendItem.
        		bSent = sendItem(iack, 0);
        	}
        	if (bSent)
        		 msg.setDateSent(new Date());
		}
        catch (Exception ex)
        {
        	// Failures from every stage land here, including the exceptions sendItem and
        	// addAttachment throw themselves; they pass through unchanged unless their text
        	// matches one of the two checks below.
        	String strMSG = ex.getMessage();

        	// Matching is by substring, so a message such as "HTTP 401 Unauthorized" becomes the
        	// login error, and so would any other text containing those three digits.
        	if ((strMSG != null) && (strMSG.contains("401")))
        		throw new Exception("Invalid login for Exchange. Your password or user is incorrect. Please review your setup and try again.");
        	else if ((strMSG != null) && (strMSG.contains("Server redirected too many times")))
        		throw new Exception("Invalid login for Exchange. Your password or user is incorrect. Please review your setup and try again. (Redirected)");
        	else
        		throw ex;
        }

	}
	
	/**
	 * Re-reads the draft with GetItem to learn its current Id and ChangeKey. Returns null when the
	 * reply has no t:ItemId, otherwise a new ItemAndCK built from that node.
	 */
	private ItemAndCK getItemRefresh(ItemAndCK iack) throws Exception
    {
        IXMLNode nMessageOuter = new XMLNode();
        nMessageOuter.setNodeName("soap:Envelope");
        nMessageOuter.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        nMessageOuter.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        nMessageOuter.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");
        nMessageOuter.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");

            IXMLNode nHeader = nMessageOuter.addNew();
            nHeader.setNodeName("soap:Header");

                IXMLNode nRequestServerVersion = nHeader.addNew();
                nRequestServerVersion.setNodeName("t:RequestServerVersion");
                nRequestServerVersion.setAttribute("Version", "Exchange2007_SP1");

            IXMLNode nBody = nMessageOuter.addNew();
            nBody.setNodeName("soap:Body");
            	IXMLNode nGetItem = nBody.addNew();
            	nGetItem.setNodeName("GetItem");
            	nGetItem.setAttribute("xmlns", "http://schemas.microsoft.com/exchange/services/2006/messages");
                nGetItem.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
                
                    IXMLNode nItemShape = nGetItem.addNew();
                    nItemShape.setNodeName("ItemShape");
                        nItemShape.addNew("t:BaseShape", "Default");
                        
                        // The reply also carries the item's MIME content because of this flag,
                        // though only the ItemId is read from it.
                        nItemShape.addNew("t:IncludeMimeContent", "true");
                        
                     IXMLNode nItemIDs = nGetItem.addNew();
                     nItemIDs.setNodeName("ItemIds");
	                     IXMLNode nItemID = nItemIDs.addNew();
	                     nItemID.setNodeName("t:ItemId");
	                     nItemID.setAttribute("Id", iack.getId());
	                     nItemID.setAttribute("ChangeKey", iack.getChangeKey());

        // Transact
		IXMLNode nResponse = transact(nMessageOuter);
        IXMLNode nGetItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:GetItemResponse.m:ResponseMessages.m:GetItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(nResponse.getAttributeValue("ResponseClass") + "  " + nGetItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));
		

		// Get new values for Id/changeKey
        // <GetItemResponseMessage ResponseClass="Success">
        //   <ResponseCode>NoError</ResponseCode>
        //   <Items>
        //      <t:Message>
        //          <t:ItemId Id="AAAtAEvbnQ8g1eFBvTtEBQWQytFqYkgoP+Ko+pys0YxJuC+AACGMkW+3AAA=" />
        //      </t:Message>
        //  </Items>
        //</GetItemResponseMessage>
        IXMLNode nItemIDRet = nGetItemResponseMessage.getNodeAtPath("m:Items.t:Message.t:ItemId");
        ItemAndCK iackRet = null;
        if (nItemIDRet != null)
        {
        	String strID = nItemIDRet.getAttributeValue("Id");
    		if (act.isDebug())
    			Debug.getInstance().log("Refreshed ID: " + strID);
        	iackRet = new ItemAndCK(nItemIDRet);
        }
		return iackRet;
    }

	/**
	 * Submits the draft with SendItem and returns true only for a Success reply. An Error class or
	 * an ErrorIrresolvableConflict code is thrown at once for the two recipient texts. It is
	 * thrown as the slow-server error once nTryCount reaches MAX_RETRY, and otherwise retried by
	 * recursion with nTryCount+1 after a short sleep.
	 */
	private boolean sendItem(ItemAndCK iack, int nTryCount) throws Exception
	{
		boolean bSuccess = false;
		// On a retry the change key may be stale, so fetch the current one
		if (nTryCount > 0)
			iack = getItemRefresh(iack);

        IXMLNode nMessageOuter = new XMLNode();
        nMessageOuter.setNodeName("soap:Envelope");
        nMessageOuter.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        nMessageOuter.setAttribute("xmlns:m", "http://schemas.microsoft.com/exchange/services/2006/messages");
        nMessageOuter.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
        nMessageOuter.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

            IXMLNode nHeader = nMessageOuter.addNew();
            nHeader.setNodeName("soap:Header");

                IXMLNode nRequestServerVersion = nHeader.addNew();
                nRequestServerVersion.setNodeName("t:RequestServerVersion");
                nRequestServerVersion.setAttribute("Version", "Exchange2007_SP1");

            IXMLNode nBody = nMessageOuter.addNew();
            nBody.setNodeName("soap:Body");
            	IXMLNode nSendItem = nBody.addNew();
                nSendItem.setNodeName("SendItem");
                nSendItem.setAttribute("xmlns", "http://schemas.microsoft.com/exchange/services/2006/messages");
                // Asks the server to keep a copy of the item once it has been sent.
                nSendItem.setAttribute("SaveItemToFolder", "true");
                    IXMLNode nItemIDs = nSendItem.addNew();
                    nItemIDs.setNodeName("ItemIds");
                    	IXMLNode nItemID = nItemIDs.addNew();
                    	nItemID.setNodeName("t:ItemId");
                        nItemID.setAttribute("Id", iack.getId());
                        nItemID.setAttribute("ChangeKey", iack.getChangeKey());

        // Transact
		IXMLNode nResponse = transact(nMessageOuter);
        IXMLNode nSendItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:SendItemResponse.m:ResponseMessages.m:SendItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(nResponse.getAttributeValue("ResponseClass") + "  " + nSendItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));
		
        // <ResponseCode>NoError</ResponseCode>
        //   Error=ErrorIrresolvableConflict is retried; invalid or missing recipients are reported at once
	
    	if (NString.equals(nSendItemResponseMessage.getAttributeValue("ResponseClass"), "Error") ||
				NString.equals(nSendItemResponseMessage.getNodeValueAtPath("m:ResponseCode"), "ErrorIrresolvableConflict"))
        {
    		// The server's own MessageText is what the recipient checks match against and what
    		// those thrown exceptions carry.
    		String strPoorExcuseForAHuman = nSendItemResponseMessage.getNodeValueAtPath("m:MessageText");
    		if (strPoorExcuseForAHuman.contains("At least one recipient isn't valid."))
    			throw new Exception(strPoorExcuseForAHuman);
    		else if (strPoorExcuseForAHuman.contains("A message needs to have at least one recipient."))
    			throw new Exception(strPoorExcuseForAHuman);
    		else if (nTryCount >= MAX_RETRY)
        	{
        		// Reached when the attempt with nTryCount 3 fails, which is the fourth SendItem
        		// for this draft.
        		throw new Exception("Exchange Error: The server appears to be running slow. Try sending the email again later.");
        	}
        	else
        	{
            	Thread.sleep(BUGGY_SERVER_SLEEP);
            	// Only retries from count 2 on are logged, so the first logged line reads RETRY #
            	// 3.
            	if (nTryCount > 1)
        			Debug.getInstance().log("SERVER BUSY AND ACTING LIKE A POS: RETRY # " + (nTryCount+1) + " - " + strPoorExcuseForAHuman);
        		// The fresh change key is fetched inside the recursive call, since that call
        		// starts with nTryCount above 0.
        		bSuccess = sendItem(iack, nTryCount+1);
        	}
        }
    	else
    		bSuccess = nSendItemResponseMessage.getAttributeValue("ResponseClass").equals("Success");
		return bSuccess;
	}
	
	/**
	 * Adds one file to the draft and returns the draft's Id and new ChangeKey. The whole file is
	 * read into memory and Base64 grows it by a third, so a 3 MB file goes out as a 4 MB string.
	 * An Error response is thrown with its message text.
	 */
	private ItemAndCK addAttachment(ItemAndCK iack, File f, String strContentId) throws Exception
    {
        IXMLNode nMessageOuter = new XMLNode();
        nMessageOuter.setNodeName("soap:Envelope");
        nMessageOuter.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        nMessageOuter.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        nMessageOuter.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
        nMessageOuter.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

            IXMLNode nHeader = nMessageOuter.addNew();
            nHeader.setNodeName("soap:Header");

                IXMLNode nRequestServerVersion = nHeader.addNew();
                nRequestServerVersion.setNodeName("t:RequestServerVersion");
                nRequestServerVersion.setAttribute("Version", "Exchange2007_SP1");

            IXMLNode nBody = nMessageOuter.addNew();
            nBody.setNodeName("soap:Body");
            	IXMLNode nCreateAttachment = nBody.addNew();
                nCreateAttachment.setNodeName("CreateAttachment");
                nCreateAttachment.setAttribute("xmlns", "http://schemas.microsoft.com/exchange/services/2006/messages");
	            nCreateAttachment.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
	                IXMLNode nParentItemId = nCreateAttachment.addNew();
	                nParentItemId.setNodeName("ParentItemId");
	                // The parent is named by the key passed in, which must be the one returned by
	                // the previous stage.
	                nParentItemId.setAttribute("Id", iack.getId());
	                nParentItemId.setAttribute("ChangeKey", iack.getChangeKey());

                    IXMLNode nAttachments = nCreateAttachment.addNew();
                    nAttachments.setNodeName("Attachments");
                        IXMLNode nAttachment = nAttachments.addNew();
                        nAttachment.setNodeName("t:FileAttachment");
                        
                        // Only the file's name, not its path, becomes the attachment name.
                        nAttachment.addNew("t:Name", f.getName());

						// NOTE: If set, the HTML body can reference it as src="cid:..."
                        if (!NString.blank(strContentId))
                        	nAttachment.addNew("t:ContentId", strContentId);
						
						byte [] bytes = RWFile.readBytes(f);
                        String strAttachmentEncoded = Base64.getEncoder().encodeToString(bytes);
                        // Dropping the array reference lets the raw bytes be collected while the
                        // larger encoded string is still in use.
                        bytes = null;
                        
                        nAttachment.addNew("t:Content", strAttachmentEncoded);

        // Transact
		IXMLNode nResponse = transact(nMessageOuter);
        IXMLNode nCreateAttachmentResponseMessage = nResponse.getNodeAtPath("s:Body.m:CreateAttachmentResponse.m:ResponseMessages.m:CreateAttachmentResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(nResponse.getAttributeValue("ResponseClass") + "  " + nCreateAttachmentResponseMessage.getNodeValueAtPath("m:ResponseCode"));
		
        //   <ResponseClass="Success">
        //	  <ResponseCode>NoError</ResponseCode>
        //	      <Attachments>
        //	       <t:FileAttachment>
        //	               <t:AttachmentId Id="AAAtAEvbnQ8g1eFBvTtEBQWQytFqYkgoP+Ko+pys0YxJuC+AACGMkW+3AAABEgAQAI6J0pzrwjRBtgQt4SNgIp4=" RootItemId="AAAtAEvbnQ8g1eFBvTtEBQWQytFqYkgoP+Ko+pys0YxJuC+AACGMkW+3AAA=" RootItemChangeKey="CQAAEgAAAI6J0pzrwjRBtgQt4SNgIp4="/>
        //	           </t:FileAttachment>
        //	       </Attachments>
        //	   </CreateAttachmentResponseMessage>  

		if (NString.equals(nCreateAttachmentResponseMessage.getAttributeValue("ResponseClass"), "Error"))
			throw new Exception(nCreateAttachmentResponseMessage.getNodeValueAtPath("m:MessageText"));

        IXMLNode nAttachmentID = nCreateAttachmentResponseMessage.getNodeAtPath("m:Attachments.t:FileAttachment.t:AttachmentId");
        // If the reply lacks an AttachmentId, the caller's key comes back unchanged. Otherwise
        // ItemAndCK reads RootItemId and RootItemChangeKey from the attachment id, so the result
        // names the parent message, not the attachment.
        ItemAndCK iackRet = iack;
        if (nAttachmentID != null)
        {
        	String strID = nAttachmentID.getAttributeValue("Id");
    		if (act.isDebug())
    			Debug.getInstance().log("ADDED ATTACHMENT: " + strID);
        	iackRet = new ItemAndCK(nAttachmentID);
        }
        return iackRet;
	}
	
	/**
	 * Saves the message as a draft (SaveOnly) in the sent items folder and returns its id and
	 * change key, or null when the reply holds no t:ItemId; nothing is sent here.
	 */
	private ItemAndCK createMessage(IMessage msg) throws Exception
    {
        IXMLNode nMessageOuter = new XMLNode();
        nMessageOuter.setNodeName("soap:Envelope");
        nMessageOuter.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        nMessageOuter.setAttribute("xmlns:m", "http://schemas.microsoft.com/exchange/services/2006/messages");
        nMessageOuter.setAttribute("xmlns:t", "http://schemas.microsoft.com/exchange/services/2006/types");
        nMessageOuter.setAttribute("xmlns:soap", "http://schemas.xmlsoap.org/soap/envelope/");

            IXMLNode nHeader = nMessageOuter.addNew();
            nHeader.setNodeName("soap:Header");

                IXMLNode nRequestServerVersion = nHeader.addNew();
                nRequestServerVersion.setNodeName("t:RequestServerVersion");
                nRequestServerVersion.setAttribute("Version", "Exchange2007_SP1");

            IXMLNode nBody = nMessageOuter.addNew();
            nBody.setNodeName("soap:Body");
                IXMLNode nCreateItem = nBody.addNew();
                nCreateItem.setNodeName("m:CreateItem");
                	nCreateItem.setAttribute("MessageDisposition", "SaveOnly");

                    IXMLNode nSavedItemFolderId = nCreateItem.addNew();
                    nSavedItemFolderId.setNodeName("m:SavedItemFolderId");
                    	 IXMLNode nDistinguishedFolderId = nSavedItemFolderId.addNew();
                    	 nDistinguishedFolderId.setNodeName("t:DistinguishedFolderId");
                    	 nDistinguishedFolderId.setAttribute("Id", "sentitems");
                    	 
                    IXMLNode nItems = nCreateItem.addNew();
                    nItems.setNodeName("m:Items");
                        IXMLNode nMessage = nItems.addNew();
                        nMessage.setNodeName("t:Message");
                        IXMLNode nSubject = nMessage.addNew();
                            nSubject.setNodeName("t:Subject");
                            nSubject.setNodeValue(msg.getSubject());
                        IXMLNode nMBody = nMessage.addNew();
                            nMBody.setNodeName("t:Body");
                            // Any content type containing HTML in any letter case selects an HTML
                            // body. "text/html; charset=utf-8" gives HTML, while null or
                            // "text/plain" gives Text.
                            String strContentType = msg.getContentType();
                            if (strContentType != null && strContentType.toUpperCase().contains("HTML"))
                            	strContentType = "HTML";
                            else
                            	strContentType = "Text";
                            nMBody.setAttribute("BodyType", strContentType);
                            // The body is the message content cast to String, so callers must
                            // supply string content.
                            nMBody.setNodeValue((String)msg.getContent(true));

                        addToList(nMessage, msg.getToList(), "To");
                        
                        ArrayList<IAddress> alCC = msg.getCCList();
                        // The account's auto CC address is appended after the message's own CC
                        // entries, or becomes the only entry when the message has no CC list.
                        if (!NString.blank(act.getAutoCC()))
                        {
                        	if (alCC == null)
                        		alCC = new ArrayList<IAddress>();
                        	alCC.add(new SAddress(act.getAutoCC()));
                        }
                        addToList(nMessage, alCC, "Cc");

                        ArrayList<IAddress> alBCC = msg.getBCCList();
                        // Same rule as for CC, using the account's auto BCC address.
                        if (!NString.blank(act.getAutoBCC()))
                        {
                        	if (alBCC == null)
                        		alBCC = new ArrayList<IAddress>();
                        	alBCC.add(new SAddress(act.getAutoBCC()));
                        }
                        addToList(nMessage, alBCC, "Bcc");

        // Transact
		IXMLNode nResponse = transact(nMessageOuter);
        IXMLNode nCreateItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:CreateItemResponse.m:ResponseMessages.m:CreateItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(nResponse.getAttributeValue("ResponseClass") + "  " + nCreateItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));
		
        // <CreateItemResponseMessage ResponseClass="Success">
        //   <ResponseCode>NoError</ResponseCode>
        //   <Items>
        //      <t:Message>
        //          <t:ItemId Id="AAAtAEvbnQ8g1eFBvTtEBQWQytFqYkgoP+Ko+pys0YxJuC+AACGMkW+3AAA=" />
        //      </t:Message>
        //  </Items>
        //</CreateItemResponseMessage>
        IXMLNode nItemID = nCreateItemResponseMessage.getNodeAtPath("m:Items.t:Message.t:ItemId");
        ItemAndCK iackRet = null;
        if (nItemID != null)
        {
        	String strID = nItemID.getAttributeValue("Id");
    		if (act.isDebug())
    			Debug.getInstance().log("CREATED MESSAGE: " + strID);
        	iackRet = new ItemAndCK(nItemID);
        	
        }

		return iackRet;
    }
	
	/**
	 * Adds one t:ToRecipients, t:CcRecipients or t:BccRecipients element, named from strToList, or
	 * nothing for a null or empty list. The element is still added when every address in a
	 * non-empty list turns out blank.
	 */
	private void addToList(IXMLNode nMessage, ArrayList<IAddress> al, String strToList)
	{
		if (al != null && !al.isEmpty())
		{
			IXMLNode nAddresses = nMessage.addNew();
            nAddresses.setNodeName("t:" + strToList + "Recipients");
	        for (IAddress addr : al)
	        {
	        	if (NString.isBlank(addr.getEMail()))
	        		continue;
	            
	            for (String strEmail : NString.tokenize(addr.getEMail(), ",;"))
	            {
	            	if (NString.blank(strEmail))
	            		continue;
	            	
	            	IXMLNode nMailbox = nAddresses.addNew();
	                nMailbox.setNodeName("t:Mailbox");
	                
		                // Every mailbox split from the same field shares that entry's full name;
		                // with no full name, the address itself becomes the display name.
		                if (NString.blank(addr.getFullName()))
		                	nMailbox.addNew("t:Name", strEmail);
		                else
		                	nMailbox.addNew("t:Name", addr.getFullName());
	                    nMailbox.addNew("t:EmailAddress", strEmail);
	                    nMailbox.addNew("t:RoutingType", "SMTP");
	            }
	        }
		}
	}
	
}
