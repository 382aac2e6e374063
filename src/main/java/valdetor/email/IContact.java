/*
 * A contact record with name and company fields plus keyed email addresses, phone numbers and
 * postal addresses, where each keyed getter takes a key from the matching key list.
 */
package valdetor.email;

import java.util.List;

public interface IContact {
	void setFirstName( String strFirstName );
	String getFirstName();
	
	void setMiddleName( String middleName );
	String getMiddleName();
	
	void setLastName( String strLastName );
	String getLastName();

	void setCompanyName( String strCompany );
	String getCompanyName();

	List<String> getEmailAddressKeys();
	String getEmailAddress( String key );
	void setEmailAddress( String key, String strAddress );
	
	List<String> getPhoneNumberKeys();
	String getPhoneNumber( String key );
	void setPhoneNumber( String key, String strPhoneNumber );

	List<String> getAddressKeys();
	IContactAddress getAddress( String key );
	void setAddress( String key, IContactAddress address );
	
	/**
	 * Stores a key under a caller-chosen name, so each application can tie its own record key to
	 * the contact.
	 */
	void setApplicationKey( String keyName, String key );
	String getApplicationKey( String keyName );
}
