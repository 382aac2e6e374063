/*
 * Builds a Thunderbird "-compose" argument from a message and launches the executable with it.
 * send passes a bFirstItem flag through appendAddrs, addTag and appendAttachments in a fixed
 * order: to, cc, bcc, subject, attachments, body. Each helper writes a leading comma only if
 * something was written before it, and returns whether it wrote anything. All output goes to a
 * BufferedWriter over a StringWriter, which send closes to flush before reading the string.
 */
package valdetor.email.mw.tb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.IMessageSender;
import valdetor.util.NString;

public class Thunderbird implements IMessageSender {
	public static final String EXE = "c:\\Program Files\\Mozilla Thunderbird\\thunderbird.exe";
	
	String strEXE = EXE;
	public void setEXE(String strEXE) {
		this.strEXE = strEXE;
	}
	public String getEXE() {
		return strEXE;
	}
	public void setFromEMailAddress(String strEMailAddress) {
	}
	public String getDescription() {
		return "Tunderbird on Windows";
	}
	public IAddress getFromAddress() {
		return null;
	}
	/**
	 * Addresses with a non-blank email are joined into one key='a,b' pair. If none qualify,
	 * nothing is written and false is returned. Example: list [a@x, blank, b@x] with bFirstItem
	 * false gives ",to='a@x,b@x'".
	 */
	boolean appendAddrs(BufferedWriter bw,ArrayList<IAddress> al,boolean bFirstItem,String strType) throws Exception {
		boolean bWritten = false;
		for ( IAddress addr : al ) {
			if ( !NString.blank(addr.getEMail()) ) {
				if ( bWritten==false ) {
					if ( bFirstItem == false ) bw.write(",");
					bw.write(strType);
					bw.write("='");
				} else bw.write(",");
				bw.write(addr.getEMail());
				bWritten = true;
			}
		}
		if ( bWritten==true ) bw.write("'");
		return bWritten;		
	}
	/**
	 * Only items whose getContent(true) is a File count. Their absolute paths are joined into a
	 * single attachment='...' value, with the same comma rule as addresses.
	 */
	boolean appendAttachments(BufferedWriter bw,IMessage msg,boolean bFirstItem) throws Exception {
		boolean bWritten = false;
		for ( IMessageItem i : msg.getItems() ) {
			Object o = i.getContent(true);
			if( o instanceof File ) {
				File file = (File)o;
				if ( bWritten==false ) {
					if ( bFirstItem==false ) bw.write(",");
					bw.write("attachment='");
				}
				else bw.write(",");
				bw.write(file.getAbsolutePath());
				bWritten=true;
			}
		}
		if ( bWritten==true ) bw.write("'");
		return bWritten;
	}
	/**
	 * Blank values are skipped entirely. Newlines and tabs become backslash escapes so the value
	 * stays on one line, and a single quote becomes %27 so it cannot end the quoted value.
	 */
	boolean addTag(BufferedWriter bw,boolean bFirstItem,String strTag,String strValue) throws Exception {
		boolean bWrite = false;
		if ( !NString.blank(strValue) ) {
			if ( bFirstItem == false ) bw.write(",");
			bw.write(strTag);
			bw.write("='");
			strValue = NString.replace(strValue, "\n", "\\n");
			strValue = NString.replace(strValue, "\t", "\\t");
			strValue = NString.replace(strValue, "'", "%27");
			bw.write(strValue);
			bw.write("'");
			bWrite = true;
		}
		return bWrite;
	}
	public boolean send(IMessage msg) throws Exception {
		boolean bFirstItem = true;
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		// A helper returning true clears bFirstItem, while false keeps the prior value. This keeps
		// the commas correct when earlier fields are empty.
		bFirstItem = appendAddrs(bw,msg.getToList(),bFirstItem,"to") == true ? false : bFirstItem; 
		bFirstItem = appendAddrs(bw,msg.getCCList(),bFirstItem,"cc") == true ? false : bFirstItem; 
		bFirstItem = appendAddrs(bw,msg.getBCCList(),bFirstItem,"bcc") == true ? false : bFirstItem;
		bFirstItem = addTag(bw,bFirstItem,"subject",msg.getSubject()) == true ? false : bFirstItem;
		bFirstItem = appendAttachments(bw,msg,bFirstItem) == true ? false : bFirstItem;
		String strMSG = msg.getContent(true).toString();
		// Body newlines become %0D%0A here, before addTag runs, so addTag's own \n escaping never
		// applies to them.
		strMSG = NString.replaceAll(strMSG, "\n", "%0D%0A");
		bFirstItem = addTag(bw,bFirstItem,"body",strMSG) == true ? false : bFirstItem;
		bw.close();
		String strCompose = sw.toString();
		// strCMD is only printed. The process starts from the argument array on the next line, so
		// these quotes are not passed to it.
		String strCMD = "\"" + strEXE + "\" -compose \"" + strCompose + "\"";
		System.out.println(strCMD);
		Process proc = Runtime.getRuntime().exec(new String[] { strEXE, "-compose", strCompose });
		// Blocks until the launched process exits. The sent date is set afterward, and true is
		// returned whatever the exit code.
		proc.waitFor();
		msg.setDateSent(new Date());
		return true;
	}
}
