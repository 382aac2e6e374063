/*
 * Shows a spreadsheet attachment read-only: the constructor gets the item's content and, when it
 * is a File, puts an ExcelViewer_pane for that file into the scroll pane.
 */
package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.swing.JScrollPaneUtil;

public class ExcelViewer extends JPanel implements IContentViewer{

	IMessageItem item;
	private JScrollPane sp;

	public Component getComponent(){return this;}
	/**
	 * Does nothing, because this view offers no editing.
	 */
	public void commitChanges() throws Exception{
	}

    public ExcelViewer(IMessageItem item) throws Exception{
    	this.item = item;
        initComponents();

        // Any content that is not a File leaves the scroll pane empty, and nothing is thrown.
        Object o = item.getContent(false);
        if(o instanceof File){
        	File f = (File)o;
			System.out.println("Excel file: "+f.getAbsolutePath());
			sp.setViewportView(new ExcelViewer_pane(f));
			JScrollPaneUtil.setup(sp);
		}
    }

     private void initComponents() {
        sp = new JScrollPane();

        setLayout(new BorderLayout());

        add(sp, BorderLayout.CENTER);
    }
}
