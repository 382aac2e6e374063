/*
 * Contract for a content viewer: it supplies its Swing component and commits its edits.
 */
package valdetor.email.editor;

import java.awt.Component;

public interface IContentViewer {
	public Component getComponent();
	public void commitChanges() throws Exception;

}
