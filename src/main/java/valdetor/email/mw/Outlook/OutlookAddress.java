/*
 * Holds a display name and an e-mail address, either given directly or parsed from an address
 * line, and reports the name where there is one and the e-mail otherwise. First name, last name
 * and company are never filled.
 */
package valdetor.email.mw.Outlook;

import valdetor.email.IAddress;
import valdetor.email.Util;
import valdetor.util.NString;

/**
 * The Class OutlookAddress.
 */
public class OutlookAddress implements IAddress 
{
	String strEMailAddress;
	String strDisplayable;
	
	public String toString() { return getFullName(); }
	
	public OutlookAddress(String strAddressLine)
	{
		String[] strs = NString.tokenize(strAddressLine,"<>");
		if(strs.length == 1)
		{
			if(strs[0].indexOf("@") >= 0)
		    {
		    	strEMailAddress = strs[0];
		    }
			else
		    {
				strDisplayable = strs[0];			    	
		    }
		}
		else if(strs.length > 1)
		{
			// "Name <address>" form
			strDisplayable = strs[0];
			strEMailAddress = strs[1];
		}		
	}
	@Override
	public String getFirstName() 
	{
		return "";
	}
	@Override
	public String getLastName() 
	{
		return "";
	}
	public OutlookAddress(
			String strName,
			String strEMail)
	{
		strEMailAddress = strEMail;
		strDisplayable = strName;
	}
	
	public String getFullName()
	{ 
		// Falls back to the e-mail when there is no display name, so toString still shows
		// something.
		if( strDisplayable == null )
		{
			return strEMailAddress;
		}
		return strDisplayable;
	}
	public String getEMail()
	{
		return strEMailAddress; 
	}
	public String getCompanyName()
	{
		return null;
	}
	public boolean isValidEmailAddress()
	{
		return Util.isValidEmailAddress(getEMail());
	}
}
