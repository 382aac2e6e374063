/*
 * Checked exception for email failures that carries only a message text.
 */
package valdetor.email;

public class EMailException extends Exception {

	public EMailException(String string) {
		super(string);
	}
}
