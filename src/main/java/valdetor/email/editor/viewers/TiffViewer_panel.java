/*
 * Loads an item's TIFF into the inherited Viewer and writes stream content to a temp file first;
 * any other content type is only logged.
 */
package valdetor.email.editor.viewers;

import java.io.File;
import java.io.InputStream;

import valdetor.email.IMessageItem;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.util.Debug;

public class TiffViewer_panel extends valdetor.tiff.viewer.Viewer{
	IMessageItem item;
	boolean bFirstEdit = true;

    public TiffViewer_panel() throws Exception{
    	super();
    }

    /**
     * Reads the content with getContent(false), the same call the PDF panel makes before its first
     * edit.
     */
    public void setValues(IMessageItem item) throws Exception{
		this.item = item;
        Object o = item.getContent(false);
        if(o instanceof File){
			File f = (File)o;
			System.out.println("Tiff file: "+f.getAbsolutePath());
			setValues(f);
		}else if(o instanceof InputStream){
			InputStream is = (InputStream)o;
			File f = TempFile.createTempFile("tiff.tiff");
			RWFile.write(f,is);
			setValues(f);
		} else {
			Debug.getInstance().log("Bad tiff objecgt type: "+o);
		}


	}

	 /**
	  * The edit command has an empty body, so calling it does nothing.
	  */
	 public void CMDEdit(){
	 }

}
