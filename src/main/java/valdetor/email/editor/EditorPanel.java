/*
 * Shows one message in a Swing panel, either for reading or for composing. The panel has header
 * fields (subject, sender, the To/CC/BCC address panels and priority), a content area that shows
 * one message item through a viewer chosen from ContentViewerRegistry, and an attachment strip.
 * setMessage loads a message into the controls, switches them between editable and read-only
 * modes, and then asks showItem to load the initial item on a background thread. getValues copies
 * edits back into the message before a send or a subject adjustment reads it. Commands are
 * reported to registered ActionListeners as EditorPanelAction events posted to the event thread.
 */
package valdetor.email.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import valdetor.email.IAddAttachment;
import valdetor.email.IAddress;
import valdetor.email.IAddressLookup;
import valdetor.email.IApplicationContext;
import valdetor.email.IMessage;
import valdetor.email.IMessageChanged;
import valdetor.email.IMessageItem;
import valdetor.email.IMessageSender;
import valdetor.email.Util;
import valdetor.swing.CopyPasteMenu;
import valdetor.swing.JScrollPaneUtil;
import valdetor.swing.Locate;
import valdetor.swing.Message;
import valdetor.swing.Question;
import valdetor.swing.dnd.Dropper;
import valdetor.util.Debug;
import valdetor.util.NString;

public class EditorPanel extends JPanel
{
    /**
     * Set through setApplicationContext. When it is null, setMessage hides the subject button and
     * showItemI adds no viewer control bar above the content.
     */
    IApplicationContext acontext;
    /**
     * When null, setMessage disables the Send, Reply and Forward buttons.
     */
    IMessageSender sender;
    IAddressLookup lookup;
    /**
     * Message currently shown. Apart from setMessage, the methods here read it without a null
     * check, so setMessage must have succeeded first.
     */
    IMessage message;
    IAddAttachment addAttachment;
    /**
     * Viewer for the item in the content area. It is null when nothing is showing or no factory
     * matched. Its edits are committed before it is replaced in showItemI and again in getValues.
     */
    IContentViewer viewer;
    /**
     * Whatever sits in the center of pnlContent: the viewer's component, a panel that wraps it
     * under the context's control bar, or a "no viewer" label.
     */
    Component cmpContent;
    /**
     * Item whose viewer is showing. Both showItem and showItemI compare against it to skip
     * reloading the same item, and it is cleared while content is being swapped.
     */
    IMessageItem itemShowing;
    /**
     * Background thread that has the current content viewer loaded on the event thread. showItem
     * checks it to avoid starting a second load.
     */
    Thread thComponent;
    /**
     * Both flags are read only in setMessage's read-only branch, so a change takes effect at the
     * next setMessage call.
     */
    boolean bShowResend = true;
    boolean bShowReply = false;
    /**
     * Drop target on the attachment area. Each dropped file becomes a new message item.
     */
    Dropper drop;
    /**
     * Listeners are kept in registration order and are called in that order by fireListeners.
     */
    ArrayList<ActionListener> alListeners = new ArrayList<ActionListener>();

    /** Creates new form EditorPanel */
    public EditorPanel()
    {
        // Must run first, because every later line uses the components it creates.
        initComponents();
        JScrollPaneUtil.setup(spAttachments);
        drop = new GotDropped(pnlAttachmentOuter);
        CopyPasteMenu.addCopyPasteMenu(tfSubject);  // Give the subject a CT-c/ctrl-v memu
        CopyPasteMenu.addCopyPasteMenu(tfFrom);     // Give the from a CT-c/ctrl-v memu
    }

    public void addActionListener(ActionListener l)
    {
        alListeners.add(l);
    }

    public void setAddAttachment(IAddAttachment add)
    {
        addAttachment = add;
    }

    public void setShowResend(boolean b)
    {
        bShowResend = b;
    }

    public void setShowReply(boolean b)
    {
        bShowReply = b;
    }

    public boolean isShowResend()
    {
        return (bShowResend);
    }

    public boolean isShowReply()
    {
        return (bShowReply);
    }

