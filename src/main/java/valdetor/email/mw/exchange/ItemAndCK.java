package valdetor.email.mw.exchange;

import valdetor.xml.doc.IXMLNode;

/**
 * Identifies one mailbox item for later requests; every request here sends both its Id and
 * ChangeKey.
 */
public class ItemAndCK
{
	String strID;
	String strChangeKey;
	public ItemAndCK(IXMLNode n)
	{
		// <ItemId Id="AAAtAEvbnQ8g1eFBvTtEBQWQytFqYkgoP+Ko+pys0YxJuC+AACGNqk+xAAA=" ChangeKey="CQAAEgAAAI6J0pzrwjRBtgQt4SNgIp4="/>
		// Attachment ids carry the parent item's id and change key as RootItemId/RootItemChangeKey
		if (n.getAttributeValue("RootItemId") != null)
		{
			strID = n.getAttributeValue("RootItemId");
			strChangeKey = n.getAttributeValue("RootItemChangeKey");
		}
		else
		{
			strID = n.getAttributeValue("Id");
			strChangeKey = n.getAttributeValue("ChangeKey");
		}
	}
	public String getId()
	{
		return strID;
	}
	public String getChangeKey()
	{
		return strChangeKey;
	}
}
