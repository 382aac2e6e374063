/*
 * Writes the message to a temporary .eml file with the inherited create and opens that file with
 * the desktop's associated application, instead of transmitting it. A missing or blank sender is
 * first filled from the account's own From address. The session is built from system properties
 * with the account credentials.
 */
package valdetor.email.mw.JavaMail;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;

import valdetor.email.IMessage;
import valdetor.io.TempFile;
import valdetor.util.NString;

public class EMLOpen extends JavaMailAccount {

    @Override
    public boolean send(IMessage msg) throws Exception {
        if (msg.getFromAddress() == null || NString.blank(msg.getFromAddress().getEMail())) {
            msg.setFrom(getFromAddress());
        }
        Properties props = System.getProperties();
        Authenticator auth = new SMTPAuthenticator(this.strClientUser, this.strClientPass);
        Session session = Session.getInstance(props, auth);
        Message msgNew = create(session, msg);
        File file = TempFile.createTempFile("Send",".eml");
        file.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            msgNew.writeTo(fos);
        }
        Desktop.getDesktop().open(file);
        return(true);
    }
}
