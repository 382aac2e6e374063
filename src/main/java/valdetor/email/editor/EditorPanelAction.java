/*
 * An ActionEvent that carries an extra value object with its command string; its event id is
 * always zero.
 */
package valdetor.email.editor;

import java.awt.event.ActionEvent;

public class EditorPanelAction extends ActionEvent {
	Object					oValue;
	
	public EditorPanelAction(Object oSource, String strCMD, Object oValue) {
		super(oSource, 0, strCMD);
		this.oValue=oValue;
	}
	
	public Object getValue() {
		return oValue;
	}
}
