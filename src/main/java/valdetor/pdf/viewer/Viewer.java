/*
 * Extends the TIFF viewer to show PDFs. setValues renders every page to an image with PDFBox and
 * passes the list to the inherited showPages. An optional Edit button sits in the inherited bar.
 */
package valdetor.pdf.viewer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JButton;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Swing component that shows the pages of a PDF file, one below the other, rendered with PDFBox
 * (the page view of valdetor.tiff.viewer.Viewer). The file is read into memory, so it is not held
 * open and may be replaced and shown again. When allowed, an Edit button above the pages calls
 * {@link #CMDEdit()}, which subclasses override.
 */
public class Viewer extends valdetor.tiff.viewer.Viewer {
	JButton btnEdit;

	public Viewer() {
		btnEdit = new JButton("Edit");
		// Hidden until setAllowEdit(true) is called.
		btnEdit.setVisible(false);
		btnEdit.addActionListener(ae -> CMDEdit());
		// Index 0 places the button before any controls the superclass put in the bar.
		pnlBar.add(btnEdit, 0);
	}

	/**
	 * Shows a PDF file.
	 * @param f The PDF file.
	 * @throws Exception when the file cannot be read or is no PDF; the view is then unchanged.
	 */
	public void setValues(File f) throws Exception {
		ArrayList<BufferedImage> alPages = new ArrayList<BufferedImage>();
		// Loading from a byte array means the document holds no file handle; try closes the
		// document once all pages are rendered.
		try (PDDocument doc = Loader.loadPDF(Files.readAllBytes(f.toPath()))) {
			PDFRenderer renderer = new PDFRenderer(doc);
			// renderImage(i) renders at 72 dpi, so a US Letter page becomes a 612 by 792 image; a
			// document with no pages gives an empty list.
			for (int i = 0; i < doc.getNumberOfPages(); i++)
				alPages.add(renderer.renderImage(i));
		}
		showPages(f, alPages);
	}

	/**
	 * Shows or hides the Edit button.
	 * @param b true to offer editing.
	 */
	public void setAllowEdit(boolean b) {
		btnEdit.setVisible(b);
		// revalidate lays the bar out again after the button appears or disappears.
		revalidate();
	}
}
