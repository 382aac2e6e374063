package valdetor.email.editor.viewers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.web.HTMLEditor;

import javax.swing.JPanel;

import valdetor.email.IMessageItem;
import valdetor.email.editor.IContentViewer;
import valdetor.io.RWFile;

/**
 * Editable HTML view using the JavaFX HTMLEditor inside a JFXPanel.
 */
public class HTMLFXEditor extends JPanel implements IContentViewer{

	IMessageItem item;
	JFXPanel fxPanel;
	HTMLEditor view;
	String strXML;

	public Component getComponent(){return this;}
	public void commitChanges() throws Exception{
		// view is created on the JavaFX thread and stays null until the runLater task has run, so
		// the text is read there, after that task, and waited for.
		FutureTask<String> task = new FutureTask<String>(() -> view.getHtmlText());
		Platform.runLater(task);
		item.setContent(item.getContentType(),task.get());
	}

    public HTMLFXEditor(IMessageItem item) throws Exception{
		this.item = item;
        initComponents();

        // Initialize JavaFX ---
		Platform.setImplicitExit(false);
        // Creating a JFXPanel starts the JavaFX runtime, which Platform.runLater needs.
        fxPanel = new JFXPanel();
        setLayout(new BorderLayout());
        add(fxPanel,BorderLayout.CENTER);

        // Get content/convert to String ---
		Object o = item.getContent(false);
		if(o instanceof File){
            o = RWFile.readString((File)o);
		}
		if(o instanceof String){
			strXML = (String)o;
		}
		// End of get content ---

        Platform.runLater(new Runnable(){
        	public void run(){
				// The check keeps the scene from being built twice.
				if(view == null){
					initFX();
				}
			}
        });
    }

    public void initFX(){
        view = new HTMLEditor();
       	// strXML stays null when the content is neither a File nor a String.
       	view.setHtmlText(strXML);
        StackPane root = new StackPane();
        root.getChildren().add(view);
        Scene scene = new Scene(root,300, 250);
        fxPanel.setScene(scene);
    }


     private void initComponents() {

        setLayout(new BorderLayout());

    }
}
