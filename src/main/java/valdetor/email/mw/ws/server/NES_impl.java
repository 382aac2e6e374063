package valdetor.email.mw.ws.server;

import valdetor.email.mw.ws.Result;
import valdetor.snp.IEnvironment;

/**
 * Server-side handler that NES_dispatch calls for each send_1_4 request.
 */
public class NES_impl {
	public Result send(IEnvironment env,String strMailBox,String strIdentity,String strCode,String strSMXML) throws Exception {
		Result _R = null;
		return _R;
	}	
}
