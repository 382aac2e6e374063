package valdetor.email;

import java.io.File;
import java.util.ArrayList;

import javax.mail.internet.InternetAddress;

import valdetor.util.NString;

public class Util {
	/**
	 * Joins display names with "; ", so two addresses give "A; B". A null or empty list returns
	 * null, not an empty string.
	 */
	public static String getAddressList(ArrayList<IAddress> addrs) {
		String str = null;
		
		if (addrs != null) {
			for (IAddress addr : addrs) {
				if (str == null)
					str = "";
				else
					str += "; ";

				// A blank full name falls back to the company name.
				if (NString.blank(addr.getFullName()))
					str += addr.getCompanyName();
				else
					str += addr.getFullName();
			}
		}
		return str;
	}
	
	/**
	 * @param str Content type
	 * @return Is the string a PDF content type
	 */
	public static boolean isPDFContentType(String str) { return str != null && str.toUpperCase().equals( "PDF" );}

	/**
	 * @param str Content type
	 * @return Is the string a excel content type
	 */
	public static boolean isExcelContentType(String str) { return str != null && (str.toUpperCase().equals( "XLS" ) || str.toUpperCase().equals( "XLSX" ));}
	
	/**
	 * @param str Content type
	 * @return Is the string a text content type
	 */
	public static boolean isTextContentType(String str) { return str != null && str.toUpperCase().startsWith( "TEXT/" );}

	/**
	 * @param str Content type
	 * @return Is the string a HTML content type
	 */
	public static boolean isHTMLContentType(String str) { return str != null && str.toUpperCase().indexOf("HTML") >= 0;}

	/**
	 * @param str Content type
	 * @return Is the string a Text/HTML content type
	 */
	public static boolean isTextHTMLContentType(String str) { return isTextContentType(str) || isHTMLContentType(str);}

	/**
	 * The file must be non-null. Only its name is used, and the file need not exist.
	 */
	public static String guessContentType(File file) {
		String strFName = file.getName().toUpperCase();

		return guessContentType(strFName);
	}
	
	/**
	 * Guess the content type from the file name extension.
	 * 
	 * @param strFName
	 * @return Content type, "application" if the extension is not known
	 */
	public static String guessContentType(String strFName) {
		strFName = strFName.toUpperCase();
		
		String strContentType;
		
		// PDF, Excel and TIFF get short names rather than MIME types, matching the isPDF and
		// isExcel checks. Text and images get MIME types.
		if ( strFName.endsWith(".PDF") ) strContentType = "pdf";
		else if ( strFName.endsWith(".XLS") ) strContentType = "xls";
		else if ( strFName.endsWith(".XLSX") ) strContentType = "xlsx";
		else if ( strFName.endsWith(".TIFF") || strFName.endsWith(".TIF")) strContentType = "tiff";
		else if ( strFName.endsWith(".TXT") ) strContentType = "text/plain";
		else if ( strFName.endsWith(".HTML") || strFName.endsWith(".HTM")) strContentType = "text/html";
		else if ( strFName.endsWith(".PNG")) strContentType = "image/png";
		else if ( strFName.endsWith(".GIF")) strContentType = "image/gif";
		else if ( strFName.endsWith(".JPG")) strContentType = "image/jpg";
		else if ( strFName.endsWith(".JPEG")) strContentType = "image/jpeg";
		else strContentType = "application";
		
		return strContentType;
	}

	/**
	 * Accepts a list split on ';', ':' or ','. Every part must parse as an InternetAddress, and at
	 * least one part is required. A blank string is invalid.
	 */
	public static boolean isValidEmailAddress( String str ) {
		boolean bValid = false;
		
		try {
			if(!NString.blank(str)) {
				boolean bHaveOne = false;
				
				for( String s : NString.tokenize(str, ";:,") ) {
					new InternetAddress( s );
					bHaveOne = true;
				}
				
				bValid = bHaveOne;
			}
		} catch( Exception e ) {
			bValid = false;
		}
		
		return bValid;
	}
}
