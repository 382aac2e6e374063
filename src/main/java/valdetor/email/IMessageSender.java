/*
 * Mail account that sends messages, describes itself and gives its sender address.
 */
package valdetor.email;

public interface IMessageSender {
	String getDescription();
	IAddress getFromAddress();
	boolean send(IMessage msg) throws Exception;
}
