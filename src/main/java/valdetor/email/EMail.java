package valdetor.email;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;

import valdetor.email.editor.MultipleEditorDialog;
import valdetor.email.editor.SingleEditorDialog;
import valdetor.email.mw.XMLReader;
import valdetor.email.mw.mm.MultiMessageStore;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.swing.Message;

/**
 * Holds one shared instance. setFactory can replace it, and getInstance creates a default EMail
 * only when none has been set.
 */
public class EMail {
	static EMail instance;
	IMessageSender senderDefault = null;

	public static void setFactory( EMail instance ) { EMail.instance = instance; }
	
	public static EMail getInstance() {
		if(instance == null) instance = new EMail();
		return instance;
	}
	
	public EMail() { }
	
	public void setDefaultSender( IMessageSender sender ) { senderDefault = sender; }
	
	public IMessageSender getDefaultSender() { return senderDefault; }
	
	public void send( Component cmp, boolean bModal, IApplicationContext acontext, IAddressLookup lookup, IAddAttachment addAttachment, ArrayList<IMessage> msgs ) {
		// A null or empty list does nothing and opens no dialog.
		if( msgs == null || msgs.isEmpty() ) return;
		
		// A single message goes to the single-message editor, so MultiMessageStore is only built
		// for two or more messages.
		if( msgs.size() == 1 ) {
			send(cmp, bModal, acontext, lookup, addAttachment, msgs.get(0));
		} else {
			MultiMessageStore store = new MultiMessageStore();
			
			for(IMessage m : msgs) store.addMessage(m);
			
			IMessageSender sender = getDefaultSender();
			
			// Without a default sender the user only gets a notice and no editor opens.
			if(sender == null) {
				Message.msg(cmp, "Email not configured.", "Must setup email account before sending email." );
			} else {
				MultipleEditorDialog.activate( cmp, bModal, acontext, store, sender, lookup, addAttachment );
			}
		}
	}
	
	public void send( Component cmp, boolean bModal, IApplicationContext acontext, IAddressLookup lookup, IAddAttachment addAttachment, IMessage msg ) {
		IMessageSender sender = getDefaultSender();
		
		if(sender == null) {
			Message.msg(cmp, "Email not configured.", "Must setup email account before sending email." );
		} else {
			SingleEditorDialog.activate( cmp, bModal, acontext, sender, lookup, msg, addAttachment );
		}
	}
	
	/**
	 * Uses reader for the IMessageStore file type to convert contents of a string to a message.
	 * @param str Contents of the email, not a file name.
	 * @return IMessage, or null if the string is not in the expected format
	 * @throws Exception
	 */
	public IMessage str2msg( String str) throws Exception {
		IMessage msg = null;
		
		// Only text that starts with this tag is parsed. Anything else returns null without
		// touching disk, and a null str throws NullPointerException.
		if( str.startsWith( "<ValdetorEMail>" ) ) {
			// The XML reader takes a file, so the text goes through a temporary file that is
			// deleted once it has been read, or has failed to read.
			File file = TempFile.createTempFile("dat.nem");
			RWFile.writeString(file, str);
			try {
				msg = XMLReader.getInstance().read( file );
			} finally {
				file.delete();
			}
		}
		
		return msg;
	}
}
