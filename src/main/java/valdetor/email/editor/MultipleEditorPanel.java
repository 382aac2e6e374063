/*
 * Shows a folder chooser and a list of message previews on the left, and one shared editor panel
 * on the right that loads whichever preview is selected. refresh fills the folders and previews on
 * a background thread through MultipleEditorPanel_refresh. select, run on the event thread,
 * highlights a preview and hands its message to the editor. sendAll starts or stops a Sender
 * thread that sends each editable message through the IMessageSender and shows progress on the
 * Send All button and on each preview. Events from the editor pass through actionPerformed, which
 * can add a new attachment to the other unsent messages, and are then forwarded to the registered
 * listeners.
 */
package valdetor.email.editor;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import valdetor.email.IAddAttachment;
import valdetor.email.IAddressLookup;
import valdetor.email.IApplicationContext;
import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.email.IMessage;
import valdetor.email.IMessageSender;
import valdetor.email.IMessageStore;

public class MultipleEditorPanel extends javax.swing.JPanel implements ActionListener {
    IApplicationContext acontext;
    IMessageSender sender;
    IMessageStore store;
    IAddressLookup lookup;
    /**
     * Holds the last refresh thread, so only one refresh runs at a time.
     */
    Thread thRefresh = null;
    /**
     * Created lazily by getEditor; setters push their values into it only once it exists.
     */
    EditorPanel pnlEditor;
    Preview mSelected;
    IAddAttachment addAttachment;
    ArrayList<ActionListener> alListeners = new ArrayList<ActionListener>();

    public MultipleEditorPanel() {
        initComponents();
        valdetor.swing.JScrollPaneUtil.setup(sp);
    }
    public void actionPerformed(ActionEvent ae) {
        // setValues is called on the selected preview before the event is handled or forwarded.
        if (mSelected != null)
            mSelected.setValues();
        // Only AddAttachment events of type EditorPanelAction are handled here, and their value
        // must be a File.
        if (ae.getActionCommand().equals("AddAttachment") && ae instanceof EditorPanelAction) {
            EditorPanelAction epa = (EditorPanelAction) ae;
            File f = (File) epa.getValue();
            String strRC = valdetor.swing.Question.question(this,
                "Add attachment to all unsent messages?",
                "Would you like to add the attachment '" + f.getName() + "' to all unsent messages?",
                "Add To All",
                new String [] { "Only This Message" });
            // A null result (dialog dismissed) or "Only This Message" leaves the other messages
            // unchanged.
            if (strRC != null && strRC.equals("Add To All")) {
                try {
                    IFolder folder = (IFolder) cmbFolders.getSelectedItem();
                    for (IHeader h : folder.getHeaders(false)) {
                        // Only editable headers are changed, and the message open in the editor is
                        // skipped by reference comparison; getEditor may create the editor here.
                        if (h.isEditable() && getEditor().message != h.getMessage())
                            h.getMessage().addItem().setContent(null, epa.getValue());
                    }
                } catch (Exception ex) {
                    valdetor.swing.Message.msg(this, "Error adding attachment", ex);
                }
            }
        }
        // Every event is forwarded, whatever the user chose and even if adding failed.
        for (ActionListener l : alListeners)
            l.actionPerformed(ae);
    }
    public void addActionListener(ActionListener l) {
        alListeners.add(l);
    }

    /** Number of messages that can still be sent */
    public int getSendable() throws Exception {
        // Counts editable headers in the selected folder only. With no folder selected the lookup
        // throws, and sendAll reports that through its catch.
        int nSendable = 0;
        IFolder folder = (IFolder) cmbFolders.getSelectedItem();
        for (IHeader h : folder.getHeaders(false))
            if (h.isEditable())
                nSendable++;
        return nSendable;
    }

