package valdetor.email;

import java.util.ArrayList;

/**
 * Items form a tree. A message holds items that may hold further items.
 */
public interface IMessageItem {
	/**
	 * Title of the message item
	 */
	void setSubject( String strSubject ) throws Exception;
	String getSubject() throws Exception;

	/**
	 * In order to display the correct item, each item must have unique ID.
	 */
	void setContentId( String strId ) throws Exception;
	/**
	 * The content ID selects which item is displayed, so IDs must not repeat within a message.
	 */
	String getContentId() throws Exception;

	/**
	 * How to display or what to use to display this item.
	 */
	String getContentType() throws Exception;

	/**
	 * If null then components are nested.
	 */
	Object getContent( boolean bRefresh ) throws Exception;

	/**
	 * Primary message item.
	 */
	boolean isAlternate() throws Exception;
	
	/**
	 * @return true to allow changes
	 */
	boolean isEditable();
	
	/**
	 * Returns the new child item so the caller can fill it with setContent.
	 */
	IMessageItem addItem() throws Exception;
	void removeItem( IMessageItem item ) throws Exception;
	
	/**
	 * If this returns null items are combined instead of nested.
	 */
	ArrayList<IMessageItem> getItems() throws Exception;

	/**
	 * Give the message item some content in whatever way the model supports it.
	 */
	void setContent(String strContentType, Object objContent) throws Exception;

	/**
	 * Return the best guess for what the file name would be.
	 */
	String getFileName() throws Exception;
}
