/*
 * Sends the deserialized message through the locally configured default sender and reports the
 * outcome in a Result instead of throwing.
 */
package valdetor.email.mw.ws.server;

import valdetor.email.EMail;
import valdetor.email.IMessageSender;
import valdetor.email.mw.ws.Result;
import valdetor.snp.IEnvironment;

public class NES_impl {
	public Result send(IEnvironment env,String strMailBox,String strIdentity,String strCode,String strSMXML) throws Exception {
		Result _R = new Result();
		IMessageSender sender = EMail.getInstance().getDefaultSender();
		// With no default sender, bSent stays false and the message gives the reason.
		if ( sender==null ) {
			_R.setstrMessage("Email not configured.");
			return _R;
		}
		try {
			_R.setbSent(sender.send(EMail.getInstance().str2msg(strSMXML)));
			_R.setstrMessage("Email sent.");
		} catch( Exception ex ) {
			_R.setstrMessage(ex.getMessage());
		}
		return _R;
	}	
}
