package valdetor.pdf.viewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import valdetor.swing.JScrollPaneUtil;

/**
 * Swing component that shows the pages of a PDF file, one below the other, rendered with PDFBox.
 * The file is read into memory, so it is not held open and may be replaced and shown again. A bar
 * above the pages holds zoom buttons, the page count and, when allowed, an Edit button that calls
 * {@link #CMDEdit()}, which subclasses override. Pages are rendered when they are first painted.
 */
public class Viewer extends JPanel {
	static final double[] ZOOMS = { 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0 };
	static final int GAP = 8;

	File file;
	PDDocument doc;
	PDFRenderer renderer;
	int nZoom = 2;

	JPanel pnlPages;
	JScrollPane sp;
	JButton btnEdit;
	JButton btnZoomOut;
	JButton btnZoomIn;
	JLabel lblInfo;

	public Viewer() {
		setLayout(new BorderLayout());

		JPanel pnlBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnEdit = new JButton("Edit");
		btnEdit.setVisible(false);
		btnEdit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				CMDEdit();
			}
		});
		btnZoomOut = new JButton("-");
		btnZoomOut.setToolTipText("Zoom out");
		btnZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setZoom(nZoom - 1);
			}
		});
		btnZoomIn = new JButton("+");
		btnZoomIn.setToolTipText("Zoom in");
		btnZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setZoom(nZoom + 1);
			}
		});
		lblInfo = new JLabel(" ");
		pnlBar.add(btnEdit);
		pnlBar.add(btnZoomOut);
		pnlBar.add(btnZoomIn);
		pnlBar.add(lblInfo);
		add(pnlBar, BorderLayout.NORTH);

		pnlPages = new JPanel();
		pnlPages.setLayout(new BoxLayout(pnlPages, BoxLayout.Y_AXIS));
		pnlPages.setBackground(Color.GRAY);
		pnlPages.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
		sp = new JScrollPane(pnlPages);
		JScrollPaneUtil.setup(sp);
		add(sp, BorderLayout.CENTER);
		updateInfo();
	}

	/**
	 * Shows a PDF file (null clears the view).
	 * @param f The PDF file.
	 * @throws IOException when the file cannot be read or is no PDF; the view is then unchanged.
	 */
	public void setValues(File f) throws Exception {
		PDDocument docNew = null;
		if (f != null) {
			byte[] ab = Files.readAllBytes(f.toPath());
			docNew = Loader.loadPDF(ab);
		}
		PDDocument docOld = doc;
		synchronized (this) {
			doc = docNew;
			renderer = (docNew == null) ? null : new PDFRenderer(docNew);
			file = f;
		}
		if (docOld != null) {
			try {
				docOld.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		pnlPages.removeAll();
		if (docNew != null) {
			int nPages = docNew.getNumberOfPages();
			for (int i = 0; i < nPages; i++) {
				if (i > 0)
					pnlPages.add(Box.createVerticalStrut(GAP));
				PageView pv = new PageView(i, docNew.getPage(i));
				pv.setAlignmentX(Component.CENTER_ALIGNMENT);
				pnlPages.add(pv);
			}
		}
		updateInfo();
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

	void setZoom(int n) {
		if (n < 0 || n >= ZOOMS.length)
			return;
		nZoom = n;
		for (Component c : pnlPages.getComponents())
			if (c instanceof PageView)
				((PageView) c).clear();
		updateInfo();
		pnlPages.revalidate();
		pnlPages.repaint();
	}

	void updateInfo() {
		btnZoomOut.setEnabled(nZoom > 0);
		btnZoomIn.setEnabled(nZoom < ZOOMS.length - 1);
		PDDocument d = doc;
		String str = (d == null) ? "No document" : (d.getNumberOfPages() + (d.getNumberOfPages() == 1 ? " page" : " pages"));
		lblInfo.setText(str + "   " + Math.round(ZOOMS[nZoom] * 100) + "%");
	}

	/** Renders a page of the document on show; null when it cannot. */
	synchronized BufferedImage render(int nPage, float fScale) {
		if (renderer == null)
			return null;
		try {
			return renderer.renderImage(nPage, fScale);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/** One page, rendered when first painted and kept while memory allows. */
	class PageView extends JComponent {
		int nPage;
		double dWidth;
		double dHeight;
		SoftReference<BufferedImage> srImage = null;

		PageView(int nPage, PDPage page) {
			this.nPage = nPage;
			PDRectangle r = page.getCropBox();
			int nRotation = ((page.getRotation() % 360) + 360) % 360;
			if (nRotation == 90 || nRotation == 270) {
				dWidth = r.getHeight();
				dHeight = r.getWidth();
			} else {
				dWidth = r.getWidth();
				dHeight = r.getHeight();
			}
		}

		void clear() {
			srImage = null;
		}

		public Dimension getPreferredSize() {
			double dZoom = ZOOMS[nZoom];
			return new Dimension((int) Math.ceil(dWidth * dZoom), (int) Math.ceil(dHeight * dZoom));
		}

		public Dimension getMaximumSize() {
			return getPreferredSize();
		}

		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		protected void paintComponent(Graphics g) {
			BufferedImage img = (srImage == null) ? null : srImage.get();
			if (img == null) {
				img = render(nPage, (float) ZOOMS[nZoom]);
				if (img != null)
					srImage = new SoftReference<BufferedImage>(img);
			}
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			if (img != null) {
				g.drawImage(img, 0, 0, null);
			} else {
				g.setColor(Color.RED);
				g.drawString("Unable to show page " + (nPage + 1), 10, 20);
			}
		}
	}
}
