/*
 * Turns a RecipientJson into an SAddress: the email builds the address, the name key goes in as
 * first name and company as company name.
 */
package valdetor.email.json.model;

import valdetor.email.IAddress;
import valdetor.email.mw.sm.SAddress;

public class Recipient {
	SAddress recipient;
	
	public Recipient(RecipientJson recipientJson) {
		recipient = new SAddress(recipientJson.getEmail());
		recipient.setFirstName(recipientJson.getName());
		recipient.setCompanyName(recipientJson.getCompany());
	}
	
	public Recipient(String emailAddress) {
		recipient = new SAddress(emailAddress);
	}

	public IAddress getRecipient() {
		return recipient;
	}
	
}
