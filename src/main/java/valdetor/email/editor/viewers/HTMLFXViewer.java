/*
 * Shows HTML content read-only in a JavaFX WebView that sits inside Swing through a JFXPanel. The
 * constructor reads the item's content into strXML on the calling thread. It then queues initFX on
 * the JavaFX thread, which builds the view and loads strXML, so view and webEngine stay null until
 * that task has run.
 */
package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JPanel;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.io.RWFile;

public class HTMLFXViewer extends JPanel implements IContentViewer{

	IMessageItem item;
	JFXPanel fxPanel;
	WebView view;
	WebEngine webEngine;
	String strXML;

	public Component getComponent(){return this;}
	public void commitChanges() throws Exception{
	}

    public HTMLFXViewer(IMessageItem item) throws Exception{
		this.item = item;
        initComponents();

        // Initialize JavaFX ---
		Platform.setImplicitExit(false);
        fxPanel = new JFXPanel();
        setLayout(new BorderLayout());
        add(fxPanel,BorderLayout.CENTER);

        // Get content/convert to String ---
		Object o = item.getContent(false);
		if(o instanceof File){
            o = RWFile.readString((File)o);
		}
		// Content of any other type leaves strXML null.
		if(o instanceof String){
			strXML = (String)o;
		}
		// End of get content ---

        Platform.runLater(new Runnable(){
        	public void run(){
				if(view == null){
					initFX();
				}
			}
        });
    }

    public void initFX(){
        view = new WebView();
        webEngine = view.getEngine();
        // Scripts inside the message are not run.
        webEngine.setJavaScriptEnabled(false);
        StackPane root = new StackPane();
        root.getChildren().add(view);
        Scene scene = new Scene(root,300, 250);
        fxPanel.setScene(scene);
        webEngine.loadContent(strXML);
    }


     private void initComponents() {

        setLayout(new BorderLayout());

    }
}
