/*
 * Adapts PDFViewer_panel to IContentViewer: the panel is the component shown, and commitChanges
 * stores the panel's current file on the item whenever it has one.
 */
package valdetor.email.editor.viewers;

import java.awt.Component;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;

public class PDFViewer implements IContentViewer {
    IMessageItem item;
    PDFViewer_panel v;

 	public Component getComponent(){return v;}
	public void commitChanges() throws Exception{
		if(v.getFile() != null){
			item.setContent(item.getContentType(),v.getFile());
		}	
	}


    public PDFViewer(IMessageItem item) throws Exception{
		this.item = item;
		v = new PDFViewer_panel();
		v.setValues(item);
	}

}
