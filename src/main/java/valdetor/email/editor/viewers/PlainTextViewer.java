/*
 * Shows text content in a JTextArea that wraps at word boundaries and has a spell checker
 * attached. The area is editable only when the item is, and commitChanges writes the text back
 * only in that case. getText, insertText and requestFocus let outside code work with the area.
 */
package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.io.RWFile;
import valdetor.swing.spell.HighlighterFactory;

public class PlainTextViewer extends javax.swing.JPanel implements IContentViewer{

	IMessageItem item;

 	public Component getComponent(){return this;}
	public void commitChanges() throws Exception{
		if(item.isEditable()){
            item.setContent(item.getContentType(),ta.getText());
        }
	}

    public PlainTextViewer(IMessageItem item) throws Exception{
		this.item = item;
        initComponents();
		HighlighterFactory.getInstance().addChecker(ta);

        Object o = item.getContent(false);
        // String content is shown as it is and File content is read into a string; any other type
        // leaves the area empty and its editable setting unchanged.
        if(o instanceof String){
            String str = (String) o;
            ta.setEditable(item.isEditable());
            ta.setText(str);
            ta.setCaretPosition(0);
        }else if(o instanceof File){
            File f = (File)o;
            String str = RWFile.readString(f);
            ta.setEditable(item.isEditable());
            ta.setText(str);
            ta.setCaretPosition(0);
        }
    }

    public String getText(){
        return ta.getText();
    }
    public void insertText(String str){
        // Inserts at the current caret offset, and the text after that offset moves along.
        ta.insert(str,ta.getCaretPosition());
    }
    public void requestFocus(){
        ta.requestFocus();
    }

    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        ta = new javax.swing.JTextArea();

        setLayout(new BorderLayout());

        ta.setColumns(20);
        ta.setLineWrap(true);
        ta.setRows(5);
        ta.setWrapStyleWord(true);
        jScrollPane1.setViewportView(ta);

        add(jScrollPane1, BorderLayout.CENTER);

    }
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea ta;

}
