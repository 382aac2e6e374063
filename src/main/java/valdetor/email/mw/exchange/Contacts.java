/*
 * Builds SOAP request trees for Exchange Web Services contact operations out of XMLNode objects,
 * sends each one through the inherited transact call, and reads the reply by dotted node paths.
 * Each public method builds its own envelope (namespaces, RequestServerVersion header, body), so
 * the requests are independent. getContacts copies each found item's Id and ChangeKey into the
 * contact's application keys, and updateContact and deleteContact read those two keys back to
 * address the server item. So a contact has to be fetched, or otherwise carry those keys, before
 * it can be updated or deleted.
 */
package valdetor.email.mw.exchange;

import java.util.ArrayList;
import java.util.List;

import valdetor.email.IContact;
import valdetor.email.IContactAddress;
import valdetor.email.mw.sm.SContact;
import valdetor.email.mw.sm.SContactAddress;
import valdetor.util.Debug;
import valdetor.util.NString;
import valdetor.xml.doc.IXMLNode;
import valdetor.xml.doc.XMLNode;

/**
 * Holds no state of its own; the account passed in is used through act for the debug flag, and the
 * transport lives in TransactBase.
 */
public class Contacts
	extends TransactBase
{

	public Contacts(ExchangeAccount act)
	{
		super(act);
	}


	/**
	 * Returns true only when the CreateItemResponseMessage's ResponseClass is exactly "Success"; a
	 * "Warning" result also yields false.
	 */
	public boolean createContact(IContact ct)
		throws Exception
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
		nRequestServerVersion.setAttribute("Version", "Exchange2010");

		IXMLNode nBody = nMessageOuter.addNew();
		nBody.setNodeName("soap:Body");

		IXMLNode nCreateItem = nBody.addNew();
		nCreateItem.setNodeName("m:CreateItem");
		// SaveOnly stores the new contact without sending anything.
		nCreateItem.setAttribute("MessageDisposition", "SaveOnly");

		IXMLNode nItems = nCreateItem.addNew();
		nItems.setNodeName("m:Items");

		IXMLNode nContact = nItems.addNew();
		nContact.setNodeName("t:Contact");

		// FileAsMapping LastCommaFirst sets how the server files the contact's display name from
		// the surname and given name.
		nContact.addNew("t:FileAsMapping", "LastCommaFirst");
		nContact.addNew("t:GivenName", ct.getFirstName());
		nContact.addNew("t:MiddleName", ct.getMiddleName());
		nContact.addNew("t:Surname", ct.getLastName());
		nContact.addNew("t:CompanyName", ct.getCompanyName());
		// Email, phone and address sections use the contact's own key strings as Entry Key
		// attributes, so those keys must be names the server accepts.
		if (!ct.getEmailAddressKeys().isEmpty())
		{
			IXMLNode nEmailAddresses = nContact.addNew();
			nEmailAddresses.setNodeName("t:EmailAddresses");
			for (String strKey : ct.getEmailAddressKeys())
			{
				String strEmail = ct.getEmailAddress(strKey);
				// A blank value is skipped, so no Entry element is written for that key.
				if (!NString.blank(strEmail))
				{
					IXMLNode n = nEmailAddresses.addNew("t:Entry", ct.getEmailAddress(strKey));
					n.setAttribute("Key", strKey);
				}
			}
		}
		if (!ct.getPhoneNumberKeys().isEmpty())
		{
			IXMLNode nPhoneNumbers = nContact.addNew();
			nPhoneNumbers.setNodeName("t:PhoneNumbers");
			for (String strKey : ct.getPhoneNumberKeys())
			{
				String strPhone = ct.getPhoneNumber(strKey);
				if (!NString.blank(strPhone))
				{
					IXMLNode n = nPhoneNumbers.addNew("t:Entry", ct.getPhoneNumber(strKey));
					n.setAttribute("Key", strKey);
				}
			}
		}
		if (!ct.getAddressKeys().isEmpty())
		{
			IXMLNode nAddresses = nContact.addNew();
			nAddresses.setNodeName("t:PhysicalAddresses");
			for (String strKey : ct.getAddressKeys())
			{
				IContactAddress addr = ct.getAddress(strKey);
				// A key whose address is null is skipped, while each non-null address writes all
				// five parts, whatever their values.
				if (addr != null)
				{
					IXMLNode nEntry = nAddresses.addNew();
					nEntry.setNodeName("t:Entry");
					nEntry.setAttribute("Key", strKey);
							
					nEntry.addNew("t:Street", addr.getStreet());
					nEntry.addNew("t:City", addr.getCity());
					nEntry.addNew("t:State", addr.getState());
					nEntry.addNew("t:CountryOrRegion", addr.getCountry());
					nEntry.addNew("t:PostalCode", addr.getPostalCode());
				}
			}
		}

		// The reply is searched under an s: prefix, unlike the soap: prefix used in the request.
		IXMLNode nResponse = transact(nMessageOuter);
		IXMLNode nCreateItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:CreateItemResponse.m:ResponseMessages.m:CreateItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(
				nResponse.getAttributeValue("ResponseClass") + "  " +
				nCreateItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));

		// ResponseClass "Success", "Warning", "Error"

		return nCreateItemResponseMessage.getAttributeValue("ResponseClass").equals("Success");
	}


	/**
	 * Each changed value becomes its own SetItemField under one ItemChange. The four name fields
	 * are always sent, so empty values are sent too, while blank emails and phones are left out.
	 */
	public boolean updateContact(IContact ct)
		throws Exception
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
		// This request asks for the Exchange2007_SP1 schema, while the create and delete requests
		// ask for Exchange2010.
		nRequestServerVersion.setAttribute("Version", "Exchange2007_SP1");

		IXMLNode nBody = nMessageOuter.addNew();
		nBody.setNodeName("soap:Body");

		IXMLNode nUpdateItem = nBody.addNew();
		nUpdateItem.setNodeName("m:UpdateItem");
		nUpdateItem.setAttribute("MessageDisposition", "SaveOnly");
		// AlwaysOverwrite applies the changes even if the ChangeKey is out of date, so a
		// server-side edit made after the fetch can be overwritten.
		nUpdateItem.setAttribute("ConflictResolution", "AlwaysOverwrite");

		IXMLNode nItemChanges = nUpdateItem.addNew();
		nItemChanges.setNodeName("m:ItemChanges");

		IXMLNode nItemChange = nItemChanges.addNew();
		nItemChange.setNodeName("t:ItemChange");
		
		IXMLNode nItemId = nItemChange.addNew();
		nItemId.setNodeName("t:ItemId");
		// Id and ChangeKey come from the application keys that getContacts fills from each found
		// item's ItemId.
		nItemId.setAttribute("Id", ct.getApplicationKey("Id"));
		nItemId.setAttribute("ChangeKey", ct.getApplicationKey("ChangeKey"));
	
		IXMLNode nUpdates = nItemChange.addNew();
		nUpdates.setNodeName("t:Updates");	

		setItemField(nUpdates, "GivenName", ct.getFirstName());
		setItemField(nUpdates, "MiddleName", ct.getMiddleName());
		setItemField(nUpdates, "Surname", ct.getLastName());
		setItemField(nUpdates, "CompanyName", ct.getCompanyName());

		if (!ct.getEmailAddressKeys().isEmpty())
		{
			for (String strKey : ct.getEmailAddressKeys())
			{
				String strEmail = ct.getEmailAddress(strKey);
				// Only keys with non-blank values get an update; a blank local value leaves the
				// server entry as it is.
				if (!NString.blank(strEmail))
					setItemField(nUpdates, "EmailAddress", "EmailAddresses", strKey, strEmail);
			}
		}

		if (!ct.getPhoneNumberKeys().isEmpty())
		{
			for (String strKey : ct.getPhoneNumberKeys())
			{
				String strPhone = ct.getPhoneNumber(strKey);
				if (!NString.blank(strPhone))
					setItemField(nUpdates, "PhoneNumber", "PhoneNumbers", strKey, strPhone);
			}
		}

		if (!ct.getAddressKeys().isEmpty())
		{
			for (String strKey : ct.getAddressKeys())
			{
				IContactAddress addr = ct.getAddress(strKey);
				// Each non-null address produces five SetItemField elements, one for each part of
				// that address key.
				if (addr != null)
				{
					setItemAddressField(nUpdates, strKey, "Street", addr.getStreet());
					setItemAddressField(nUpdates, strKey, "City", addr.getCity());
					setItemAddressField(nUpdates, strKey, "State", addr.getState());
					setItemAddressField(nUpdates, strKey, "CountryOrRegion", addr.getCountry());
					setItemAddressField(nUpdates, strKey, "PostalCode", addr.getPostalCode());
				}
			}
		}

		IXMLNode nResponse = transact(nMessageOuter);
		IXMLNode nUpdateItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:UpdateItemResponse.m:ResponseMessages.m:UpdateItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(
				nResponse.getAttributeValue("ResponseClass") + "  " +
				nUpdateItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));

		// ResponseClass "Success", "Warning", "Error"

		return nUpdateItemResponseMessage.getAttributeValue("ResponseClass").equals("Success");
	}


	/**
	 * MoveToDeletedItems moves the contact to the Deleted Items folder rather than removing it at
	 * once. The result is true only for a "Success" ResponseClass.
	 */
	public boolean deleteContact(IContact ct)
		throws Exception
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
		nRequestServerVersion.setAttribute("Version", "Exchange2010");

		IXMLNode nBody = nMessageOuter.addNew();
		nBody.setNodeName("soap:Body");

		IXMLNode nDeleteItem = nBody.addNew();
		nDeleteItem.setNodeName("m:DeleteItem");
		nDeleteItem.setAttribute("DeleteType", "MoveToDeletedItems");

		IXMLNode nItemIds = nDeleteItem.addNew();
		nItemIds.setNodeName("m:ItemIds");

		IXMLNode nItemId = nItemIds.addNew();
		nItemId.setNodeName("t:ItemId");
		// The same application keys as in updateContact locate the item, so a contact without them
		// cannot be matched.
		nItemId.setAttribute("Id", ct.getApplicationKey("Id"));
		nItemId.setAttribute("ChangeKey", ct.getApplicationKey("ChangeKey"));
	
		IXMLNode nResponse = transact(nMessageOuter);
		IXMLNode nDeleteItemResponseMessage = nResponse.getNodeAtPath("s:Body.m:DeleteItemResponse.m:ResponseMessages.m:DeleteItemResponseMessage");
		if (act.isDebug())
			Debug.getInstance().log(
				nResponse.getAttributeValue("ResponseClass") + "  " +
				nDeleteItemResponseMessage.getNodeValueAtPath("m:ResponseCode"));

		// ResponseClass "Success", "Warning", "Error"

		return nDeleteItemResponseMessage.getAttributeValue("ResponseClass").equals("Success");
	}


	/**
	 * Writes one SetItemField for a plain contact property, using the field name twice: for
	 * example "GivenName" gives FieldURI "contacts:GivenName" and a t:Contact holding t:GivenName
	 * with the value.
	 */
	void setItemField(IXMLNode nUpdates, String strField, String strValue)
	{
		IXMLNode nSetItemField = nUpdates.addNew();
		nSetItemField.setNodeName("t:SetItemField");

		IXMLNode nFieldURI = nSetItemField.addNew();
		nFieldURI.setNodeName("t:FieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:" + strField);

		IXMLNode nContact = nSetItemField.addNew();
		nContact.setNodeName("t:Contact");

		nContact.addNew("t:" + strField, strValue);
	}


	/**
	 * Writes one SetItemField for an indexed entry. strField names the URI, strFields names the
	 * container element, and strKey serves as both FieldIndex and Entry Key. For example,
	 * ("EmailAddress", "EmailAddresses", "EmailAddress1", v) gives FieldURI
	 * "contacts:EmailAddress" with FieldIndex "EmailAddress1", and
	 * t:Contact/t:EmailAddresses/t:Entry Key="EmailAddress1" holding v.
	 */
	void setItemField(IXMLNode nUpdates, String strField, String strFields, String strKey, String strValue)
	{
		IXMLNode nSetItemField = nUpdates.addNew();
		nSetItemField.setNodeName("t:SetItemField");

		IXMLNode nFieldURI = nSetItemField.addNew();
		nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:" + strField);
		// FieldIndex has to match the Entry Key below, because both name the same indexed slot.
		nFieldURI.setAttribute("FieldIndex", strKey);

		IXMLNode nContact = nSetItemField.addNew();
		nContact.setNodeName("t:Contact");

		IXMLNode nField = nContact.addNew();
		nField.setNodeName("t:" + strFields);
		
		IXMLNode nEntry = nField.addNew();
		nEntry.setNodeName("t:Entry");
		nEntry.setAttribute("Key", strKey);
		nEntry.setNodeValue(strValue);

	}


	/**
	 * Updates a single part of one physical address: for example ("Business", "City", v) gives
	 * FieldURI "contacts:PhysicalAddress:City", FieldIndex "Business", and
	 * t:PhysicalAddresses/t:Entry Key="Business"/t:City holding v.
	 */
	void setItemAddressField(IXMLNode nUpdates, String strAddressType, String strField, String strValue)
	{
		IXMLNode nSetItemField = nUpdates.addNew();
		nSetItemField.setNodeName("t:SetItemField");

		IXMLNode nFieldURI = nSetItemField.addNew();
		nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:" + strField);
		nFieldURI.setAttribute("FieldIndex", strAddressType);

		IXMLNode nContact = nSetItemField.addNew();
		nContact.setNodeName("t:Contact");

		IXMLNode nPhysicalAddresses = nContact.addNew();
		nPhysicalAddresses.setNodeName("t:PhysicalAddresses");

		IXMLNode nEntry = nPhysicalAddresses.addNew();
		nEntry.setNodeName("t:Entry");
		nEntry.setAttribute("Key", strAddressType);

		IXMLNode nField = nEntry.addNew();
		nField.setNodeName("t:" + strField);
		nField.setNodeValue(strValue);
	}


	/**
	 * Returns a list of new SContact objects built from the reply, which is empty when the reply
	 * holds no Items node or no children.
	 */
	public List<IContact> getContacts()
		throws Exception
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
		nRequestServerVersion.setAttribute("Version", "Exchange2010_SP1");

		IXMLNode nBody = nMessageOuter.addNew();
		nBody.setNodeName("soap:Body");

		IXMLNode nFindItem = nBody.addNew();
		nFindItem.setNodeName("m:FindItem");
		// Shallow traversal returns only the items directly in the contacts folder.
		nFindItem.setAttribute("Traversal", "Shallow");

		IXMLNode nItemShape = nFindItem.addNew();
		nItemShape.setNodeName("m:ItemShape");

		// IdOnly returns just the ItemId, so every property read in the parsing loop below has to
		// be listed in AdditionalProperties.
		nItemShape.addNew("t:BaseShape", "IdOnly");

		IXMLNode nAdditionalProperties = nItemShape.addNew();
		nAdditionalProperties.setNodeName("t:AdditionalProperties");

		IXMLNode nFieldURI;
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:FieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:GivenName");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:FieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:MiddleName");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:FieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:Surname");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:FieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:CompanyName");
		// Only three phone slots (BusinessPhone, MobilePhone, HomePhone) and three email slots
		// (EmailAddress1 to EmailAddress3) are requested; any other slot is not returned.
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhoneNumber");
		nFieldURI.setAttribute("FieldIndex", "BusinessPhone");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhoneNumber");
		nFieldURI.setAttribute("FieldIndex", "MobilePhone");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhoneNumber");
		nFieldURI.setAttribute("FieldIndex", "HomePhone");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:EmailAddress");
		nFieldURI.setAttribute("FieldIndex", "EmailAddress1");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:EmailAddress");
		nFieldURI.setAttribute("FieldIndex", "EmailAddress2");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:EmailAddress");
		nFieldURI.setAttribute("FieldIndex", "EmailAddress3");
		
		// Only the Business address is requested, as five separate part fields, so the parsed
		// contacts carry no other address type.
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:Street");
		nFieldURI.setAttribute("FieldIndex", "Business");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:City");
		nFieldURI.setAttribute("FieldIndex", "Business");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:State");
		nFieldURI.setAttribute("FieldIndex", "Business");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:CountryOrRegion");
		nFieldURI.setAttribute("FieldIndex", "Business");
		nFieldURI = nAdditionalProperties.addNew(); nFieldURI.setNodeName("t:IndexedFieldURI");
		nFieldURI.setAttribute("FieldURI", "contacts:PhysicalAddress:PostalCode");
		nFieldURI.setAttribute("FieldIndex", "Business");

		IXMLNode nIndexPageItemView = nFindItem.addNew();
		nIndexPageItemView.setNodeName("m:IndexedPageItemView");
		// One page of at most 200 items is requested from offset 0, and no further pages are asked
		// for, so a folder holding 250 contacts gives 200 here.
		nIndexPageItemView.setAttribute("MaxEntriesReturned", "200");
		nIndexPageItemView.setAttribute("Offset", "0");
		nIndexPageItemView.setAttribute("BasePoint", "Beginning");

		IXMLNode nParentFolderIds = nFindItem.addNew();
		nParentFolderIds.setNodeName("m:ParentFolderIds");

		IXMLNode nDistinguishedFolderIds = nParentFolderIds.addNew();
		nDistinguishedFolderIds.setNodeName("t:DistinguishedFolderId");
		nDistinguishedFolderIds.setAttribute("Id", "contacts");

		IXMLNode nResponse = transact(nMessageOuter);
		
		ArrayList<IContact> al = new ArrayList<IContact>();
		IXMLNode nItems = nResponse.getNodeAtPath("s:Body.m:FindItemResponse.m:ResponseMessages.m:FindItemResponseMessage.m:RootFolder.t:Items");
		// Every child of Items is treated as a contact, and each is added to the list before its
		// fields are filled.
		if (nItems != null && nItems.getChildren() != null)
		{
			for (IXMLNode nContact : nItems.getChildren())
			{
				SContact c = new SContact();
				al.add(c);
				
				// The ItemId attributes are kept as application keys, which updateContact and
				// deleteContact later send back as Id and ChangeKey.
				IXMLNode nItem = nContact.getNodeAtPath("t:ItemId");
				c.setApplicationKey("Id", nItem.getAttributeValue("Id"));
				c.setApplicationKey("ChangeKey", nItem.getAttributeValue("ChangeKey"));
			
				c.setFirstName(nContact.getNodeValueAtPath("t:GivenName"));
				c.setMiddleName(nContact.getNodeValueAtPath("t:MiddleName"));
				c.setLastName(nContact.getNodeValueAtPath("t:Surname"));
				c.setCompanyName(nContact.getNodeValueAtPath("t:CompanyName"));
				IXMLNode nEmails = nContact.getNodeAtPath("t:EmailAddresses");
				// Email and phone entries are stored under their Key attribute, for example
				// "EmailAddress1" or "MobilePhone", so the keys match what updateContact sends as
				// FieldIndex.
				if (nEmails != null && nEmails.getChildren() != null)
				{
					for (IXMLNode nEmail : nEmails.getChildren())
						c.setEmailAddress(nEmail.getAttributeValue("Key"), nEmail.getNodeValue());
				}
				IXMLNode nPhones = nContact.getNodeAtPath("t:PhoneNumbers");
				if (nPhones != null && nPhones.getChildren() != null)
				{
					for (IXMLNode nPhone : nPhones.getChildren())
						c.setPhoneNumber(nPhone.getAttributeValue("Key"), nPhone.getNodeValue());
				}

				IXMLNode nPhysicalAddresses = nContact.getNodeAtPath("t:PhysicalAddresses");
				if (nPhysicalAddresses != null && nPhysicalAddresses.getChildren() != null)
				{
					for (IXMLNode nPhysicalAddress : nPhysicalAddresses.getChildren())
					{
						// Each address Entry becomes an SContactAddress stored under its Key, such
						// as "Business", and is then filled from the child elements that mirror
						// those written by createContact.
						SContactAddress addr = new SContactAddress();
						c.setAddress(nPhysicalAddress.getAttributeValue("Key"), addr);
						addr.setStreet(nPhysicalAddress.getNodeValueAtPath("t:Street"));
						addr.setCity(nPhysicalAddress.getNodeValueAtPath("t:City"));
						addr.setState(nPhysicalAddress.getNodeValueAtPath("t:State"));
						addr.setCountry(nPhysicalAddress.getNodeValueAtPath("t:CountryOrRegion"));
						addr.setPostalCode(nPhysicalAddress.getNodeValueAtPath("t:PostalCode"));
					}
				}
			}
		}

		return(al);
	}

}
