/*
 * Builds a content viewer for a message item and may throw.
 */
package valdetor.email.editor;

import valdetor.email.IMessageItem;

public interface IContentViewerFactory {
	public  IContentViewer getViewer(IMessageItem item)  throws Exception;
}
