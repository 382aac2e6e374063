/*
 * Supplies recipient addresses, either a full list or those matching a partial string.
 */
package valdetor.email;

import java.awt.Component;
import java.util.ArrayList;

public interface IAddressLookup {
	public ArrayList<IAddress> getAddress( Component cmp ) throws Exception;
	public ArrayList<IAddress> getAddressLike( Component cmp, String strPartial ) throws Exception;
}
