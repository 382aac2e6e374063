/*
 * Rebuilds an SMessage from the XML that XMLWriter produces. read parses a file with the shared
 * DocReader, and parse looks up the dates, sender and recipient lists by element path. readItem
 * then fills the message's content from the Item element and recurses into nested Items, creating
 * one child item per entry. Missing elements mostly yield null values or empty lists rather than
 * failures. File content is written to a new temporary file named from the XML, the content type
 * or the subject.
 */
package valdetor.email.mw;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.email.Util;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.io.FileName;
import valdetor.io.RWFile;
import valdetor.io.TempFile;
import valdetor.util.NString;
import valdetor.xml.doc.DocReader;
import valdetor.xml.doc.IXMLNode;

/**
 * This class is used to read an XML file and convert it to a Message
 */
public class XMLReader {
static XMLReader x;

/**
 * Setting an instance beforehand makes getInstance return it instead of creating a plain
 * XMLReader.
 */
public static void setFactory(XMLReader xP) { x = xP; }
public static XMLReader getInstance() { 
if (x == null)
{
  x = new XMLReader();
}
  return x; 
}



  public IMessage read( File f)throws Exception 
  {
    IXMLNode n;
    try (FileReader fr = new FileReader( f);) {
        n = DocReader.getInstance().parse( fr);
    }
    return parse( n); 
    
  }
  public IMessage parse( IXMLNode n)throws Exception
  {
    SMessage msg=null;
    if( n != null)
    {
      msg = new SMessage();
      msg.setDateReceived( getDate( n.getNodeAtPath( "DateReceived")));
      msg.setFrom( getAddress( n.getNodeAtPath( "From.Address")));
      // getAddresses never returns null, so these loops run zero times when a list element is
      // absent.
      for( IAddress a : getAddresses( n.getNodeAtPath( "To"))) 
	{
        msg.addTo( a);
	}
      for( IAddress a : getAddresses( n.getNodeAtPath( "CC"))) 
	{
        msg.addCC( a);
	}
      for( IAddress a : getAddresses( n.getNodeAtPath( "BCC"))) 
	{
        msg.addBCC( a);
	}
      IXMLNode nItem = n.getNodeAtPath( "Item");
      if( nItem != null)
      {
      readItem( msg, nItem);  
      }
      msg.setDateSent( getDate( n.getNodeAtPath( "DateSent")));
    }
    return msg;

  }
  Date getDate( IXMLNode n)
  {
    if( n == null)
    {
        return null;
    }
  return n.getNodeDateValue();	  
  }
  private static String baseName( String strName)
  {
    // Keeps only the part after the last '/' or '\\', so "a/b\\c.pdf" gives "c.pdf". "." and ".."
    // give an empty name, which the caller then treats as blank.
    String str = strName.substring( Math.max( strName.lastIndexOf( '/'), strName.lastIndexOf( '\\')) + 1);
    if( str.equals( ".") || str.equals( ".."))
    {
        return "";
    }
    return str;
  }
  String getString( IXMLNode n)
  {
    if( n == null)
    {
        return null;
    }
  return n.getNodeValue();	  
  }
  IAddress getAddress( IXMLNode n)
  {
  if( n == null)
  {
        return null;
  }
  SAddress addr = new SAddress();
  addr.setBothNames( getString( n.getNodeAtPath( "Displayable")));
  addr.setFirstName( getString( n.getNodeAtPath( "FirstName")));
  addr.setLastName( getString( n.getNodeAtPath( "LastName")));
  addr.setEMailAddress( getString( n.getNodeAtPath( "EMailAddress")));
  return addr;
  }
  ArrayList<IAddress> getAddresses( IXMLNode n)
  {
    ArrayList<IAddress> al = new ArrayList<>();
    if( n != null && n.getChildren() != null)
     {
       for( IXMLNode nA : n.getChildren()) 
       {
         IAddress addr = getAddress( nA);
         if( addr != null)
         {
           al.add( addr);
         }
       }
     }
    return al;
  }
  void readItem( IMessageItem mi, IXMLNode n)throws Exception
  {
      String strContentType = getString( n.getNodeAtPath( "ContentType"));
      String strSubject     = getString( n.getNodeAtPath( "Subject"));
      mi.setSubject( strSubject);
      mi.setContentId( n.getNodeValueAtPath( "ContentId"));
      IXMLNode nS = n.getNodeAtPath( "String");
      if( nS == null)
      {
        IXMLNode nF = n.getNodeAtPath( "File");
        if( nF != null)
        {
             // FileName is looked up on the item node itself, beside File, matching where
             // XMLWriter writes it.
             String strFileName = n.getNodeValueAtPath( "FileName");
             if( strFileName == null)
             {
                 
                // Without a FileName, a name= parameter in the content type is used:
                // "application/pdf; name=\"dir/report\"" yields dir/report once quotes and
                // surrounding spaces are removed.
                String[] strs0 = NString.tokenize( strContentType, ";");
                for( String strSemi : strs0)
                {
                    String[] strs = NString.tokenize( strSemi, "=");
                    // Only segments that split into exactly two pieces count, so a value that
                    // itself contains '=' is ignored.
                    if( strs != null && strs.length == 2)
                    {
                        if( strs[0].trim().compareToIgnoreCase( "name") == 0)
                        {
                            strFileName = NString.removeChars( strs[1], "\"").trim(); 
                        }
                    }
                }                 
             }
             if( strFileName != null)
             {
                 // Directory parts are stripped, and a name left blank falls back to the subject
                 // with bad characters removed.
                 strFileName = baseName( strFileName);
                 if( NString.blank( strFileName))
                 {
                     strFileName = null;
                 }
             }
             if( strFileName == null)
             {
                 strFileName = FileName.zapBadCharacters( strSubject);
             }
              // An extension matching the content type is appended when missing, checked
              // case-insensitively. The example above, if Util classes its type as PDF, becomes
              // report.pdf.
              String strUC = strFileName.toUpperCase();
              if( Util.isExcelContentType( strContentType) && !strUC.endsWith( ".XLS"))
              {
                strFileName += ".xls";
              }
              else
              if( Util.isPDFContentType( strContentType) && !strUC.endsWith( ".PDF"))
              {
                strFileName += ".pdf";
              }
              else
              if( Util.isHTMLContentType( strContentType) && ( !strUC.endsWith( ".HTM") && !strUC.endsWith( ".HTML")))
              {
                strFileName += ".htm";
              }
              else
              if( Util.isTextContentType( strContentType) && !strUC.endsWith( ".TXT"))
              {
                strFileName += ".txt";
              }
              // The File element's binary value is written to a temporary file named as above, and
              // that file becomes the item's content.
              File file = TempFile.createTempFile( strFileName);
              RWFile.writeBytes( file, nF.getNodeBinaryValue());
              mi.setContent( strContentType, file);
            }
	    else
            {
	        // An item with neither String nor File keeps its content type with null content.
	        mi.setContent( strContentType, null);
		}
          }
	  else
	  {
	    mi.setContent( strContentType, nS.getNodeValue());	  
	  }
          IXMLNode nItems = n.getNodeAtPath( "Items");
	  	
          if( nItems != null && nItems.getChildren() != null)
          {
	    for( IXMLNode xI : nItems.getChildren())
	    {
	       // Each child of Items becomes a new item created by its parent and is read recursively
	       // with the same rules.
	       IMessageItem mI = mi.addItem();      
	       readItem( mI, xI);
	    }
          }
     
  }

  
}
