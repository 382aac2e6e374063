/*
 * Runs on a background thread to rebuild the multi-editor's left side: it loads the store's
 * folders into the combo box once, replaces the previews with one per header of the selected
 * folder, selects the first preview if nothing is selected, and then shows Send All only when the
 * selected folder has editable messages. Any exception is logged and ends the run.
 */
package valdetor.email.editor;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.email.IMessageStore;

public class MultipleEditorPanel_refresh implements Runnable {
    MultipleEditorPanel l;
    IMessageStore store;
    JPanel pnl;
    JComboBox cmb;
    public MultipleEditorPanel_refresh(MultipleEditorPanel l, IMessageStore store, JComboBox cmb, JPanel pnl) {
        this.l = l;
        this.store = store;
        this.cmb = cmb;
        this.pnl = pnl;
    }
    public void run() {
        try {
            // Send All stays hidden while the list is rebuilt.
            l.setSendAllEnabled(false);
            // Fill folders
            if (cmb.getItemCount() == 0) {
                for (IFolder f : store.getFolders())
                    cmb.addItem(f);
                }
            // Fill headers
            pnl.removeAll();
            Preview pf = null;
            if (cmb.getSelectedItem() instanceof IFolder) {
                IFolder f = (IFolder) cmb.getSelectedItem();
                for (IHeader h : f.getHeaders(false)) {
                    Preview p = new Preview(l, h);
                    pnl.add(p);
                    // pf keeps the first preview and stays null when the folder is empty or none
                    // is selected.
                    if (pf == null)
                        pf = p;
                    }
                }
            // The preview panel sits inside a container in the scroll pane, so that parent is
            // revalidated.
            pnl.getParent().invalidate();
            pnl.getParent().validate();
            pnl.getParent().repaint();
            // An existing selection is kept; with an empty folder, select receives null.
            if (l.mSelected == null)
                l.select(pf);
            if (l.getSendable() == 0)
                l.setSendAllEnabled(false);
            else
                l.setSendAllEnabled(true);
            }
        catch (Exception ex) {
            valdetor.util.Debug.getInstance().log(ex);
            }
        }
}
