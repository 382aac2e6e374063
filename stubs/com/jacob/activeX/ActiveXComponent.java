// Stand-in for JACOB's com.jacob.activeX.ActiveXComponent (net.sf.jacob-project:jacob), which starts
// a COM server by its ProgID. "Outlook.Application" gives the in-memory Outlook of OutlookStandIn;
// any other ProgID (such as Redemption's) is not registered here, and COM then fails.
package com.jacob.activeX;

import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;

public class ActiveXComponent extends Dispatch {
	final Dispatch object;

	public ActiveXComponent(String progId) {
		if (!"Outlook.Application".equalsIgnoreCase(progId))
			throw new ComFailException("Can't get object clsid from progid: " + progId);
		// Calls made on the component itself find no names here, unlike JACOB, where the component
		// is itself the COM object.
		object = OutlookStandIn.application;
	}

	public Dispatch getObject() {
		return object;
	}
}
