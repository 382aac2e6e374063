/*
 * Holds one sender or recipient as names, company and e-mail address. The string constructor
 * always parses its input with setParse, while setBothNames and setEMailAddress parse only values
 * containing '<', so one "name <address>" string can fill both the name and e-mail fields;
 * toString shows getFullName.
 */
package valdetor.email.mw.sm;

import valdetor.email.IAddress;
import valdetor.email.Util;
import valdetor.util.NString;

/**
 * Implementation of an address (sender, recipient)
 */
public class SAddress implements IAddress {
	String strEMailAddress;
	String strFirstName;
	String strLastName;
	String strBothNames;
	String strCompanyName;

	@Override
	public String toString() {
		return getFullName();
	}
	
	public SAddress(String strPersonal) {
		setParse(strPersonal);
	}
	
	/**
	 * A single token counts as the e-mail if it holds '@' and as the names otherwise; with two or
	 * more tokens the first is the names and the second the e-mail, any more ignored. Null input
	 * changes nothing and fields left unassigned keep earlier values.
	 */
	public void setParse(String strPersonal) {
		if (strPersonal != null) {
			String[] strs = NString.tokenize(strPersonal, "<>");
			if (strs.length == 1) {
				if (strs[0].indexOf("@") >= 0) {
					strEMailAddress = strs[0];
				} else {
					strBothNames = strs[0];
				}
			} else if (strs.length > 1) {
				strBothNames = strs[0];
				strEMailAddress = strs[1];
			}
		}
	}
	
	public SAddress() {
	}

	public String getFirstName(){
		return strFirstName;
	}
	
	public String getLastName() {
		return strLastName;
	}
	
	/**
	 * Order of preference: the combined names, then the e-mail when first and last are both blank,
	 * then the one name that is set, then first and last joined by one space.
	 */
	public String getFullName() {
		if (NString.blank(strBothNames) == false) {
			return strBothNames;
		}
		if (NString.blank(strFirstName) && NString.blank(strLastName)) {
			return strEMailAddress;
		}
		if (NString.blank(strFirstName) || NString.blank(strLastName)) {
			return NString.blank(strFirstName) ? strLastName : strFirstName;
		}
		return strFirstName + " " + strLastName;
	}
	
	/**
	 * Any other value, null included, replaces the combined names as given.
	 */
	public void setBothNames(String strName) {
		if (strName != null && strName.indexOf("<") >= 0) {
			setParse(strName);
		} else {
			strBothNames = strName;
		}
	}
	public void setFirstName(String strFirstName) {
		this.strFirstName = strFirstName;
	}

	public void setLastName(String strLastName) {
		this.strLastName = strLastName;
	}

	public String getEMail() {
		return strEMailAddress;
	}

	public void setEMailAddress(String strEMailAddress) {
		if (strEMailAddress != null && strEMailAddress.indexOf("<") >= 0) {
			setParse(strEMailAddress);
		} else {
			this.strEMailAddress = strEMailAddress;
		}
	}

	public String getCompanyName() {
		return strCompanyName;
	}

	public void setCompanyName(String strCompanyName) {
		this.strCompanyName = strCompanyName;
	}

	/**
	 * getEMail may be null here when no address was ever set or parsed.
	 */
	public boolean isValidEmailAddress() {
		return Util.isValidEmailAddress(getEMail());
	}

}
