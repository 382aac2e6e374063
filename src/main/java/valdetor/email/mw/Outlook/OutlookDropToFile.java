package valdetor.email.mw.Outlook;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;

import valdetor.io.FileName;
import valdetor.io.FileWithSubject;
import valdetor.io.TempFile;
import valdetor.swing.dnd.IDropToFile;
import valdetor.util.NString;
import valdetor.util.OS;

/**
 * The Class OutlookDropToFile.  This driver allows users 
 * to drag and drop emails from outlook into applications.
 */
public class OutlookDropToFile implements IDropToFile 
{
	/* (non-Javadoc)
	 * @see valdetor.swing.dnd.IDropToFile#isMine(DataFlavor[])
	 */
	public boolean isMine(DataFlavor[] flavs) 
	{
		boolean bRC = false;
		
		// Operating System = Windows
		if(OS.getInstance().isWindows())
		{
			boolean bObject = false;
			boolean bHasStream = false;
			boolean bHasURL = false;
			
			if(flavs.length > 5)
			{
				for(DataFlavor df : flavs)
				{
					if(NString.equals(df.getMimeType(),"text/plain; class=java.io.InputStream; charset=unicode"))
					{
						bHasStream = true;
					}
					if(df.getMimeType().indexOf("application/x-java-serialized-object;")>=0)
					{
						bObject = true;
					}
					if(df.getMimeType().indexOf("application/x-java-url")>=0)
					{
						bHasURL = true;
					}
				}
			}
			
			bRC = bHasStream && bObject && !bHasURL;			
		}
		
		return bRC; 
	}

	/* (non-Javadoc)
	 * @see valdetor.swing.dnd.IDropToFile#accept(Transferable)
	 */
	public ArrayList<File> accept(Transferable transferable) throws Exception 
	{
		ArrayList<File> al = new ArrayList<File>();
		
		Outlook ol = Outlook.getFreshInstance();
		
		//Get the Explorer that is open on the screen
		Dispatch oOL = ol.getApplication();
		Dispatch explorer = Dispatch.get(  oOL, "ActiveExplorer").toDispatch();
		Dispatch selection = Dispatch.get( explorer, "Selection").toDispatch();
		
		// Get the number of selected messages
		Variant count = Dispatch.get( selection, "Count" );
		
		// Dispatch.call takes either a single argument or an array depending on the JACOB version
		boolean bIsArray = false;

		// Loop through the messages
		int nCount = count.toInt();
		for(int mailIndex=1;mailIndex<=nCount;mailIndex++)
		{
			// Find the method
			Class cDispatch = Dispatch.class;
			Method mCall = null;
			// Takes the last three-parameter call whose second parameter is a String. bIsArray
			// records whether its third parameter is an array.
			for( Method m : cDispatch.getMethods() )
			{
				if( NString.equals( m.getName(), "call") )
				{
					if( m.getParameterCount() == 3 )
					{
						if( m.getParameters()[1].getAnnotatedType().getType().getTypeName().contains("String"))
						{
							System.out.print("Method: " + m.getName() + "(");
							for(Parameter p : m.getParameters() )
							{
								System.out.print(p.getParameterizedType() + " " + p.getName() + ", ");
							}
							System.out.println(")");
							mCall = m;

							// See if it's an array
							bIsArray = m.getParameters()[2].getParameterizedType().getTypeName().contains("[]");
						}
					}
				}
			}

			// Get the Mail, handle odd signatures
			Variant vItem;
			if(bIsArray)
			{
				Object[] o = new Object[1];
				o[0] = new Variant( mailIndex );
				vItem = (Variant)mCall.invoke(null, selection, "Item", o);
			}
			else
			{
				vItem = (Variant)mCall.invoke(null, selection, "Item", new Variant( mailIndex ) );
			}
			Dispatch mailItem = vItem.toDispatch();

			// Get sender and subject
			Dispatch.get(mailItem, "SenderName");
			Variant subject = Dispatch.get(mailItem, "Subject") ;
			String strSubject = subject.toString();
			
			// Temp folder, one for each mail, so mails with the same subject keep their files
			String strTempFolder = Files.createTempDirectory(new File(TempFile.getTempDirectory()).toPath(), "msg").toString();
			
			// Save the mail-item to the temp folder
			String strFile = FileName.zapBadCharacters(strSubject);
			// The file name is the subject with bad characters removed, cut to 32 characters. A
			// 40-character subject gives 32 characters plus ".msg", 36 in all.
			if(strFile.length() > 32) strFile = strFile.substring(0,32);
			// FileWithSubject keeps the full, uncut subject alongside the file.
			File file = new FileWithSubject(new File(strTempFolder), strFile + ".msg", strSubject);			
			Dispatch.call(mailItem, "SaveAs", file.getAbsolutePath() );
			
			// Add file to output
			if(file.exists())
			{
				al.add(file);
			}
		}


		ol.release();

		return al;
	}
}
