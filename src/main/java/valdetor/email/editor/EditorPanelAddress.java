/*
 * One recipient line of the message editor, made of a label, an HTML field showing the names and a
 * button that opens an address lookup. The field type (TO, CC or BCC) decides which address list
 * of the owning panel's message is read and written. Caret moves start a background thread that
 * looks up addresses matching the one unmatched typed name. Matches appear in a popup that the
 * arrow keys navigate and Enter accepts. A permanent focus loss commits: the typed text is parsed
 * back into the list, and the field is then redrawn from that list.
 */
package valdetor.email.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import valdetor.email.IAddress;
import valdetor.email.mw.sm.SAddress;
import valdetor.swing.CopyPasteMenu;
import valdetor.swing.Message;
import valdetor.util.Debug;
import valdetor.util.Internet;
import valdetor.util.NString;
import valdetor.xml.doc.DocWriter;

/**
 * This represents a single address entry in the message editor.
 */
public class EditorPanelAddress extends JPanel {
	/**
	 * The count is incremented before the check, so at most 19 suggestions are added to the popup.
	 */
	public static final int				MAX_ADDRESS_HINT			= 20; 
	public static final int TO = 0;
	public static final int CC = 1;
	public static final int BCC = 2;

	/**
	 * Must be set through setPanel before committing, looking up or writing lists, since those
	 * steps dereference its message and lookup.
	 */
	EditorPanel			pnl;
	int								nType;
	JPopupMenu popup;

	/**
	 * The text last handed to a lookup thread, so that unchanged text does not start another
	 * lookup.
	 */
	String							strLast;
	/**
	 * Only one lookup thread runs at a time; caret moves while it is alive start nothing.
	 */
	Thread							thPopup;

    public void doClick() {
    	cmd.doClick();
    }
    
	public EditorPanelAddress() {
		initComponents();
		
		CopyPasteMenu.addCopyPasteMenu(tf);
	}

	/**
	 * Returns the message's own list for this field type, or null when no panel or message is set
	 * or the type is unknown.
	 */
	ArrayList <IAddress> getMessageAddressList() throws Exception {
		ArrayList<IAddress>	al=null;
		if (pnl!=null && pnl.message!=null)
			switch (nType) {
				case TO: 	al=pnl.message.getToList();break;
				case CC:	al=pnl.message.getCCList();break;
				case BCC:	al=pnl.message.getBCCList();break;
			}
		return al;
	}
	
	/**
	 * An unknown type writes nothing. pnl and its message must be non-null.
	 */
	void setMessageAddressList(ArrayList<IAddress> al) throws Exception {
		switch (nType) {
			case TO: 	pnl.message.setTo(al);break;
			case CC:	pnl.message.setCC(al);break;
			case BCC:	pnl.message.setBCC(al);break;
		}
	}
	
	/**
	 * Hides any popup, parses the field into the message list, then redraws from that list, so
	 * typed names are shown as the stored entries.
	 */
	public void commit() {
		try {
			disablePopup();
			
			getValues();
			setValues();
		} catch (Exception ex) {
			Message.msg(this,"Error evaluating address",ex);
		}
	}

	/**
	 * Each entry with a nonblank full name is shown followed by "; ", in bold when its email is
	 * valid and in red otherwise. Entries with blank full names are not shown. The tooltip lists
	 * only the invalid names and becomes null when every entry is valid.
	 */
	public void setValues() throws Exception {
		String strToolTip=null;
		StringBuilder	sb=new StringBuilder();
		sb.append("<HTML><BODY>");
		boolean			bFirst=true;
		
		ArrayList<IAddress>	al=getMessageAddressList();
		if (al!=null) {
			// Iterates a shallow copy rather than the message's own list.
			al=(ArrayList<IAddress>) al.clone();
			
	      	for (IAddress addr : al) {
	      		if (bFirst) {
	      			bFirst=false;
	      		}
	      		
	      		if (!NString.blank(addr.getFullName())) {
	      			if (addr.isValidEmailAddress()) {
	      				sb.append("<B>");
	      				sb.append(DocWriter.escape(addr.getFullName(), false));
	      				sb.append("</B>");
	      			} else {
	      				sb.append("<font color=\"red\">");
	      				sb.append(DocWriter.escape(addr.getFullName(), false));
	      				sb.append("</font>");
	      				
	      				// For two invalid names A and B the tooltip reads "Invalid email address
	      				// for: A, B".
	      				if (strToolTip==null)
	      					strToolTip="Invalid email address for: ";
	      				else
	      					strToolTip+=", ";

	      				strToolTip+=addr.getFullName();
	      			}
	      			sb.append("; ");
	      		}
	      	}
		}		      	
      	
      	sb.append("</BODY></HTML>");
		// The content type is set before the text so that the markup is parsed as HTML.
		tf.setContentType("text/html");
      	tf.setText(sb.toString());
      	
      	tf.setToolTipText(strToolTip);
	}
	
