package valdetor.email.editor.viewers;

import java.awt.Component;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;

/**
 * Adapts TiffViewer_panel to IContentViewer: the panel is the component shown, and commitChanges
 * stores its current file on the item when one is set.
 */
public class TiffViewer implements IContentViewer {
	IMessageItem item;
	TiffViewer_panel v;

 	public Component getComponent(){return v;}
	public void commitChanges() throws Exception{
		if(v.getFile() != null){
			item.setContent(item.getContentType(),v.getFile());
		}	
	}

    public TiffViewer(IMessageItem item) throws Exception{
		this.item = item;
		v = new TiffViewer_panel();
		v.setValues(item);
	}

}
