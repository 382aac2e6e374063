/*
 * Parses a MIME message from a file or a stream into a read-only JavaMailWrapper, with no mail
 * Session and no account attached.
 */
package valdetor.email.mw.JavaMail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.mail.internet.MimeMessage;

import valdetor.email.IMessage;

public class Reader {
    static Reader one = null;
    
    /**
     * Shared instance, created on the first call.
     */
    public static Reader getInstance () {
        if (one == null) {
            one = new Reader ();
        }
        return one;
    }

    public IMessage read (File file) throws Exception {
        
        // The stream is closed after parsing, which works because the MimeMessage constructor
        // reads the message from it up front.
        try (InputStream is = new FileInputStream (file)) {
            return read (is);
        }
    }
    public IMessage read (InputStream is) throws Exception {
        
        MimeMessage mm = new MimeMessage (null, is);
        return new JavaMailWrapper (null, mm);
    }
}
