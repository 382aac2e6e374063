/*
 * Installs an AWT drop target on a component and handles a drop in three steps. Drags are accepted
 * as copies when the flavours include a file list or a registered driver claims them. The drop
 * itself reads the files while the transfer is still open, and processing is then queued on the
 * event thread. Subclasses implement only process; errors from reading or processing are shown
 * through Message.
 */
package valdetor.swing.dnd;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import valdetor.swing.Message;

/**
 * Makes a component a drop target for files. Subclasses get {@link #process(Object)} once for each
 * dropped {@link File}. Files come from a file list, or from a registered {@link IDropToFile}
 * driver that turns the drop into files (see {@link DropToFileRegistry}). The files are handed on after the drop has ended,
 * on the event thread; an error from process is shown to the user. Without a display nothing is
 * set up.
 */
public abstract class Dropper {
	Component cmp;
	/**
	 * Stays null when no target was set up, that is, for a null component or without a display.
	 */
	DropTarget dt;

	/**
	 * @param cmp The component that takes drops.
	 */
	public Dropper(Component cmp) {
		this.cmp = cmp;
		// Without a display there is nothing to drop on (and DropTarget would throw)
		if (cmp == null || GraphicsEnvironment.isHeadless())
			return;
		// Copy and move are both allowed, but every drag and drop is accepted as a copy, so the
		// source is not asked to delete its original.
		dt = new DropTarget(cmp, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetAdapter() {
			public void dragEnter(DropTargetDragEvent dtde) {
				check(dtde);
			}
			public void dragOver(DropTargetDragEvent dtde) {
				check(dtde);
			}
			public void drop(DropTargetDropEvent dtde) {
				dropped(dtde);
			}
		}, true);
	}

	/**
	 * Called for each dropped file.
	 * @param o The dropped item, a {@link File}.
	 */
	public abstract void process(Object o) throws Exception;

	void check(DropTargetDragEvent dtde) {
		if (isAcceptable(dtde.getCurrentDataFlavors()))
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		else
			dtde.rejectDrag();
	}

	boolean isAcceptable(DataFlavor[] flavs) {
		if (flavs == null)
			return false;
		for (DataFlavor df : flavs) {
			if (DataFlavor.javaFileListFlavor.equals(df))
				return true;
		}
		// The file-list flavour is checked first, so the plain file case never depends on the
		// drivers.
		return DropToFileRegistry.getInstance().getDriver(flavs) != null;
	}

	void dropped(DropTargetDropEvent dtde) {
		DataFlavor[] flavs = dtde.getCurrentDataFlavors();
		if (!isAcceptable(flavs)) {
			dtde.rejectDrop();
			return;
		}
		// The drop must be accepted before its data is read; the transfer stays usable only until
		// dropComplete.
		dtde.acceptDrop(DnDConstants.ACTION_COPY);
		List<File> alFiles = null;
		Exception exDrop = null;
		try {
			alFiles = getFiles(dtde.getTransferable(), flavs);
		} catch (Exception ex) {
			exDrop = ex;
		}
		// Success is reported only when at least one file was obtained; an empty list or a read
		// error reports failure.
		dtde.dropComplete(alFiles != null && alFiles.size() > 0);

		// Handed on after the drop has ended, so that a dialog shown while processing does not
		// hold up the program the drag came from.
		final List<File> al = alFiles;
		final Exception ex = exDrop;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (ex != null) {
					Message.msg(cmp, "Error reading dropped item", ex);
					return;
				}
				if (al == null)
					return;
				for (File f : al) {
					try {
						process(f);
					} catch (Exception exP) {
						Message.msg(cmp, "Error adding dropped item", exP);
					}
				}
			}
		});
	}

	/** The files a drop carries. */
	List<File> getFiles(Transferable t, DataFlavor[] flavs) throws Exception {
		ArrayList<File> al = new ArrayList<File>();
		// A file list takes precedence: no driver is asked when one is present, and entries that
		// are not Files are skipped.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List<?> l = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
			if (l != null)
				for (Object o : l)
					if (o instanceof File)
						al.add((File) o);
			return al;
		}
		IDropToFile d = DropToFileRegistry.getInstance().getDriver(flavs);
		if (d != null) {
			List<File> l = d.accept(t);
			if (l != null)
				al.addAll(l);
		}
		return al;
	}
}
