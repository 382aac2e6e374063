/*
 * Reaches Outlook through COM via JACOB and keeps one shared instance. getFreshInstance releases
 * the current instance before building a new one, whose constructor prepares Variants holding 1, 2
 * and 3 for the To, CC and BCC fields. getApplication starts the Outlook.Application component and
 * opens its MAPI namespace, and getSession does the same and then returns the application's
 * Session object.
 */
package valdetor.email.mw.Outlook;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class Outlook {

	static Outlook ol;

	public static void setInstance (Outlook olP) {
		ol = olP;
	}
	
	public static Outlook getFreshInstance () throws Exception {
		
		if (ol != null) {
			ol.release ();
		}
		
		ol = new Outlook ();
		return ol;
	}
	
	/**
	 * Only drops references, and only once getApplication has run; it also clears the shared
	 * instance when that instance is this object.
	 */
	public void release () {
		if (component != null) {
			component = null;
			olOutlook = null;
			olMAPI = null;
			olSession = null;
			olTo = null;
			olCC = null;
			olBCC = null;
			
			if (ol == this) {
				ol = null;
			}
		}
	}
	
	public Variant olTo;
	public Variant olCC;
	public Variant olBCC;

	ActiveXComponent component;
	Dispatch olOutlook;
	Dispatch olMAPI;
	Dispatch olSession;
	
	protected Outlook () throws Exception {
		if (component == null) {
			olTo = JacobHelper.getInstance ().newVariant (1);
			olCC = JacobHelper.getInstance ().newVariant (2);
			olBCC = JacobHelper.getInstance ().newVariant (3);
		}
	}
	
	public Dispatch getApplication () {
		// Each call creates a new component and replaces the stored dispatch fields.
		component = new ActiveXComponent ("Outlook.Application");
		olOutlook = component.getObject ();
	    olMAPI = Dispatch.invoke (olOutlook,"GetNameSpace",Dispatch.Get, 
	    		new Object[] {"MAPI"},new int[1]).toDispatch ();
		return olOutlook;
	}
	public Dispatch getSession () {
		// Starts the application again on every call before reading its Session property.
		return Dispatch.get (getApplication (), "Session").toDispatch ();
	}
}