	public String getText() {
		return Internet.killTags(tf.getText());
	}
	
	public void getValues() throws Exception {
		if (pnl!=null && pnl.message!=null && pnl.message.isEditable()) {
			String			strTF=tf.getText();
			strTF=Internet.killTags(strTF);
			
			ArrayList<IAddress>		alRef=getMessageAddressList();
			ArrayList<IAddress>		al=new ArrayList<IAddress>();
			
			HashSet<String>			hs=new HashSet<String>();
			for (String str : NString.tokenize(strTF, ";")) {
				if (!NString.blank(str)) {
					hs.add(str.trim());
				}
			}
				
			for (IAddress a : alRef) {
				String str=a.getFullName();
				
				String strThis = find(hs, str);
				if (strThis!=null) {
					hs.remove(strThis);
					al.add(a);
				}
			}
			
			for (String str : hs) {
				al.add(new SAddress(str));
			}
			
			setMessageAddressList(al);
		}
	}
	
	/**
	 * Compares with all whitespace removed and both sides upper-cased, so "john  doe" matches
	 * "John Doe". When several members match, the last one iterated wins. A null str or no match
	 * returns null.
	 */
	String find(HashSet<String>hs,String str) {
		String		strRC=null;
		
		if (str!=null) {
			str = str.replaceAll("\\s+", "");
			str=str.toUpperCase();
			
			Iterator<String> i=hs.iterator();
			while(i.hasNext()) {
				String strThis=i.next();
				String strTest=strThis.replaceAll("\\s+", "");
				strTest=strTest.toUpperCase();
				
				if (str.equals(strTest)) {
					strRC=strThis;
				}
			}
		}
		
		return strRC;
	}
	
	/**
	 * Called on every caret move. A thread starts only when the tag-free text differs from the
	 * last looked-up text and no earlier lookup thread is alive. Failures are only logged.
	 */
	void update() {
		try {
			String	strTF=tf.getText();
			strTF=Internet.killTags(strTF);
			
			if (!NString.equals(strTF,strLast) && (thPopup==null || !thPopup.isAlive())) {				
				thPopup=new Thread(new AdjustPopup(strTF),"Adjust Email Address Popup");
				thPopup.start();
			}
		} catch (Exception ex) {
			Debug.getInstance().log(ex);
		}
	}
	
	/**
	 * Runs off the event thread. It drops typed names that exactly equal a trimmed stored full
	 * name. Only when exactly one name remains, and the panel has a lookup, does it fetch similar
	 * addresses and build the popup on the event thread.
	 */
	public class AdjustPopup implements Runnable {
		String strTF;
		
		public AdjustPopup(String str) {
			strTF=str;
		}
		
