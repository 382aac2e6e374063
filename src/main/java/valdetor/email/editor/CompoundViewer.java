/*
 * Shows two message items stacked in a vertical split pane, each rendered by a viewer built by its
 * own factory. The top viewer is also handed out through getTextViewer. Committing saves the top
 * viewer and then the bottom one.
 */
package valdetor.email.editor;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import valdetor.email.IMessageItem;

public class CompoundViewer extends JPanel implements IContentViewer {
	IContentViewerFactory	factTop;
	IMessageItem			itemTop;
	IContentViewer			viewerTop;

	IContentViewerFactory	factBottom;
	IMessageItem			itemBottom;
	IContentViewer			viewerBottom;

	public CompoundViewer(IContentViewerFactory f1, IMessageItem iTop, IContentViewerFactory f2, IMessageItem iBottom) throws Exception {
		factTop=f1;
		itemTop=iTop;
		factBottom=f2;
		itemBottom=iBottom;

		// initComponents has to run first so that split exists before the two child viewer
		// components are placed into it.
		initComponents();
		viewerTop=f1.getViewer(iTop);
		split.setTopComponent(viewerTop.getComponent());
		
		viewerBottom=f2.getViewer(iBottom);
		split.setBottomComponent(viewerBottom.getComponent());
	}
	
	public IContentViewer getTextViewer() {
		return viewerTop;
	}
	
	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public void commitChanges() throws Exception {
		viewerTop.commitChanges();
		viewerBottom.commitChanges();
	}

	// Variables 
	private JSplitPane split;

	private void initComponents() {
		split = new JSplitPane();

		setLayout(new BorderLayout());

		// The divider starts 100 pixels from the top, so the top viewer opens with that height.
		split.setDividerLocation(100);
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		add(split, BorderLayout.CENTER);
	}
}
