/*
 * Postal address of a contact, with street, city, state, country and postal code each set and read
 * separately.
 */
package valdetor.email;

public interface IContactAddress {

	void setStreet(String street);
	String getStreet();

	void setCity(String city);
	String getCity();
	
	void setState(String state);
	String getState();
	
	void setCountry( String country);
	String getCountry();
	
	void setPostalCode( String postalCode );
	String getPostalCode();

}
