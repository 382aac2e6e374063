package valdetor.email.editor.viewers;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.email.editor.IContentViewerFactory;

/**
 * Factory that creates one Swing HTMLViewer for each item and passes on any exception its
 * constructor throws.
 */
public class HTMLViewerFactory implements IContentViewerFactory{

	public IContentViewer getViewer(IMessageItem item) throws Exception{
		return new HTMLViewer(item);
	}

}
