/*
 * Factory that builds a new ExcelViewer for each item and passes on any exception its constructor
 * throws.
 */
package valdetor.email.editor.viewers;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.email.editor.IContentViewerFactory;

public class ExcelViewerFactory implements IContentViewerFactory {

	public IContentViewer getViewer(IMessageItem item)throws Exception{
		return new ExcelViewer(item);
	}


}
