/*
 * Holds one postal address whose five parts are each stored and returned as given, with no checks;
 * SContact keeps instances keyed by string through setAddress.
 */
package valdetor.email.mw.sm;

import valdetor.email.IContactAddress;

public class SContactAddress implements IContactAddress {
	String strStreet;
	String strCity;
	String strState;
	String strCountry;
	String strPostal;

	public void setStreet(String strStreet) {
		this.strStreet = strStreet;
	}

	public String getStreet() {
		return strStreet;
	}

	public void setCity(String strCity) {
		this.strCity = strCity;
	}

	public String getCity() {
		return strCity;
	}

	public void setState(String strState) {
		this.strState = strState;
	}

	public String getState() {
		return strState;
	}

	public void setCountry(String strCountry) {
		this.strCountry = strCountry;
	}

	public String getCountry() {
		return strCountry;
	}

	public void setPostalCode(String strPostal) {
		this.strPostal = strPostal;
	}

	public String getPostalCode() {
		return strPostal;
	}

}