		public void run() {
			try {
				// Recorded at the start, so further caret events with the same text do not start
				// another thread.
				strLast=strTF;
				
				if (!NString.blank(strTF)) {
					ArrayList<IAddress>		alRef=getMessageAddressList();
										
					HashSet<String>			hs=new HashSet<String>();
					for (String str : NString.tokenize(strTF, ";")) {
						str=str.trim();
						if (!NString.blank(str) && !hs.contains(str))
							hs.add(str);
					}
					
					for (IAddress a : alRef) {
						String	str=NString.trim(a.getFullName());
						if (hs.contains(str))
							hs.remove(str);
					}

					// We only have one thing left to use as a filter...if any...
					if (hs.size()==1 && pnl.lookup!=null) {
						// With "Ann Lee; jo" typed and Ann Lee already stored, only "jo" remains,
						// and it is used as the filter.
						String	str=hs.iterator().next();
						String	strTemp=str.trim();
						
						ArrayList<IAddress>alAddrs=pnl.lookup.getAddressLike(EditorPanelAddress.this, strTemp);
						// The popup and the field are handled on the event thread, and this lookup
						// stays running until that is done.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								// The popup appears only if the field still has focus when this
								// runs. Arming the first item lets Enter accept it at once.
								if (tf.hasFocus()) {
									AddressMenuItem	miFirst=null;

									if (alAddrs.size()>0) {
										disablePopup();
								
										popup=new JPopupMenu();
								
										int		nCount=0;
										for (IAddress a : alAddrs) {
											if (++nCount>=MAX_ADDRESS_HINT)
												break;
									
											AddressMenuItem	mi=new AddressMenuItem(a);
											popup.add(mi);
									
											if (miFirst==null)
												miFirst=mi;
										}
								
										// The popup is placed just below the field, and focus goes
										// back to the field so typing continues there.
										popup.show(tf,0,tf.getHeight());
										tf.requestFocus();
									}
							
									if (miFirst!=null)
										miFirst.setArmed(true);
								}
							}
						});
					}
				}
			} catch (Exception ex) {
				Debug.getInstance().log(ex);
			}
		}
	}
	
	/**
	 * The popup entry shows the full name, plus " at " and the company when one is set. Choosing
	 * it keeps only the stored entries whose full name exactly matches a typed name and appends
	 * the chosen address. Other typed text, such as the filter, is dropped, and the field is
	 * redrawn.
	 */
	public class AddressMenuItem extends JMenuItem implements ActionListener {
		IAddress	a;
		
		AddressMenuItem(IAddress a) {
			this.a=a;
			
			this.setFont(new Font("SansSerif", 0, 10));
			if (NString.blank(a.getCompanyName()))
				this.setText(a.getFullName());
			else
				this.setText(a.getFullName()+" at "+a.getCompanyName());
				
			addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent ae) {
			try {
				String					strTF=tf.getText();
				strTF=Internet.killTags(strTF);
				
				ArrayList<IAddress>		alRef=getMessageAddressList();
				ArrayList<IAddress>		al=new ArrayList<IAddress>();
				
				HashSet<String>			hs=new HashSet<String>();
				for (String str : NString.tokenize(strTF, ";")) {
					if (!NString.blank(str)) {
						hs.add(str.trim());
					}
				}
				
				for (IAddress a : alRef) {
					String str=a.getFullName();
					
					// This is an exact, case-sensitive match, unlike find in getValues.
					if (hs.contains(str)) {
						hs.remove(str);
						al.add(a);
					}
				}
				
				al.add(a);
				setMessageAddressList(al);
				
				setValues();
			} catch (Exception ex) {
				Debug.getInstance().log(ex);
			}
		}
	}
	
	/**
	 * Commits first so that typed names are stored. Whatever the lookup dialog returns is then
	 * appended to the message list and the field is redrawn. A null or empty result changes
	 * nothing. pnl.lookup must be set.
	 */
	public void selectAddress() {
		try {
			commit();
			
			ArrayList<IAddress>		al=pnl.lookup.getAddress(cmd);
			if (al!=null && al.size()>0) {
				ArrayList<IAddress>al1=getMessageAddressList();
				
				for (IAddress a : al)
					al1.add(a);
				
				setMessageAddressList(al1);
			
				setValues();
			}
		} catch (Exception ex) {
			Message.msg(this,"Error evaluating address",ex);
		}
	}
	
	/**
	 * Hides the popup and clears the reference, so acceptSelected and the arrow keys ignore it.
	 */
	void disablePopup() {
		if (popup!=null) {
			popup.setVisible(false);
			popup=null;
		}
	}
	
	public void setPanel(EditorPanel p) {
		pnl=p;
	}
	
	/**
	 * Also disables the lookup button, so a read-only field cannot gain addresses through it.
	 */
	public void setEditable(boolean b) {
		tf.setEditable(b);
		cmd.setEnabled(b);
	}
	
	/**
	 * Sets both the list this field edits and its label. Any other value leaves the label
	 * unchanged.
	 */
	public void setType(int nType) {
		this.nType=nType;
		
		switch (nType) {
		case TO:lbl.setText("  To:  ");	break;
		case CC:lbl.setText("  CC:  ");break;
		case BCC:lbl.setText("  BCC: ");break;
		}
	}
	
	public int getType() {
		return nType;
	}
	
	/**
	 * Clicks each armed item of a visible popup, which runs that item's actionPerformed and adds
	 * its address.
	 */
	public void acceptSelected() {
		if (popup!=null && popup.isVisible())
			for (Component cmp : popup.getComponents()) {
				if (cmp instanceof JMenuItem) {
					JMenuItem		mi=(JMenuItem) cmp;
					if (mi.isArmed())
						mi.doClick();
				}
			}
	}
	
    // Variables 
    private JButton cmd;
    private JLabel lbl;
    private JEditorPane tf;
            
    private void initComponents() {
        lbl = new JLabel();
        cmd = new JButton();
        tf = new JEditorPane();

        setLayout(new BorderLayout());

        lbl.setText("  To:  ");
        lbl.setPreferredSize(new Dimension(70, 14));
        add(lbl, BorderLayout.WEST);

        cmd.setText("...");
        // The button is not focusable, so clicking it does not move focus away from the field.
        cmd.setFocusable(false);
        cmd.setMargin(new Insets(0, 0, 0, 0));
        cmd.setPreferredSize(new Dimension(20, 20));
        cmd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdActionPerformed(evt);
            }
        });
        add(cmd, BorderLayout.EAST);

        tf.setBorder(BorderFactory.createLineBorder(new Color(153, 153, 153)));
        tf.addCaretListener(new CaretListener() {
            public void caretUpdate(CaretEvent evt) {
                update(evt);
            }
        });
        tf.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                gained(evt);
            }
            public void focusLost(FocusEvent evt) {
                lost(evt);
            }
        });
        tf.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                press(evt);
            }
        });
        add(tf, BorderLayout.CENTER);
    }

    private void cmdActionPerformed(ActionEvent evt) {
        selectAddress();
    }

    /**
     * Temporary focus losses do not commit; only permanent focus changes do.
     */
    private void lost(FocusEvent evt) {
    	if (!evt.isTemporary())
    		commit();
    }

    private void gained(FocusEvent evt) {
    }

    /**
     * Tab moves focus on, and the resulting focus loss commits. Enter first accepts the armed
     * suggestion. Up and Down move the armed mark in a visible popup and consume the key so the
     * caret stays put.
     */
    private void press(KeyEvent evt) {
    	switch (evt.getKeyCode()) {
    	case KeyEvent.VK_TAB:
    		tf.transferFocus();
    		break;
    		
    	case KeyEvent.VK_ENTER:
    		acceptSelected();
    		tf.transferFocus();
    		break;
    		
    	case KeyEvent.VK_UP:
    		if (popup!=null && popup.isVisible()) {
        		// The loop stops above index 0, so pressing Up while the first item is armed
        		// changes nothing.
        		for (int nIndex=popup.getComponentCount()-1; nIndex>0; nIndex--) {
        			if (popup.getComponentAtIndex(nIndex) instanceof JMenuItem) {
        				JMenuItem		mi=(JMenuItem)popup.getComponentAtIndex(nIndex);
        				if (mi.isArmed()) {
        					mi.setArmed(false);
        					mi=(JMenuItem)popup.getComponentAtIndex(nIndex-1);
        					mi.setArmed(true);
        					break;
        				}
        			}
        		}

        		evt.consume();
    		}
    		break;
    		
    	case KeyEvent.VK_DOWN:
    		if (popup!=null && popup.isVisible()) {
        		// The loop stops before the last index, so pressing Down while the last item is
        		// armed leaves it armed.
        		for (int nIndex=0; nIndex<popup.getComponentCount()-1; nIndex++) {
        			if (popup.getComponentAtIndex(nIndex) instanceof JMenuItem) {
        				JMenuItem		mi=(JMenuItem)popup.getComponentAtIndex(nIndex);
        				if (mi.isArmed()) {
        					mi.setArmed(false);
        					mi=(JMenuItem)popup.getComponentAtIndex(nIndex+1);
        					mi.setArmed(true);
        					break;
        				}
        			}
        		}

        		evt.consume();
    		}
    		break;
    	}
    }

    private void update(CaretEvent evt) {
    	update();
    }

}
