package valdetor.swing.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;

/**
 * A driver that turns a drop which carries no files (for example mail dragged out of a mail
 * program) into files. Drivers are registered with {@link DropToFileRegistry}; {@link Dropper}
 * asks them about each drop.
 */
public interface IDropToFile {

	/**
	 * @param flavs The flavours the drop offers.
	 * @return true when this driver can turn the drop into files.
	 */
	boolean isMine(DataFlavor[] flavs);

	/**
	 * Turns the drop into files. Called while the drop is in progress.
	 * @param transferable The dropped data.
	 * @return The files made from the drop.
	 */
	ArrayList<File> accept(Transferable transferable) throws Exception;
}