    /** Send all unsent messages in the selected folder */
    public void sendAll() {
        try {
            // The button works as a toggle: while a send thread is alive, a click asks it to stop
            // instead of starting another.
            if (thSender != null && thSender.isAlive()) {
                // Stop sending
                bStopSending = true; 
                setSendAllEnabled(hasUnsentMessages());
                } 
            else {
                IFolder folder = (IFolder) cmbFolders.getSelectedItem();
                int nSendable = getSendable();
                if (nSendable == 0) 
                    valdetor.swing.Message.msg(this, "Nothing to send", "All messages have been sent (or were received).");
                else {
                    String strRC = valdetor.swing.Question.question(this, "Send all?", "Send all " + nSendable + " unsent message(s) now?", "Send All", new String [] { "Cancel" } );
                    if (strRC != null && strRC.equals("Send All")) {
                        // The flag is cleared before the thread starts, so a stop request from an
                        // earlier run cannot end the new one at once.
                        bStopSending = false;
                        thSender = new Thread(new Sender(), "Multiple email sender");
                        thSender.start();
                        }
                    }
                }
            }
        catch (Exception ex) {
            valdetor.swing.Message.msg(this, "Error sending all messages", ex);
            }
        // Set status for all messages
        for (java.awt.Component cmp : pnlPreviewContent.getComponents()) {
            if (cmp instanceof Preview) {
                Preview p = (Preview) cmp;
                p.setValues();
                }
            }
        // Show status for selected message
        select(mSelected);
    }
    /** Set to stop the sending thread */
    volatile boolean bStopSending = false;
    /**
     * The current send thread; null until the first Send All, and left in place after it ends.
     */
    Thread thSender;
    /**
     * Walks the preview list in display order and sends each editable message. A failure is shown
     * on that preview and logged, and the loop continues with the next message.
     */
    public class Sender implements Runnable {
        public void run() {
            // nTotal and nItem count every component, sent or not. With previews [sent, unsent,
            // unsent], the labels read "Sending 2 / 3" and then "Sending 3 / 3".
            int nTotal = pnlPreviewContent.getComponentCount();
            int nItem = 1;
            for (java.awt.Component cmp : pnlPreviewContent.getComponents()) {
                if (bStopSending)
                    break;
                if (cmp instanceof Preview) {
                    Preview p = (Preview) cmp;
                    IHeader h = p.getHeader();
                    if (h.isEditable()) {
                        try {
                            cmdSendAll.setText("Sending " + nItem + " / " + nTotal);
                            p.setSendingStatus("SENDING ...");
                            IMessage msg = h.getMessage();
                            sender.send(msg);
                            // acontext.messageSent is called only after send returns without
                            // throwing, and only when a context is set.
                            if (acontext != null)
                                acontext.messageSent(sender, msg);
                            p.setValues();
                            }
                        catch (Exception ex) {
                            String strError = ex.toString();
                            // An error containing "No email address" is shown in a short fixed
                            // form; any other error shows its full toString.
                            if (strError.indexOf("No email address") >= 0)
                                strError = "NO EMAIL ADDRESS!";
                            p.setSendingStatus("Error: " + strError);
                            valdetor.util.Debug.getInstance().log(ex);
                            }
                        }
                    }
                // nItem is incremented for non-editable entries too, so the label shows a list
                // position rather than a count of sends.
                nItem++;
                }
            // Runs whether the loop finished or was stopped.
            try {
                cmdSendAll.setText("Send All");
                setSendAllEnabled(hasUnsentMessages());
                // Close the window once everything has been sent
                if (!hasUnsentMessages() && valdetor.swing.Locate.locateWindow(MultipleEditorPanel.this) != null)
                    valdetor.swing.Locate.locateWindow(MultipleEditorPanel.this).dispose();
                }
            catch (Exception ex) {
                valdetor.util.Debug.getInstance().log(ex);
                }
            }
        }

