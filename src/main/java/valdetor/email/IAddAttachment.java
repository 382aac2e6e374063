package valdetor.email;

import java.awt.Component;
import java.io.File;

/**
 * Callback that supplies files to attach. One call may return several files.
 */
public interface IAddAttachment {
	/**
	 * Must allow multiple selection
	 * @param cmp Parent component for GUI feedback.
	 * @return Selected attachment files
	 */
	File [] getAttachment(Component cmp);
}
