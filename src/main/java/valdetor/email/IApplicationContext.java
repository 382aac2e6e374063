package valdetor.email;

import java.awt.Component;

import valdetor.email.editor.IContentViewer;

/**
 * Hooks the host application gives to the editor dialogs. EMail.send passes them through
 * unchanged.
 */
public interface IApplicationContext {
	/**
	 * Add extra stuff to the subject line
	 * @param cmp - for GUI feedback
	 * @param msg
	 * @param callbackSubject - callback to email client to update subject after the this method returns.
	 */
	void adjustSubject(Component cmp, IMessage msg, IMessageChanged callbackSubject);
	
	/**
	 * Called with the sender used. It may throw.
	 */
	void messageSent( IMessageSender sender, IMessage msg) throws Exception;
	
	boolean isCloseOnSend();
	
	Component getContentViewerControl(String strMessageType, IContentViewer viewer);
	
	void print( Component cmp, IMessage msg );
}
