/*
 * Contact details of one mail recipient, with a check of its address.
 */
package valdetor.email;

public interface IAddress {
	String getFirstName();
	String getLastName();
	String getFullName();
	public String getEMail();
	public String getCompanyName();
	
	boolean isValidEmailAddress();
}
