/*
 * A named mail folder whose message headers can be listed before it is closed.
 */
package valdetor.email;

import java.util.ArrayList;

public interface IFolder {
	String getName();
	ArrayList<IHeader> getHeaders( boolean bKeepOpen ) throws Exception;
	
	void close() throws Exception;
}
