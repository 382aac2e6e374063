/*
 * Holds one address as a JObject with email, name and company keys. Built from an IAddress, it
 * copies the full name, company name and email. Built from a JObject, it reads that object
 * directly. getJson returns a fresh JObject rebuilt from the serialized text, which
 * EmailMessageJson uses when it fills its arrays.
 */
package valdetor.email.json.model;

import valdetor.email.IAddress;
import valdetor.json.JObject;

public class RecipientJson {
	private JObject json;
	private final static String EMAIL_KEY = "email";
	private final static String COMPANY_KEY = "company";
	private final static String NAME_KEY = "name";

	public RecipientJson(IAddress recipient) {
		json = new JObject();
		setJson(recipient);
	}

	public RecipientJson(JObject json) {
		this.json = json;
	}

	public JObject getJson() throws Exception {
		return new JObject(json.getJSON());
	}
	
	public String getEmail() {
		return json.getStringForKey(EMAIL_KEY);
	}
	
	public String getName() {
		return json.getStringForKey(NAME_KEY);
	}

	public String getCompany() {
		return json.getStringForKey(COMPANY_KEY);
	}
	
	private void setJson(IAddress recipient) {
		setName(recipient.getFullName());
		setCompanyName(recipient.getCompanyName());
		setEmail(recipient.getEMail());
	}

	private void setName(String fullName) {
		json.set(NAME_KEY, fullName);
	}

	private void setCompanyName(String companyName) {
		json.set(COMPANY_KEY, companyName);
	}

	private void setEmail(String email) {
		json.set(EMAIL_KEY, email);
	}
}
