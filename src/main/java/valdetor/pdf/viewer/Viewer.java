package valdetor.pdf.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import valdetor.swing.JScrollPaneUtil;

/**
 * Swing component that shows the pages of a PDF file, one below the other, rendered with PDFBox.
 * The file is read into memory, so it is not held open and may be replaced and shown again. When
 * allowed, an Edit button above the pages calls {@link #CMDEdit()}, which subclasses override.
 */
public class Viewer extends JPanel {
	static final int GAP = 8;

	File file;
	JPanel pnlPages;
	JScrollPane sp;
	JButton btnEdit;
	JLabel lblInfo;

	public Viewer() {
		setLayout(new BorderLayout());

		JPanel pnlBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnEdit = new JButton("Edit");
		btnEdit.setVisible(false);
		btnEdit.addActionListener(ae -> CMDEdit());
		lblInfo = new JLabel("No document");
		pnlBar.add(btnEdit);
		pnlBar.add(lblInfo);
		add(pnlBar, BorderLayout.NORTH);

		pnlPages = new JPanel();
		pnlPages.setLayout(new BoxLayout(pnlPages, BoxLayout.Y_AXIS));
		pnlPages.setBackground(Color.GRAY);
		pnlPages.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
		sp = new JScrollPane(pnlPages);
		JScrollPaneUtil.setup(sp);
		add(sp, BorderLayout.CENTER);
	}

	/**
	 * Shows a PDF file.
	 * @param f The PDF file.
	 * @throws Exception when the file cannot be read or is no PDF; the view is then unchanged.
	 */
	public void setValues(File f) throws Exception {
		try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(f.toPath()))) {
			PDFRenderer renderer = new PDFRenderer(doc);
			int nPages = doc.getNumberOfPages();
			pnlPages.removeAll();
			for (int i = 0; i < nPages; i++) {
				if (i > 0)
					pnlPages.add(Box.createVerticalStrut(GAP));
				JLabel lbl = new JLabel(new ImageIcon(renderer.renderImage(i)));
				lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
				pnlPages.add(lbl);
			}
			lblInfo.setText(nPages + (nPages == 1 ? " page" : " pages"));
		}
		file = f;
		pnlPages.revalidate();
		pnlPages.repaint();
		sp.getVerticalScrollBar().setValue(0);
	}

	/**
	 * @return The file on show, or null when none is loaded.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Shows or hides the Edit button.
	 * @param b true to offer editing.
	 */
	public void setAllowEdit(boolean b) {
		btnEdit.setVisible(b);
		revalidate();
	}

	/**
	 * Called by the Edit button. Does nothing here; subclasses override it.
	 */
	public void CMDEdit() {
	}
}
