/*
 * Runs GreenMail as the mail server, keyed from the trust store unless GreenMail's properties are
 * already set.
 */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for the mail server that JavaMailAccount reaches over SMTP, POP3 and IMAP: GreenMail
 * on this machine's 127.0.0.1 at the standard ports (SMTP 25, SMTPS 465, POP3 110, POP3S 995,
 * IMAP 143, IMAPS 993). Its SSL ports serve the stand-in certificate of stubs/keystore.p12, the
 * trust store the JVMs of the tests and runs are given.
 */
public class MailServer
{
	public static GreenMail start()
	{
		// GreenMail reads its keystore from these properties when it first opens an SSL port.
		if(System.getProperty("greenmail.tls.keystore.file") == null)
			System.setProperty("greenmail.tls.keystore.file", System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.p12"));
		if(System.getProperty("greenmail.tls.keystore.password") == null)
			System.setProperty("greenmail.tls.keystore.password", System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
		GreenMail gm = new GreenMail(ServerSetup.createCopy(ServerSetup.ALL, s -> s.createCopy("127.0.0.1")));
		gm.start();
		return gm;
	}
}
