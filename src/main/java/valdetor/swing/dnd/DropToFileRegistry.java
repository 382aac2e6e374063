/*
 * Keeps one process-wide ordered list of drop drivers. All access is synchronized on the registry,
 * and a lookup returns the first driver that claims the flavours.
 */
package valdetor.swing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;

/**
 * The registered {@link IDropToFile} drivers, asked in the order they were registered.
 */
public class DropToFileRegistry {
	static DropToFileRegistry instance = null;
	ArrayList<IDropToFile> alDrivers = new ArrayList<IDropToFile>();

	public static synchronized DropToFileRegistry getInstance() {
		if (instance == null)
			instance = new DropToFileRegistry();
		return instance;
	}

	/**
	 * Adds a driver. Registering the same driver object twice keeps one entry.
	 * @param d The driver; null is ignored.
	 */
	public synchronized void register(IDropToFile d) {
		if (d != null && !alDrivers.contains(d))
			alDrivers.add(d);
	}

	/** The first driver that takes a drop with these flavours, or null. */
	synchronized IDropToFile getDriver(DataFlavor[] flavs) {
		for (IDropToFile d : alDrivers) {
			try {
				// A driver whose isMine throws is logged and skipped, so the drivers after it are
				// still asked.
				if (d.isMine(flavs))
					return d;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}
}
