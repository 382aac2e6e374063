/*
 * Lists the mails selected in Outlook's active explorer as headers, saving each one to its own
 * temporary .msg file. The list is built once, on the first call to getHeaders, and kept in
 * alHeaders, so later calls return the same list without asking Outlook again. bKeepOpen is not
 * read, and close does nothing.
 */
package valdetor.email.mw.Outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import valdetor.email.IFolder;
import valdetor.email.IHeader;
import valdetor.io.FileName;
import valdetor.io.TempFile;
import valdetor.util.Debug;

public class OutlookSelectedFolder implements IFolder {
	/**
	 * Stays null until getHeaders has built the list.
	 */
	ArrayList<IHeader> alHeaders = null;
	
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return "Selected View";
	}

	@Override
	public ArrayList<IHeader> getHeaders(boolean bKeepOpen) throws Exception {
		if (alHeaders == null) {
			alHeaders = new ArrayList<>();

			Outlook ol=Outlook.getFreshInstance();
			Dispatch oOL = ol.getApplication();
			Dispatch explorer = Dispatch.get(oOL, "ActiveExplorer").toDispatch();	
			Dispatch.get(explorer, "CurrentFolder").toDispatch();
			Dispatch selection=Dispatch.get(explorer, "Selection").toDispatch();
			Variant count=Dispatch.get(selection, "Count");
			int nCount=count.toInt();
			// Outlook collections count from 1, so the loop runs from 1 up to and including Count.
			for (int mailIndex=1;mailIndex<=nCount;mailIndex++) {
				Dispatch mailItem= Dispatch.call(selection, "Item", new Variant(mailIndex)).toDispatch();
				Dispatch.get(mailItem, "SenderName");
				Variant subject=Dispatch.get(mailItem, "Subject");
				String strSubject=subject.toString();
				// A folder of its own for each mail, so mails with the same subject keep their files.
				String strTempFolder=Files.createTempDirectory(new File(TempFile.getTempDirectory()).toPath(), "msg").toString();
				String strFile=FileName.zapBadCharacters(strSubject);
				// Keeps the name to 32 characters before the extension, so a 40-character subject
				// keeps its first 32 characters and then gets ".msg".
				if (strFile.length()>32) {
					strFile=strFile.substring(0, 32);
				}
				File file=new File(strTempFolder, strFile+".msg");				
				Dispatch.call(mailItem, "SaveAs",file.getAbsolutePath());

				// Each field is read again from the mail item, and the header points at the .msg
				// file saved above.
				OutlookHeader oh=new OutlookHeader(
					conv(Dispatch.get(mailItem, "SenderName")),
					conv(Dispatch.get(mailItem,"To")),
					conv(Dispatch.get(mailItem,"CC")),
					conv(Dispatch.get(mailItem,"BCC")),
					conv(Dispatch.get(mailItem, "Subject")),
					convDate(Dispatch.get(mailItem,"SentOn")),
					file
				);
				alHeaders.add(oh);
			}
			ol.release();
		}
		return alHeaders;
	}

	@Override
	public void close() throws Exception {		
	}

	/**
	 * Gives an empty string when there is no Variant.
	 */
	String conv(Variant v) {
		if (v != null)
			return v.toString();
		else
			return "";
	}

	Date convDate(Variant v) {
		if (v != null) {
			try {
				// Text in any other shape fails to parse; the error is logged and the date is
				// null.
				SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy h:m:s a");
				return sdf.parse(v.toString());
			} catch (Exception ex) {
				Debug.getInstance().log(ex);
				return null;
			}
		} else
			return null;

	}

}