    /**
     * Defers delivery with invokeLater, so listeners run on the event thread after the current
     * event finishes, even when called from there. Commands sent from this class are
     * "AddAttachment", "SetMessage", "Send" and "Subject".
     */
    public void fireListeners(String strCMD, Object oValue)
    {
        SwingUtilities.invokeLater(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // A single event object is built and shared by all listeners.
                    EditorPanelAction epa = new EditorPanelAction(EditorPanel.this, strCMD, oValue);

                    for (ActionListener l : alListeners)
                    {
                        l.actionPerformed(epa);
                    }
                }
            });
    }

    /**
     * Maps menu labels onto the same paths the buttons and links use. A label that matches no
     * branch does nothing.
     */
    protected void menuAction(String str)
    {
        if (str.equals("Send"))
        {
            // doClick runs the button's listener, so a menu send takes the same route through
            // send() as a real click.
            cmdSend.doClick();
        }
        else if (str.equals("Print"))
        {
            acontext.print(this, message);
        }
        else if (str.equals("Spell Check"))
        {
        }
        else if (str.equals("Add To"))
        {
            pnlTo.doClick();
        }
        else if (str.equals("Add CC"))
        {
            pnlCC.doClick();
        }
        else if (str.equals("Add BCC"))
        {
            pnlBCC.doClick();
        }
        else if (str.equals("Add Attachment"))
        {
            addAttachment();
        }
        else if (str.equals("Close"))
        {
            // Disposes the whole window that contains this panel, not just the panel.
            Locate.locateWindow(this).dispose();
        }
    }

    /**
     * Receives each dropped object in process. Only File objects are taken, and only while the
     * message is editable; anything else is ignored.
     */
    public class GotDropped extends Dropper
    {
        public GotDropped(Component cmp)
        {
            super(cmp);
        }

        @Override
        public void process(Object o) throws Exception
        {
            if (o instanceof File && message.isEditable() == true)
            {
                File f = (File) o;

                IMessageItem i = message.addItem();

                // Adds the file the same way addAttachment does, so dropped and chosen files look
                // alike in the message.
                i.setContent(null, f);
                fireListeners("AddAttachment", f);
                updateAttachments();
            }
        }
    }

    public void setMessageSender(IMessageSender sender)
    {
        this.sender = sender;
    }

    public void setAddressLookup(IAddressLookup l)
    {
        lookup = l;
    }

    public void setApplicationContext(IApplicationContext acontext)
    {
        this.acontext = acontext;
    }

    public IApplicationContext getApplicationContext()
    {
        return (acontext);
    }

    /**
     * A null message is ignored and the panel keeps showing its current one. Reply and forward
     * rely on this when the message declines to build a new message.
     */
    public void setMessage(IMessage message)
        throws Exception
    {
        if (message == null)
        {
            return;
        }
        this.message = message;

        Date date = message.getDateSent();

        // Sender line cases: with no sender it shows "(Not sent)". With sender "a@b" and a date it
        // shows "a@b   Sent: " followed by the date. With a sender but no date it shows "a@b (not
        // sent)".
        if (message.getFromAddress() == null)
        {
            tfFrom.setText("(Not sent)");
        }
        else if (date != null)
        {
            tfFrom.setText(message.getFromAddress() + "   Sent: " + date);
        }
        else
        {
            tfFrom.setText(message.getFromAddress() + " (not sent)");
        }
        // Each address panel is handed this panel before setValues is called on it.
        pnlTo.setPanel(this);
        pnlCC.setPanel(this);
        pnlBCC.setPanel(this);
        pnlTo.setValues();
        pnlCC.setValues();
        pnlBCC.setValues();
        tfSubject.setText(message.getSubject());
        cbPriority.setSelected(message.getPriority() == IMessage.PRIORITY_HIGH);
        cmdSubject.setVisible(acontext != null);
        updateAttachments();
        // The account chooser is hidden in both modes; only its enabled state changes below.
        cmbAccount.setVisible(false);
        // Compose mode: Send is shown, Reply and Forward are hidden, and every header field can be
        // edited.
        if (message.isEditable())
        {
            cmdSend.setVisible(true);
            cmdReply.setVisible(false);
            cmdResend.setVisible(false);
            cmbAccount.setEnabled(true);
            pnlCC.setVisible(true);
            pnlBCC.setVisible(true);
            tfSubject.setEditable(true);
            pnlTo.setEditable(true);
            pnlCC.setEditable(true);
            pnlBCC.setEditable(true);
            cmdSubject.setEnabled(true);
            cbPriority.setEnabled(true);
        }
        else
        {
            // Read mode: the CC and BCC rows appear only when they hold text, and Reply and
            // Forward follow the show flags.
            cmdSend.setVisible(false);
            cmdReply.setVisible(bShowReply);
            cmdResend.setVisible(bShowResend);
            cmbAccount.setEnabled(false);
            pnlCC.setVisible(!NString.blank(pnlCC.getText()));
            pnlBCC.setVisible(!NString.blank(pnlBCC.getText()));
            tfSubject.setEditable(false);
            pnlTo.setEditable(false);
            pnlCC.setEditable(false);
            pnlBCC.setEditable(false);
            cmdSubject.setEnabled(false);
            cbPriority.setEnabled(false);
        }
        // Clearing itemShowing here keeps showItem from treating the new message's initial item as
        // already on screen.
        if (cmpContent != null)
        {
            pnlContent.remove(cmpContent);

            cmpContent = null;
            itemShowing = null;
            viewer = null;
        }
        // Without a sender the action buttons stay visible but cannot be clicked.
        cmdSend.setEnabled(sender != null);
        cmdReply.setEnabled(sender != null);
        cmdResend.setEnabled(sender != null);
        fireListeners("SetMessage", message);
        // A load still pending for the previous message is skipped (see showItem), so it must not
        // drop this one.
        thComponent = null;
        // The initial item is loaded through showItem, so it arrives asynchronously after
        // setMessage returns.
        showItem(message.getInitialViewItem(), true);
    }

    /**
     * Rebuilds the strip with a single ItemLink for the whole message. The "Add Attachment" link
     * is shown only for editable messages. The invalidate, validate and repaint steps are needed
     * because the children changed after layout.
     */
    void updateAttachments()
    {
        try
        {
            pnlMessageAttachments.removeAll();
            pnlMessageAttachments.add(new ItemLink(this, message));
            lblAddAttachment.setVisible(message.isEditable());
            pnlAttachmentOuter.invalidate();
            pnlAttachmentOuter.validate();
            pnlAttachmentOuter.repaint();
        }
        catch (Exception ex)
        {
            Message.msg(this, "Error updating attachments", ex);
        }
    }

    /**
     * When newReplyMessage returns null, the user is told, and the following setMessage(null)
     * leaves the current message in place.
     */
    void reply()
    {
        try
        {
            if (message != null)
            {
                IMessage m = message.newReplyMessage();

                if (m == null)
                {
                    Message.msg(this, "Unable to reply", "Not able to reply to message.");
                }
                setMessage(m);
            }
        }
        catch (Exception ex)
        {
            Message.msg(this, "Error replying to meesage", ex);
        }
    }

    /**
     * Works the same way as reply, using newResendMessage; the button that calls it is labelled
     * Forward.
     */
    void resend()
    {
        try
        {
            if (message != null)
            {
                IMessage m = message.newResendMessage();

                if (m == null)
                {
                    Message.msg(this, "Unable to resend", "Not able to resend to message.");
                }
                setMessage(m);
            }
        }
        catch (Exception ex)
        {
            Message.msg(this, "Error resending to meesage", ex);
        }
    }

    /**
     * Validates and sends only editable messages. getValues runs first so the checks see what is
     * typed in the fields rather than stale message values.
     */
    void send()
    {
        try
        {
            if (message != null && message.isEditable())
            {
                getValues();
                // A missing or empty To list stops the send before any address checks run.
                if (message.getToList() == null || message.getToList().isEmpty())
                {
                    Message.msg(this, "No 'TO' Address", "Please add an email address and retry command.");
                }
                else
                {
                    // Each list is checked only if the previous ones passed. The first invalid
                    // address shows one message and stops the send.
                    boolean bValid = true;

                    for (IAddress addr : message.getToList())
                    {
                        if (!addr.isValidEmailAddress())
                        {
                            bValid = false;
                            Message.msg(this, "Invalid 'TO' Address", "Please fix 'TO' address and retry command.");
                            break;
                        }
                    }
                    if (bValid)
                    {
                        for (IAddress addr : message.getCCList())
                        {
                            if (!addr.isValidEmailAddress())
                            {
                                bValid = false;
                                Message.msg(this, "Invalid 'CC' Address", "Please fix 'CC' address and retry command.");
                                break;
                            }
                        }
                    }
                    if (bValid)
                    {
                        for (IAddress addr : message.getBCCList())
                        {
                            if (!addr.isValidEmailAddress())
                            {
                                bValid = false;
                                Message.msg(this, "Invalid 'BCC' Address", "Please fix 'BCC' address and retry command.");
                                break;
                            }
                        }
                    }
                    if (bValid)
                    {
                        // The subject is trimmed and lowercased, so "(New Message)" and a blank
                        // subject both count as missing. Example: "  (New Message) " becomes "(new
                        // message)" and triggers the question.
                        String str = NString.trim(message.getSubject());

                        str = str.toLowerCase();
                        if (str.equals("(new message)") || str.length() == 0)
                        {
                            String strRC = Question.question(this, "Missing subject?", "Send without subject?", "Send", new String[]
                            {
                                "Cancel"
                            });

                            // Only an explicit "Send" answer goes ahead. Choosing Cancel, or
                            // closing the dialog so the answer is null, aborts the send.
                            if (strRC == null || !strRC.equals("Send"))
                            {
                                bValid = false;
                            }
                        }
                    }
                    if (bValid)
                    {
                        sender.send(message);
                        if (acontext != null)
                        {
                            acontext.messageSent(sender, message);
                        }
                        // Reloads the same message so the sender line, the buttons and the edit
                        // mode reflect whatever state sending left it in. Listeners hear "Send"
                        // after that.
                        setMessage(message);
                        fireListeners("Send", message);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Message.msg(this, "Error sending meesage", ex);
        }
    }

    /**
     * Does nothing for read-only messages. Errors are shown to the user and the attachment strip
     * is left as it was.
     */
    public void remove(IMessageItem item)
    {
        if (message.isEditable())
        {
            try
            {
                message.removeItem(item);
                updateAttachments();
            }
            catch (Exception ex)
            {
                Message.msg(this, "Error removing item from message", ex);
            }
        }
    }

    /**
     * Starts a background thread that has the viewer for an item loaded on the event thread, which
     * owns the panel's components and the fields showItemI changes. A request is ignored when that
     * item is already showing, or when a previous load thread is still alive, so a click made
     * during a load is dropped rather than queued. A load asked for a message that has since been
     * replaced is skipped.
     */
    public void showItem(final IMessageItem item, final boolean bInitial)
    {
        // Both guards are needed: the first skips the item already showing, and the second drops
        // the request while an earlier load thread is still running.
        if ((itemShowing == null || item != itemShowing) && (thComponent == null || !thComponent.isAlive()))
        {
            // Captures the message at request time. The check on the event thread compares it with
            // the current field, so a setMessage made in between cancels this load.
            final IMessage messageShown = message;

            thComponent = new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // invokeAndWait keeps this thread alive until the load finishes on the
                            // event thread, so the isAlive check in showItem covers the whole load
                            // and not just the hand-off.
                            SwingUtilities.invokeAndWait(() ->
                            {
                                try
                                {
                                    if (messageShown == message)
                                    {
                                        showItemI(item, bInitial);
                                    }
                                }
                                catch (Exception ex)
                                {
                                    Message.msg(EditorPanel.this, "Error showing message item", ex);
                                }
                            });
                        }
                        catch (Exception ex)
                        {
                            // Covers failures of invokeAndWait itself, such as the waiting thread
                            // being interrupted.
                            Message.msg(EditorPanel.this, "Error showing message item", ex);
                        }
                    }
                });
            thComponent.start();
        }
    }

    /**
     * Returns true only when the message itself is text/html and the item is a PDF or Excel file.
     * Example: an HTML message whose initial item is a PDF gets a CompoundViewer that shows both.
     */
    boolean useCompoundView(IMessageItem item) throws Exception
    {
        IMessageItem msgItem = message;

        if (msgItem != null && Util.isTextHTMLContentType(msgItem.getContentType()))
        {
            return (Util.isPDFContentType(item.getContentType()) || Util.isExcelContentType(item.getContentType()));
        }
        return (false);
    }

    /**
     * Runs on the event thread. It repeats the same-item check because itemShowing may have
     * changed between the request and this run.
     */
    void showItemI(final IMessageItem item, final boolean bInitial)
        throws Exception
    {
        if (itemShowing != null && item == itemShowing)
        {
            return;
        }
        // Cleared before the swap and set again only on success, so a failed load leaves it null
        // and a later request for the same item will retry.
        itemShowing = null;
        if (cmpContent != null)
        {
            // Commits the outgoing viewer's edits only for editable messages, before its component
            // is thrown away.
            if (viewer != null && message.isEditable())
            {
                viewer.commitChanges();
            }
            pnlContent.remove(cmpContent);
            cmpContent = null;
            viewer = null;
            lblContent.setText("LOADING ...");
        }
        if (item != null)
        {
            try
            {
                lblContent.setText("NOW LOADING:   " + item.getSubject());

                // The item's own factory is looked up first. A null result means no viewer exists,
                // and the "no viewer" label is shown instead.
                IContentViewerFactory fact = ContentViewerRegistry.getInstance().getFactoryForType(item);

                if (fact != null)
                {
                    if (bInitial && useCompoundView(item))
                    {
                        IMessageItem itemTop = message;
                        // This lookup uses the content type string of the message, while the one
                        // above passes the item itself.
                        IContentViewerFactory factTop = ContentViewerRegistry.getInstance().getFactoryForType(itemTop.getContentType());

                        viewer = new CompoundViewer(factTop, itemTop, fact, item);
                    }
                    else
                    {
                        viewer = fact.getViewer(item);
                    }
                    cmpContent = viewer.getComponent();
                    if (acontext != null)
                    {
                        // The context may supply a control bar for this content type. When it
                        // does, the bar sits North in a wrapper panel that replaces cmpContent.
                        Component cmpC = acontext.getContentViewerControl(item.getContentType(), viewer);

                        if (cmpC != null)
                        {
                            JPanel pnl = new JPanel(new BorderLayout());

                            pnl.add(cmpC, "North");
                            pnl.add(cmpContent, "Center");
                            cmpContent = pnl;
                        }
                    }
                    pnlContent.add(cmpContent, "Center");
                    lblContent.setText(item.getSubject());
                    cmpContent.requestFocus();
                }
                else
                {
                    // With no factory there is no viewer, so getValues has nothing to commit for
                    // this item.
                    viewer = null;
                    cmpContent = new JLabel("Sorry - no viewer availalbe.");
                    pnlContent.add(cmpContent, "Center");
                    lblContent.setText(item.getSubject());
                }
                itemShowing = item;
            }
            catch (Exception ex)
            {
                Message.msg(this, "Error showing message item", ex);
            }
        }
        // Runs whether or not an item was shown, so clearing to a null item also redraws the empty
        // area.
        pnlContent.invalidate();
        pnlContent.validate();
        pnlContent.repaint();
    }

    /** Updates the message with the values on this panel.
     */
    public void getValues()
        throws Exception
    {
        // Read-only messages are left untouched. Otherwise the subject, priority, addresses and
        // viewer content are committed, in that order.
        if (message != null && message.isEditable())
        {
            commitSubject();
            // The checkbox has only two states, so committing writes either HIGH or NORMAL. Any
            // other priority the message held is replaced by NORMAL.
            if (cbPriority.isSelected())
            {
                message.setPriority(IMessage.PRIORITY_HIGH);
            }
            else
            {
                message.setPriority(IMessage.PRIORITY_NORMAL);
            }
            pnlTo.commit();
            pnlCC.commit();
            pnlBCC.commit();
            if (viewer != null)
            {
                viewer.commitChanges();
            }
        }
    }

    /**
     * Runs on every focus loss of the subject field and from getValues. It fires "Subject" each
     * time, even when the text did not change. Errors are logged, not shown.
     */
    void commitSubject()
    {
        try
        {
            if (message.isEditable())
            {
                message.setSubject(tfSubject.getText());
                fireListeners("Subject", message.getSubject());
            }
        }
        catch (Exception ex)
        {
            Debug.getInstance().log(ex);
        }
    }

    /** Asks the attachment source for files and adds them to the message.
     */
    public void addAttachment()
    {
        // When no attachment source was injected, a DefaultAddAttachment is created and kept in
        // the field for later calls.
        try
        {
            if (message.isEditable())
            {
                if (addAttachment == null)
                {
                    addAttachment = new DefaultAddAttachment();
                }
                File[] files = addAttachment.getAttachment(this);

                // A null result means nothing was chosen. Each file becomes one item and one
                // "AddAttachment" event, and the strip is rebuilt once after the loop.
                if (files != null)
                {
                    for (File f : files)
                    {
                        IMessageItem i = message.addItem();

                        i.setContent(null, f);
                        fireListeners("AddAttachment", f);
                    }
                    updateAttachments();
                }
            }
        }
        catch (Exception ex)
        {
            Message.msg(this, "Error adding attachment.", ex);
        }
    }

    /**
     * Guard so that repeated clicks before the posted task runs start only one subject adjustment.
     */
    boolean bInSubjectClick = false;
    // Variables declaration - do not modify                     
    private JCheckBox cbPriority;
    /**
     * Always hidden by setMessage; only its enabled state follows the edit mode.
     */
    private JComboBox cmbAccount;
    private JButton cmdFrom;
    private JButton cmdReply;
    private JButton cmdResend;
    private JButton cmdSend;
    private JButton cmdSubject;
    private JSplitPane divider;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel15;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JLabel lblAddAttachment;
    private JLabel lblAttachmentsLabel;
    private JLabel lblContent;
    private JPanel pnlAction;
    private JPanel pnlAttachmentOuter;
    private JPanel pnlAttachments;
    /**
     * The type of the CC and BCC panels is set in initComponents, while pnlTo keeps its default
     * type.
     */
    private EditorPanelAddress pnlBCC;
    private EditorPanelAddress pnlCC;
    /**
     * Holds lblContent at the top and the current content component in the center.
     */
    private JPanel pnlContent;
    private JPanel pnlFrom;
    /**
     * Emptied and refilled with one ItemLink by updateAttachments.
     */
    private JPanel pnlMessageAttachments;
    private JPanel pnlSubject;
    private EditorPanelAddress pnlTo;
    private JScrollPane spAttachments;
    private JTextField tfFrom;
    private JTextField tfSubject;
    // End of variables declaration                   

    void subjectClick()
    {
        // Posts the work so it runs after the current click is handled. getValues runs first so
        // adjustSubject sees the edited subject and addresses.
        if (!bInSubjectClick)
        {
            bInSubjectClick = true;
            SwingUtilities.invokeLater(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (acontext != null)
                        {
                            try
                            {
                                getValues();
                                acontext.adjustSubject(cmdSubject, message, new IMessageChanged()
                                {
                                    @Override
                                    public void changed(IMessage messageDelta)
                                    {
                                        try
                                        {
                                            // After the context changes the message, it is
                                            // reloaded into the panel so every field shows the new
                                            // values.
                                            setMessage(message);
                                        }
                                        catch (Exception ex)
                                        {
                                            Debug.getInstance().log(ex);
                                        }
                                    }
                                });

                            }
                            catch (Exception exO)
                            {
                                Message.msg(EditorPanel.this, "Error updating message", exO);
                            }
                            bInSubjectClick = false;
                        }
                    }
                });
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    { // <editor-fold defaultstate="collapsed" desc="Generated Code">

        // Builds a header at the top, with the fields in the center and the action buttons on the
        // west, above a split pane that has the content on the left and the attachments on the
        // right.
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        pnlSubject = new JPanel();
        jLabel1 = new JLabel();
        tfSubject = new JTextField();
        cmdSubject = new JButton();
        pnlFrom = new JPanel();
        jLabel2 = new JLabel();
        tfFrom = new JTextField();
        cmdFrom = new JButton();
        pnlTo = new EditorPanelAddress();
        pnlCC = new EditorPanelAddress();
        pnlBCC = new EditorPanelAddress();
        pnlAction = new JPanel();
        jPanel15 = new JPanel();
        jPanel4 = new JPanel();
        cmdSend = new JButton();
        cmdReply = new JButton();
        cmdResend = new JButton();
        jPanel5 = new JPanel();
        cmbAccount = new JComboBox<String>();
        jPanel7 = new JPanel();
        cbPriority = new JCheckBox();
        divider = new JSplitPane();
        pnlContent = new JPanel();
        lblContent = new JLabel();
        spAttachments = new JScrollPane();
        pnlAttachmentOuter = new JPanel();
        pnlAttachments = new JPanel();
        jPanel3 = new JPanel();
        lblAttachmentsLabel = new JLabel();
        jPanel6 = new JPanel();
        lblAddAttachment = new JLabel();
        pnlMessageAttachments = new JPanel();
        // Every resize moves the split divider; see resize.
        addComponentListener (new ComponentAdapter()
                              {
                                  public void componentResized(ComponentEvent evt)
                                  {
                                      resize(evt);
                                  }
                              });

        setLayout( new BorderLayout());

        jPanel1.setLayout( new BorderLayout());

        jPanel2.setBorder( BorderFactory.createEtchedBorder());
        jPanel2.setLayout( new BoxLayout(jPanel2, BoxLayout.Y_AXIS));

        pnlSubject.setLayout( new BorderLayout());

        jLabel1.setText( "  Subject:  ");
        jLabel1.setPreferredSize( new Dimension(70, 14));
        pnlSubject.add(jLabel1, BorderLayout.WEST);

        // Focus gain selects the whole subject, and focus loss writes it back to the message
        // through commitSubject.
        tfSubject.addFocusListener( new FocusAdapter()
                                    {
                                        public void focusGained(FocusEvent evt)
                                        {
                                            focusGainedSubject(evt);
                                        }
                                        public void focusLost(FocusEvent evt)
                                        {
                                            commitSubject(evt);
                                        }
                                    });
        pnlSubject.add(tfSubject, BorderLayout.CENTER);

        cmdSubject.setText("...");
        cmdSubject.setMargin( new Insets(0, 0, 0, 0));
        cmdSubject.setPreferredSize( new Dimension(20, 20));
        cmdSubject.addActionListener( new ActionListener()
                                      {
                                          public void actionPerformed(ActionEvent evt)
                                          {
                                              cmdSubjectActionPerformed(evt);
                                          }
                                      });
        pnlSubject.add(cmdSubject, BorderLayout.EAST);

        jPanel2.add(pnlSubject);

        pnlFrom.setLayout( new BorderLayout());

        jLabel2.setText( "  From:  ");
        jLabel2.setPreferredSize( new Dimension(70, 14));
        pnlFrom.add(jLabel2, BorderLayout.WEST);

        // The sender field is never editable. Its text is built by setMessage, and its button
        // stays disabled with no listener attached.
        tfFrom.setEditable(false);
        tfFrom.addFocusListener( new FocusAdapter()
                                 {
                                     public void focusGained(FocusEvent evt)
                                     {
                                         focusGainedFrom(evt);
                                     }
                                 });
        pnlFrom.add(tfFrom, BorderLayout.CENTER);

        cmdFrom.setText("...");
        cmdFrom.setEnabled(false);
        cmdFrom.setMargin( new Insets(0, 0, 0, 0));
        cmdFrom.setPreferredSize( new Dimension(20, 20));
        pnlFrom.add(cmdFrom, BorderLayout.EAST);

        jPanel2.add(pnlFrom);

        jPanel2.add(pnlTo);

        pnlCC.setType(EditorPanelAddress.CC);
        jPanel2.add(pnlCC);

        pnlBCC.setType(EditorPanelAddress.BCC);
        jPanel2.add(pnlBCC);

        jPanel1.add(jPanel2, BorderLayout.CENTER);

        pnlAction.setBorder( BorderFactory.createEtchedBorder());
        pnlAction.setLayout( new FlowLayout(FlowLayout.CENTER, 0, 0));

        jPanel15.setLayout( new BoxLayout(jPanel15, BoxLayout.Y_AXIS));

        // Font styles use the java.awt.Font constants: 0 is plain, 1 bold, 2 italic and 3 bold
        // italic.
        cmdSend.setFont( new Font("Tahoma", 2, 18));
        cmdSend.setText("SEND");
        cmdSend.setHorizontalTextPosition(SwingConstants.CENTER);
        cmdSend.addActionListener( new ActionListener()
                                   {
                                       public void actionPerformed(ActionEvent evt)
                                       {
                                           cmdSendActionPerformed(evt);
                                       }
                                   });
        jPanel4.add(cmdSend);

        cmdReply.setFont( new Font("Tahoma", 0, 18));
        cmdReply.setText("Reply");
        cmdReply.addActionListener( new ActionListener()
                                    {
                                        public void actionPerformed(ActionEvent evt)
                                        {
                                            cmdReplyActionPerformed(evt);
                                        }
                                    });
        jPanel4.add(cmdReply);

        cmdResend.setFont( new Font("Tahoma", 0, 18));
        // The resend button is labelled "Forward" and calls resend().
        cmdResend.setText("Forward");
        cmdResend.addActionListener( new ActionListener()
                                     {
                                         public void actionPerformed(ActionEvent evt)
                                         {
                                             cmdResendActionPerformed(evt);
                                         }
                                     });
        jPanel4.add(cmdResend);

        jPanel15.add(jPanel4);

        jPanel5.setLayout( new FlowLayout(FlowLayout.CENTER, 0, 0));

        cmbAccount.setModel( new DefaultComboBoxModel<String>( new String[]
    {
        "Item 1", "Item 2", "Item 3", "Item 4"
    }));
        jPanel5.add(cmbAccount);

        jPanel15.add(jPanel5);

        jPanel7.setLayout( new FlowLayout(FlowLayout.LEFT, 5, 0));

        cbPriority.setText("Priority");
        jPanel7.add(cbPriority);

        jPanel15.add(jPanel7);

        pnlAction.add(jPanel15);

        jPanel1.add(pnlAction, BorderLayout.WEST);

        add(jPanel1, BorderLayout.PAGE_START);

        divider.setDividerSize(3);
        // Preferred width 600 for the content side; the divider is repositioned on each resize
        // anyway.
        pnlContent.setPreferredSize( new Dimension(600, 0));
        pnlContent.setLayout( new BorderLayout());

        pnlContent.add(lblContent, BorderLayout.PAGE_START);

        divider.setLeftComponent(pnlContent);

        spAttachments.setPreferredSize( new Dimension(130, 52));
        pnlAttachmentOuter.setBorder( BorderFactory.createEtchedBorder());
        pnlAttachmentOuter.setLayout( new FlowLayout(FlowLayout.LEFT));

        pnlAttachments.setLayout( new BoxLayout(pnlAttachments, BoxLayout.Y_AXIS));

        jPanel3.setLayout( new FlowLayout(FlowLayout.LEFT, 0, 0));

        lblAttachmentsLabel.setFont( new Font("Tahoma", 3, 18));
        lblAttachmentsLabel.setText("Attachments   ");
        jPanel3.add(lblAttachmentsLabel);

        pnlAttachments.add(jPanel3);

        jPanel6.setLayout( new FlowLayout(FlowLayout.LEFT, 0, 0));

        lblAddAttachment.setFont( new Font("Tahoma", 1, 11));
        lblAddAttachment.setForeground( new Color(0, 0, 255));
        lblAddAttachment.setText("Add Attachment ...");
        lblAddAttachment.setCursor( new Cursor(Cursor.HAND_CURSOR));
        lblAddAttachment.addMouseListener( new MouseAdapter()
                                           {
                                               public void mouseClicked(MouseEvent evt)
                                               {
                                                   addAttachment(evt);
                                               }
                                           });
        jPanel6.add(lblAddAttachment);

        pnlAttachments.add(jPanel6);

        // Attachment links run horizontally, under the heading and the "Add Attachment" link,
        // which are stacked vertically.
        pnlMessageAttachments.setLayout( new BoxLayout(pnlMessageAttachments, BoxLayout.LINE_AXIS));
        pnlAttachments.add(pnlMessageAttachments);

        pnlAttachmentOuter.add(pnlAttachments);

        spAttachments.setViewportView(pnlAttachmentOuter);

        divider.setRightComponent(spAttachments);

        add(divider, BorderLayout.CENTER);
    } // </editor-fold>                        

    private void resize(ComponentEvent evt)
    { // GEN-FIRST:event_resize

        // Keeps the attachment column about 150 pixels wide. Example: a maximum divider location
        // of 1000 places the divider at 850. Any position the user dragged to is reset on each
        // resize.
        divider.setDividerLocation(divider.getMaximumDividerLocation() - 150);
    } // GEN-LAST:event_resize

    private void cmdReplyActionPerformed(ActionEvent evt)
    { // GEN-FIRST:event_cmdReplyActionPerformed
        reply();
    } // GEN-LAST:event_cmdReplyActionPerformed

    private void cmdSendActionPerformed(ActionEvent evt)
    { // GEN-FIRST:event_cmdSendActionPerformed
        send();
    } // GEN-LAST:event_cmdSendActionPerformed

    private void addAttachment(MouseEvent evt)
    { // GEN-FIRST:event_addAttachment
        addAttachment();
    } // GEN-LAST:event_addAttachment

    private void commitSubject(FocusEvent evt)
    { // GEN-FIRST:event_commitSubject
        commitSubject();
    } // GEN-LAST:event_commitSubject

    private void cmdSubjectActionPerformed(ActionEvent evt)
    { // GEN-FIRST:event_cmdSubjectActionPerformed
        subjectClick();
    } // GEN-LAST:event_cmdSubjectActionPerformed

    private void focusGainedSubject(FocusEvent evt)
    { // GEN-FIRST:event_focusGainedSubject
        // Selecting all on focus lets typed text replace the whole subject.
        tfSubject.selectAll();
    } // GEN-LAST:event_focusGainedSubject

    private void focusGainedFrom(FocusEvent evt)
    { // GEN-FIRST:event_focusGainedFrom
        tfFrom.selectAll();
    } // GEN-LAST:event_focusGainedFrom

    private void cmdResendActionPerformed(ActionEvent evt)
    { // GEN-FIRST:event_cmdResendActionPerformed
        resend();
    } // GEN-LAST:event_cmdResendActionPerformed
}