    /** The editor panel */
    public EditorPanel getEditor() {
        // Created on first call. It is registered with this panel so its events reach
        // actionPerformed, which filters and forwards them.
        if (pnlEditor == null) {
            pnlEditor = new EditorPanel();
            pnlEditor.addActionListener(this);
            pnlEditor.setApplicationContext(acontext);
            pnlEditor.setAddAttachment(addAttachment);
            pnlEditor.setMessageSender(sender);
            pnlEditor.setAddressLookup(lookup);
            pnlContent.add(pnlEditor, BorderLayout.CENTER);
            pnlContent.invalidate();
            pnlContent.validate();
        }
        // setMessageSender does not update an existing editor, so the sender is passed in again on
        // every call.
        pnlEditor.setMessageSender(sender);
        return pnlEditor;
        }
    /** Set the message sender */
    public void setMessageSender(IMessageSender s) {
        sender = s;
    }
    /** Set the store */
    public void setMessageStore(IMessageStore s) {
        store = s;
        // Each new store starts a refresh at once; the folder list is filled only while the combo
        // box is still empty.
        refresh();
    }
    public void setAddAttachment(IAddAttachment add) {
        addAttachment = add;
        if (pnlEditor != null)
            pnlEditor.setAddAttachment(add);
    }
    /** Set the application context */
    public void setApplicationContext(IApplicationContext a) {
        acontext = a;
        if (pnlEditor != null)
            pnlEditor.setApplicationContext(a);
    }
    /** Get the application context */
    public IApplicationContext getApplicationContext() {
        return acontext;
        }
    /** Set the address lookup */
    public void setAddressLookup(IAddressLookup l) {
        lookup = l;
        if (pnlEditor != null)
            pnlEditor.setAddressLookup(l);
    }
    public void setSendAllEnabled(boolean b) {
        // The button is hidden rather than disabled.
        cmdSendAll.setVisible(b);
    }
    /** Refresh the list */
    public void refresh() {
        // A call while a refresh thread is alive is dropped, not queued.
        if (thRefresh == null || !thRefresh.isAlive()) {
            thRefresh = new Thread(new MultipleEditorPanel_refresh(this, store, cmbFolders, pnlPreviewContent));
            thRefresh.start();
        }
    }
    /** Whether there is an unsent message */
    public boolean hasUnsentMessages() throws Exception {
        boolean bUnsent = false;
        // Checks every folder, not only the selected one. The break ends only the current folder's
        // scan, and the result is true if any folder has an editable header.
        for (int nIndex = 0; nIndex < cmbFolders.getItemCount(); nIndex++) {
            IFolder folder = cmbFolders.getItemAt(nIndex);
            for (IHeader h : folder.getHeaders(false))
                if (h.isEditable()) {
                    bUnsent = true;
                    break;
                    }
            }
        return bUnsent;
        }
    /** Set selected message */
    public void select(final Preview m) {
        // Deferred to the event thread because refresh and Sender call select from background
        // threads.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                selectI(m);
                }
            });
        }
    void selectI(Preview m) {
        // The chosen preview turns cyan and all others turn white; null clears every highlight.
        for (java.awt.Component cmp : pnlPreviewContent.getComponents()) {
            if (m == cmp)
                cmp.setBackground(java.awt.Color.cyan);
            else
                cmp.setBackground(java.awt.Color.white);
            }
        if (m != null) {
            try {
                // getValues runs before setMessage, so it acts on the message the editor showed
                // before this selection.
                getEditor().getValues();
                getEditor().setMessage(m.getHeader().getMessage());
                }
            catch (Exception ex) {
                valdetor.util.Debug.getInstance().log(ex);
                }
            }
        // Assigned even when loading failed or m is null; null leaves the editor's current content
        // in place.
        mSelected = m;
        }
    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        cmbFolders = new javax.swing.JComboBox<>();
        sp = new javax.swing.JScrollPane();
        pnlPreviewContainer = new javax.swing.JPanel();
        pnlPreviewContent = new javax.swing.JPanel();
        cmdSendAll = new javax.swing.JButton();
        pnlContent = new javax.swing.JPanel();

        setLayout(new java.awt.BorderLayout());

        // The left column starts 150 pixels wide.
        jSplitPane1.setDividerLocation(150);
        jSplitPane1.setOneTouchExpandable(true);

        jPanel1.setLayout(new java.awt.BorderLayout());

        // Adding the first folder to the empty combo selects it and fires this listener; while the
        // refresh thread that adds it is alive, the resulting refresh call is ignored.
        cmbFolders.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                performed(evt);
            }
        });
        jPanel1.add(cmbFolders, java.awt.BorderLayout.PAGE_START);

        pnlPreviewContainer.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        pnlPreviewContainer.setPreferredSize(null);
        // A left FlowLayout around the vertical BoxLayout keeps previews at their preferred size
        // in the top-left instead of stretching them to the viewport.
        pnlPreviewContainer.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        pnlPreviewContent.setLayout(new javax.swing.BoxLayout(pnlPreviewContent, javax.swing.BoxLayout.Y_AXIS));
        pnlPreviewContainer.add(pnlPreviewContent);

        sp.setViewportView(pnlPreviewContainer);

        jPanel1.add(sp, java.awt.BorderLayout.CENTER);

        cmdSendAll.setText("Send All");
        cmdSendAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmdSendAllActionPerformed(evt);
            }
        });
        jPanel1.add(cmdSendAll, java.awt.BorderLayout.PAGE_END);

        jSplitPane1.setLeftComponent(jPanel1);

        pnlContent.setLayout(new java.awt.BorderLayout());
        jSplitPane1.setRightComponent(pnlContent);

        add(jSplitPane1, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void performed(ActionEvent evt) {//GEN-FIRST:event_performed
        refresh();
    }//GEN-LAST:event_performed

    private void cmdSendAllActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdSendAllActionPerformed
        sendAll();
    }//GEN-LAST:event_cmdSendAllActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<IFolder> cmbFolders;
    private javax.swing.JButton cmdSendAll;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JPanel pnlContent;
    private javax.swing.JPanel pnlPreviewContainer;
    private javax.swing.JPanel pnlPreviewContent;
    private javax.swing.JScrollPane sp;
    // End of variables declaration//GEN-END:variables

}
