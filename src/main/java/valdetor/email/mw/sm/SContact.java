/*
 * Keeps one contact's name parts and company plus four string-keyed hash maps: e-mail addresses,
 * phone numbers, postal addresses and free application values. The first three follow the same
 * pattern: a setter with a null value removes the key, so the matching getter then returns null
 * and the key list, built by getAndSortKeysAL from the map, drops it.
 */
package valdetor.email.mw.sm;

import java.util.HashMap;
import java.util.List;

import valdetor.email.IContact;
import valdetor.email.IContactAddress;

public class SContact implements IContact {
	String strFirstName;
	String strMiddleName;
	String strLastName;
	String strCompanyName;
	/**
	 * Application values have no removal path; a key once stored stays in this map.
	 */
	HashMap<String, String> hmApplication = new HashMap<String, String>();
	HashMap<String, String> hmEmail = new HashMap<String, String>();
	HashMap<String, String> hmPhone = new HashMap<String, String>();
	HashMap<String, IContactAddress> hmAddress = new HashMap<String, IContactAddress>();

	public void setFirstName(String strFirstName) {
		this.strFirstName = strFirstName;
	}

	public String getFirstName() {
		return strFirstName;
	}

	public void setMiddleName(String strMiddleName) {
		this.strMiddleName = strMiddleName;
	}

	public String getMiddleName() {
		return strMiddleName;
	}

	public void setLastName(String strLastName) {
		this.strLastName = strLastName;
	}

	public String getLastName() {
		return strLastName;
	}

	public void setCompanyName(String strCompanyName) {
		this.strCompanyName = strCompanyName;
	}

	public String getCompanyName() {
		return strCompanyName;
	}

	public List<String> getEmailAddressKeys() {
		return valdetor.util.HashMap.getAndSortKeysAL(hmEmail);
	}

	public String getEmailAddress(String strKey) {
		return hmEmail.get(strKey);
	}

	/**
	 * Passing null deletes the entry instead of storing null, so getEmailAddressKeys only lists
	 * keys that still hold an address.
	 */
	public void setEmailAddress(String strKey, String strAddress) {
		if (strAddress == null) {
			hmEmail.remove(strKey);
		} else {
			hmEmail.put(strKey, strAddress);
		}
	}

	public List<String> getPhoneNumberKeys() {
		return valdetor.util.HashMap.getAndSortKeysAL(hmPhone);
	}

	public String getPhoneNumber(String strKey) {
		return hmPhone.get(strKey);
	}

	public void setPhoneNumber(String strKey, String strPhoneNumber) {
		if (strPhoneNumber == null) {
			hmPhone.remove(strKey);
		} else {
			hmPhone.put(strKey, strPhoneNumber);
		}
	}

	public List<String> getAddressKeys() {
		return valdetor.util.HashMap.getAndSortKeysAL(hmAddress);
	}

	public IContactAddress getAddress(String strKey) {
		return hmAddress.get(strKey);
	}

	public void setAddress(String strKey, IContactAddress addr) {
		if (addr == null) {
			hmAddress.remove(strKey);
		} else {
			hmAddress.put(strKey, addr);
		}
	}

	/**
	 * Unlike the other setters, a null value is stored, keeping the key in the map with null as
	 * its value.
	 */
	public void setApplicationKey(String strKey, String strValue) {
		hmApplication.put(strKey, strValue);

	}

	public String getApplicationKey(String strKey) {
		return hmApplication.get(strKey);
	}

}
