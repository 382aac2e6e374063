/*
 * Reads every page of an image file into memory with the first ImageIO reader that accepts it. The
 * pages are laid out in a vertical box inside a scroll pane with fixed gaps between them, and a
 * page-count label sits in the bar above. Reading finishes before the panel is touched. Subclasses
 * can add controls to the protected bar and supply their own pages through showPages.
 */
package valdetor.tiff.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import valdetor.swing.JScrollPaneUtil;

/**
 * Swing component that shows a TIFF file (or any image ImageIO reads), every page of it one below
 * the other at its own size, under a bar that tells the page count. {@link #CMDEdit()} does
 * nothing here; subclasses may override it.
 */
public class Viewer extends JPanel {
	/**
	 * Pixels of grey margin around the pages and between consecutive pages.
	 */
	static final int GAP = 8;

	File file;
	protected JPanel pnlBar;
	JPanel pnlPages;
	JScrollPane sp;
	JLabel lblInfo;

	public Viewer() {
		setLayout(new BorderLayout());

		pnlBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		lblInfo = new JLabel(" ");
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
	 * Shows an image file with all its pages.
	 * @param f The TIFF file.
	 * @throws IOException when the file cannot be read or no image reader takes it; the view is
	 *         then unchanged.
	 */
	public void setValues(File f) throws Exception {
		showPages(f, read(f));
	}

	/**
	 * Shows the pages of a file, one below the other.
	 */
	protected void showPages(File f, List<BufferedImage> alPages) {
		// The old page labels are removed first, so each call replaces the document rather than
		// adding to it.
		file = f;
		pnlPages.removeAll();
		for (int i = 0; i < alPages.size(); i++) {
			if (i > 0)
				pnlPages.add(Box.createVerticalStrut(GAP));
			JLabel lbl = new JLabel(new ImageIcon(alPages.get(i)));
			lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
			pnlPages.add(lbl);
		}
		// For example, 1 gives "1 page" and 3 gives "3 pages".
		lblInfo.setText(alPages.size() + (alPages.size() == 1 ? " page" : " pages"));
		// revalidate is needed after children are added to a panel that is already showing;
		// otherwise the new labels are not laid out.
		pnlPages.revalidate();
		pnlPages.repaint();
		// Returns the view to the first page for the new file.
		sp.getVerticalScrollBar().setValue(0);
	}

	/**
	 * @return The file on show, or null when none is loaded.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Edit request. Does nothing here; subclasses override it.
	 */
	public void CMDEdit() {
	}

	/** Reads every page of an image file. */
	static ArrayList<BufferedImage> read(File f) throws IOException {
		ArrayList<BufferedImage> al = new ArrayList<BufferedImage>();
		try (ImageInputStream iis = ImageIO.createImageInputStream(f)) {
			if (iis == null)
				throw new IOException("Unable to read image file " + f);
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			if (!it.hasNext())
				throw new IOException("No image reader for " + f);
			ImageReader reader = it.next();
			try {
				// seekForwardOnly false allows pages to be read in any order; ignoreMetadata true
				// skips metadata that the viewer does not use.
				reader.setInput(iis, false, true);
				// allowSearch true makes the reader scan the whole file if it must to count the
				// pages, rather than return -1.
				int nPages = reader.getNumImages(true);
				for (int i = 0; i < nPages; i++)
					al.add(reader.read(i));
			} finally {
				// dispose releases the reader's resources even when a page fails to decode; the
				// stream itself is closed by the try-with-resources.
				reader.dispose();
			}
		}
		if (al.size() == 0)
			throw new IOException("No image in " + f);
		return al;
	}
}
