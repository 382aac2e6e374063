/*
 * Shows an image attachment as the icon of a label inside a scroll pane, aligned to the top on a
 * white background; nothing is saved back.
 */
package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.InputStream;

import javax.swing.ImageIcon;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.io.RWFile;

public class ImageViewer extends javax.swing.JPanel implements IContentViewer{

	IMessageItem item;

	public Component getComponent(){return this;}
	public void commitChanges() throws Exception{
	}

    public ImageViewer(IMessageItem item) throws Exception{
		this.item = item;
        initComponents();

        Object o = item.getContent(false);
        // File content is read whole and InputStream content is read to its end; any other type
        // leaves bytes null and the label empty.
        byte[] bytes = null;
        if(o instanceof File){
        	File f = (File)o;
        	bytes = RWFile.readBytes(f);
     	}
     	if(o instanceof InputStream){
     		InputStream is = (InputStream)o;
     		bytes = is.readAllBytes();
     	}
     	if(bytes != null){
    		// ImageIcon decodes the bytes itself; data it cannot decode does not throw, and the
    		// label then shows no image.
    		ImageIcon ii = new ImageIcon(bytes);
    		lbl.setIcon(ii);
    	}
    }



    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        lbl = new javax.swing.JLabel();

        setLayout(new BorderLayout());

        lbl.setBackground(new java.awt.Color(255, 255, 255));
        lbl.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lbl.setOpaque(true);
        jScrollPane1.setViewportView(lbl);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);

    }
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lbl;

}
