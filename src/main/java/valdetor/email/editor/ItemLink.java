/*
 * Renders a message item as a blue, link-styled label, with a nested ItemLink for each child item
 * stacked below it, so a whole item tree appears as an outline. A single left click asks the
 * editor panel to show the item and a double left click opens it outside the editor. Any other
 * button shows a popup with Open and Remove. Opening hands File content straight to the system
 * opener, while HTML content is first written to a temporary file.
 */
package valdetor.email.editor;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import valdetor.email.IMessageItem;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.swing.Message;
import valdetor.swing.OpenFile;

public class ItemLink extends javax.swing.JPanel {
	EditorPanel		ep;
	IMessageItem	item;
	
    /** Creates new form ItemLink */
    public ItemLink(EditorPanel ep,IMessageItem item) throws Exception {
    	this.ep=ep;
    	this.item=item;
    	
        initComponents();
        // The label shows the item's subject in place of the placeholder text set in
        // initComponents.
        lbl.setText(item.getSubject());
        
        // The recursion builds one nested link for each descendant; a null child list ends it.
        if (item.getItems()!=null)
        	for (IMessageItem i : item.getItems())
        		pnlContent.add(new ItemLink(ep, i));
    }

    /**
     * Non-File content is opened only when the content type contains "HTML" in any case. It is
     * then cast to String, written to a temporary file and opened. Other content does nothing, and
     * failures show an error dialog.
     */
    void openFile() {
    	try { 
    		Object		o=item.getContent(false);
    		if (o instanceof File) {
    			File f=(File)o;
    			OpenFile.getInstance().open(this,f.getAbsolutePath());
    		} else
    			if (item.getContentType()!=null && item.getContentType().toUpperCase().indexOf("HTML")>=0) {
    				File		file=TempFile.createTempFile("html.htm");
    				RWFile.writeString(file,(String)o);
    				OpenFile.getInstance().open(this,file.getAbsolutePath());
    			}
    	} catch (Exception ex) {
    		Message.msg(this,"Error opening attachment.",ex);
    	}
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        popup = new JPopupMenu();
        miOpen = new JMenuItem();
        miRemove = new JMenuItem();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        lbl = new JLabel();
        pnlContent = new JPanel();

        miOpen.setText("Open Item");
        miOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                open(evt);
            }
        });

        popup.add(miOpen);

        miRemove.setText("Remove");
        miRemove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                remove(evt);
            }
        });

        popup.add(miRemove);

        setComponentPopupMenu(popup);
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        jPanel1.setLayout(new BoxLayout(jPanel1, BoxLayout.Y_AXIS));

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // Blue text and a hand cursor make the label look like a link.
        lbl.setForeground(new Color(0, 0, 255));
        lbl.setText("jLabel1");
        lbl.setCursor(new Cursor(Cursor.HAND_CURSOR));
        lbl.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                click(evt);
            }
        });
        jPanel2.add(lbl);

        jPanel1.add(jPanel2);

        // Child links stack vertically under the label.
        pnlContent.setLayout(new BoxLayout(pnlContent, BoxLayout.Y_AXIS));
        jPanel1.add(pnlContent);

        add(jPanel1);
    }//GEN-END:initComponents

    private void click(MouseEvent evt) {//GEN-FIRST:event_click
    	// A double click is preceded by a single-click event, so the item is shown in the editor
    	// before it opens. Any button other than the left one shows the popup 10 pixels down at
    	// the panel's left edge.
    	if (evt.getButton()==MouseEvent.BUTTON1) {
    		if (evt.getClickCount()==1) {
    			ep.showItem(item,false);
    		} else if (evt.getClickCount()==2) {
    			openFile();
    		}
    	} else
    		popup.show(this,0,10);
    }//GEN-LAST:event_click

    private void open(ActionEvent evt) {//GEN-FIRST:event_open
		openFile();
    }//GEN-LAST:event_open

    /**
     * Removal of this item is handed to the editor panel.
     */
    private void remove(ActionEvent evt) {//GEN-FIRST:event_remove
    	ep.remove(item);
    }//GEN-LAST:event_remove
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JLabel lbl;
    private JMenuItem miOpen;
    private JMenuItem miRemove;
    private JPanel pnlContent;
    private JPopupMenu popup;
    // End of variables declaration//GEN-END:variables

}
