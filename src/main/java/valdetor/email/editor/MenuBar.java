/*
 * Builds a File menu (Send, Print when an application context is given, Close) and an Edit menu
 * (Add To, Add CC, Add BCC, Add Attachment), and routes every item's click to an editor panel's
 * menuAction with the item's action command. Since no item sets an explicit command, Swing uses
 * each item's label text, such as "Send" or "Add CC". One constructor binds to a multi-editor
 * panel and looks up its current editor at click time; the other binds to a single editor panel.
 */
package valdetor.email.editor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import valdetor.email.IApplicationContext;

public class MenuBar extends JMenuBar implements ActionListener {
    IApplicationContext ac;
    MultipleEditorPanel med;
    EditorPanel ed;

    public MenuBar(MultipleEditorPanel med, IApplicationContext ac) {
        this.med = med;
        // The context must be assigned before addFile runs, because addFile uses it to decide
        // whether to add Print.
        this.ac = ac;
        addFile();
        addEdit();
    }

    public MenuBar(EditorPanel ed, IApplicationContext ac) {
        this.ed = ed;
        this.ac = ac;
        addFile();
        addEdit();
    }

    void addFile() {
        JMenu m = new JMenu("File");
        add(m);
        JMenuItem miSend = new JMenuItem("Send", valdetor.swing.images.Icon.getIcon(24, "o5:mail"));
        miSend.addActionListener(this);
        m.add(miSend);
        m.addSeparator();
        if (ac != null) {
            JMenuItem miPrint = new JMenuItem("Print", valdetor.swing.images.Icon.getIcon(24, "o5:printer"));
            // The platform menu shortcut mask makes the accelerator Ctrl+P on most systems and
            // Command+P on macOS.
            miPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
            miPrint.addActionListener(this);
            m.add(miPrint);
        }
        m.addSeparator();
        JMenuItem miClose = new JMenuItem("Close", valdetor.swing.images.Icon.getIcon(24, "close"));
        miClose.addActionListener(this);
        m.add(miClose);
    }

    void addEdit() {
        JMenu m = new JMenu("Edit");
        add(m);
        JMenuItem miAddTo = new JMenuItem("Add To");
        miAddTo.addActionListener(this);
        m.add(miAddTo);
        JMenuItem miAddCC = new JMenuItem("Add CC");
        miAddCC.addActionListener(this);
        m.add(miAddCC);
        JMenuItem miAddBCC = new JMenuItem("Add BCC");
        miAddBCC.addActionListener(this);
        m.add(miAddBCC);
        JMenuItem miAddAttachment = new JMenuItem("Add Attachment", valdetor.swing.images.Icon.getIcon(24, "o5:add"));
        miAddAttachment.addActionListener(this);
        m.add(miAddAttachment);
    }

    public void actionPerformed(ActionEvent e) {
        if (med != null) {
            // The editor is looked up on every click; getEditor creates it on first use, and the
            // result replaces ed.
            ed = med.getEditor();
        }
        // If neither panel is bound, the click does nothing.
        if (ed != null) {
            ed.menuAction(e.getActionCommand());
        }
    }
}
