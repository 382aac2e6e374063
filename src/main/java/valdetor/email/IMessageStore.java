/*
 * Gives access to a mail store's folders, each read through IFolder.
 */
package valdetor.email;

import java.util.ArrayList;

public interface IMessageStore {
	ArrayList<IFolder> getFolders() throws Exception;
}
