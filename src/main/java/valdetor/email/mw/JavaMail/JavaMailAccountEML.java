/*
 * Sends nothing over the network. It builds the same converted message as the parent class, writes
 * it to a temporary .eml file marked unsent, and passes that file's path to OpenFile.openWait so a
 * mail program can show it. The From and auto-CC handling matches the parent's send.
 */
package valdetor.email.mw.JavaMail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Session;

import valdetor.email.IMessage;
import valdetor.io.TempFile;
import valdetor.swing.OpenFile;
import valdetor.util.NString;

public class JavaMailAccountEML extends JavaMailAccount
{
	@Override
	public boolean send(IMessage msg) throws Exception
	{		
	    if(msg.getFromAddress() == null || NString.blank(msg.getFromAddress().getEMail()))
	    	msg.setFrom(getFromAddress());
		if(bAutoCCMe && msg.getFromAddress() != null)
			msg.addCC(msg.getFromAddress());

		// No server settings are read. The session only serves to build the MimeMessage.
		Properties props = System.getProperties();
    	Authenticator auth = new SMTPAuthenticator(this.strClientUser, this.strClientPass);
    	Session session = Session.getInstance(props, auth);

	    Message msgNew = create(session, msg);
	    // X-Unsent is a header that some mail clients read as an instruction to open the file as
	    // an editable draft.
	    msgNew.addHeader("X-Unsent", "1");
        File f = TempFile.createTempFile("Email", ".eml");
            try (FileOutputStream fos = new FileOutputStream(f))
            {
				msgNew.writeTo(fos);
            }
	    // show it in some mail reader
	    OpenFile.getInstance().openWait(null, f.getAbsolutePath());
		// The sent date is stamped once the file has been handed over, even though no transport
		// was used.
		msg.setDateSent(new java.util.Date());
		return true;
	}

}
