/*
 * Converts JavaMail Address arrays into the forms the wrapper exposes: one display string joined
 * with "; ", or a list of JavaAddress objects.
 */
package valdetor.email.mw.JavaMail;

import java.util.ArrayList;

import javax.mail.Address;

import valdetor.email.IAddress;

public class Util {

	public static String getAddressString (Address [] addrs) {
		// Stays null for a null or empty array; two addresses a and b give "a; b".
		String str = null;
		if (addrs != null) {
			for (Address addr : addrs) {
				if (str == null) {
					str = "";
				} else {
					str = str + "; ";
				}
				str = str + addr.toString ();
			}
		}
		return str;
	}
	public static ArrayList <IAddress> getAddressList (Address [] addrs) {
		// A null array gives an empty list, never null.
		ArrayList <IAddress> al = new ArrayList <IAddress> ();
		if (addrs != null) {
			for (Address addr : addrs) {
				al.add (new JavaAddress (addr));
			}
		}
		return al;
	}

}
