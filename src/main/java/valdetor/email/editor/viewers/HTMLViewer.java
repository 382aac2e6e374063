/*
 * Shows HTML content in a Swing JEditorPane that uses the HTMLEditorKit and has a spell checker
 * attached. commitChanges writes the pane's text back to the item. File content is read into a
 * string first, and content that is neither a File nor a String leaves the pane empty.
 */
package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javax.swing.text.html.HTMLEditorKit;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.io.RWFile;
import valdetor.swing.spell.HighlighterFactory;
import valdetor.util.Internet;
import valdetor.util.NString;

public class HTMLViewer extends javax.swing.JPanel implements IContentViewer{

	IMessageItem item;

	public Component getComponent(){return this;}
	public void commitChanges() throws Exception{
      // Stores the text as the pane's HTML kit produces it, under the item's existing content
      // type.
      item.setContent(item.getContentType(),ta.getText());
	}

    public HTMLViewer(IMessageItem item) throws Exception{
		this.item = item;
        initComponents();
		HighlighterFactory.getInstance().addChecker(ta);

        Object o = item.getContent(false);
        if(o instanceof File){
        	o = RWFile.readString((File)o);
        }
        if(o instanceof String){
        	String str = (String) o;
        	// The name of every div tag, opening or closing, becomes "P"; the text is left alone.
        	str = str.replaceAll("(</?)div\\b","$1P");
			System.out.print(str);
			try{
			   HTMLEditorKit kit = new HTMLEditorKit();
			   ta.setEditorKit(kit);
			   ta.setText(str);

				// Kill tags, check contents
				String strIn = Internet.killTags(str);
				String strInB = Internet.killTags(ta.getText());
				// When killTags of the pane's own parsed text is blank, the killTags result of the
				// source is loaded instead, with each newline turned into a <br> tag.
				if(strInB.trim().length() == 0){
					strIn = NString.replaceAll(strIn,"\n", "<br>");
					ta.setText(strIn);
				}
				// Moves the caret back to the top after the text is set.
				ta.setCaretPosition(0);
			} catch (Exception e) {
			   System.out.print("Err: "+e);
			   e.printStackTrace();
			}
        }
    }



    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        ta = new javax.swing.JEditorPane();

        setLayout(new BorderLayout());

        jScrollPane1.setViewportView(ta);

        add(jScrollPane1, BorderLayout.CENTER);

    }
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JEditorPane ta;

}
