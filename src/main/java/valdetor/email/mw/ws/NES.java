/*
 * Contract for sending a serialized message to a mailbox and returning a Result.
 */
package valdetor.email.mw.ws;

public interface NES {
	Result send(String strMailBox,String strIdentity,String strCode,String strSMXML) throws Exception;	
}
