/*
 * Supplies fixed credentials to JavaMail: when a server asks for authentication, the session calls
 * getPasswordAuthentication, which returns the stored user and password each time.
 */
package valdetor.email.mw.JavaMail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class SMTPAuthenticator extends Authenticator {

	String strUser;
	String strPassword;
	
	public SMTPAuthenticator (String strUser, String strPassword) {
		this.strUser = strUser;
		this.strPassword = strPassword;
	}
	
	public PasswordAuthentication getPasswordAuthentication () {
        return new PasswordAuthentication (strUser, strPassword);
    }
}
