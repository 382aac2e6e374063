/*
 * Loads an item's PDF into the inherited Viewer and handles its edit command. setValues must run
 * first, because it stores the item that CMDEdit later reads. Stream content is written to a temp
 * file, because the viewer is loaded from a File.
 */
package valdetor.email.editor.viewers;

import java.io.File;
import java.io.InputStream;

import valdetor.email.IMessageItem;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.pdf.editor.Editor_dialog;
import valdetor.swing.Message;
import valdetor.util.Debug;

public class PDFViewer_panel extends valdetor.pdf.viewer.Viewer{
	IMessageItem item;
	/**
	 * True until the first edit; that edit reloads the item through getContent(true) before the
	 * editor opens.
	 */
	boolean bFirstEdit = true;

    public PDFViewer_panel() throws Exception{
    }

    public void setValues(IMessageItem item) throws Exception{
		this.item = item;
        Object o = item.getContent(false);
        if(o instanceof File){
			File f = (File)o;
			System.out.println("PDF file: "+f.getAbsolutePath());
			setValues(f);
			setAllowEdit(item.isEditable());
		}else if(o instanceof InputStream){
			InputStream is = (InputStream)o;
			File f = TempFile.createTempFile("pdf.pdf");
			RWFile.write(f,is);
			setValues(f);
			setAllowEdit(item.isEditable());
		} else {
			Debug.getInstance().log("Bad PDF objecgt type: "+o);
		}

	}

	public void CMDEdit(){
		try{
			if(bFirstEdit){
				// Load with editable file
				Object o = item.getContent(true);
				if(o instanceof File){
					File f = (File)o;
					setValues(f);
					setAllowEdit(item.isEditable());
				}
				if(o instanceof InputStream){
					InputStream is = (InputStream)o;
					File f = TempFile.createTempFile("pdf.pdf");
					RWFile.write(f, is);
					setValues(f);
					setAllowEdit(item.isEditable());
				}
				bFirstEdit = false;
			}
			File fileE = Editor_dialog.activate(this,getFile());
			// When the editor returns a file other than the one shown, copyFile is called with
			// both files and the shown file is reloaded.
			if((fileE != null)&&(fileE != getFile())){
				// Copy temp
				valdetor.io.File.copyFile(getFile(),fileE);
				setValues(getFile());
			}
		}catch(Exception ex){
			Message.msg(this,"Error editing PDF",ex);
		}
	}

}
