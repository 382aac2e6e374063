package valdetor.email.editor.viewers;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.email.editor.IContentViewerFactory;

/**
 * Picks the editable HTMLFXEditor when the item is editable and the read-only HTMLFXViewer
 * otherwise.
 */
public class HTMLFXViewerFactory implements IContentViewerFactory {

	public IContentViewer getViewer(IMessageItem item)throws Exception{
		if(item.isEditable()){
			return new HTMLFXEditor(item);
		} else {
			return new HTMLFXViewer(item);
		}
	}


}
