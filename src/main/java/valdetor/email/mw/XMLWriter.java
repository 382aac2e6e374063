/*
 * Serializes an IMessage to XML, written to a temporary file, a string or any Writer. write emits
 * a ValdetorEMail root holding the sent and received dates and the sender, To, CC and BCC
 * addresses. writeItem then writes the message itself as an Item and recurses into its child
 * items, so nested Item and Items elements mirror the message tree. getInstance creates a shared
 * instance lazily unless one is set first.
 */
package valdetor.email.mw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;

import valdetor.email.EMailException;
import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.io.TempFile;
import valdetor.util.NString;

/**
 * This class is used to write an email message to an XML file.
 */
public class XMLWriter 
{
static XMLWriter x;

public static void setFactory(XMLWriter xP) { x = xP; }
public static XMLWriter getInstance() { 
if (x == null)
{
  x = new XMLWriter();
}
  return x; 
}  
  public File write( IMessage msg)throws Exception
  {
    // The Writer is handed to write(Writer, IMessage), which closes the XML writer when done;
    // it is closed here too when writing fails.
    File file = TempFile.createTempFile( "Message", ".xml");
    try (Writer pw = new FileWriter( file)) {
      write( pw, msg);
    }
    return file;
  }
  public String getXML( IMessage msg)throws Exception
  {
   // write closes the XML writer at its end, so all output has reached the StringWriter by the
   // time it is read.
   StringWriter sw = new StringWriter();
   write( sw, msg);
   return sw.toString();
  }
  /**
   * Everything is wrapped in ValdetorEMail. The element names must stay in step with the paths
   * XMLReader looks up.
   */
  public void write(Writer pw, IMessage msg)throws Exception
  {
    valdetor.xml.io.XMLWriter xw = new valdetor.xml.io.XMLWriter( pw);
    xw.startTag( "ValdetorEMail");
    
    xw.startTag( "DateSent");
    xw.writeTagData( msg.getDateSent());
    xw.endTag();
    
    xw.startTag( "DateReceived");
    xw.writeTagData( msg.getDateReceived());
    xw.endTag();
    
    xw.startTag( "From");
    // A null sender still leaves an empty From element, since the address writer skips null.
    write( xw, msg.getFromAddress());
    xw.endTag();
  
    xw.startTag( "To");
    for( IAddress addr : msg.getToList()) 
    {
      write( xw, addr);
    }
    xw.endTag();
  
    xw.startTag( "CC");
    for( IAddress addr : msg.getCCList()) 
    {
      write( xw, addr);
    }
    xw.endTag();
  
    xw.startTag( "BCC");
    for( IAddress addr : msg.getBCCList()) 
    {
      write( xw, addr);
    }
    xw.endTag();
  
    writeItem( xw, msg);
  
    xw.endTag();
    xw.close();
  }
  void write( valdetor.xml.io.XMLWriter xw, IAddress addr)throws Exception
  {
    if( addr != null)
    {
      xw.startTag( "Address");
    
      // Each address field is written only when not blank, so XMLReader gets null for the omitted
      // ones.
      if( !NString.blank( addr.getFullName()))
      {
        xw.startTag( "Displayable");
        xw.writeTagData( addr.getFullName());
        xw.endTag();
      }
      if( !NString.blank( addr.getFirstName()))
      {
        xw.startTag( "FirstName");
        xw.writeTagData( addr.getFirstName());
        xw.endTag();
      }
      if( !NString.blank( addr.getLastName()))
      {
        xw.startTag( "LastName");
        xw.writeTagData( addr.getLastName());
        xw.endTag();
      }
      if( !NString.blank( addr.getEMail()))
      {
        xw.startTag( "EMailAddress");
        xw.writeTagData( addr.getEMail());
        xw.endTag();
      }
    
      xw.endTag();
    }
  }
  
  void writeItem( valdetor.xml.io.XMLWriter xw, IMessageItem i)throws Exception
  {
    xw.startTag( "Item");
    xw.startTag( "Subject");
    xw.writeTagData( i.getSubject());
    xw.endTag();
    
    if( !NString.blank( i.getContentId()))
    {
      xw.startTag( "ContentId");
      xw.writeTagData( i.getContentId());
      xw.endTag();
    }
    xw.startTag( "ContentType");
    xw.writeTagData( i.getContentType());
    xw.endTag();
    
    Object o = i.getContent( false);
    if( o instanceof File)
    {
      File file = (File)o;
      // The item's own file name is preferred; otherwise the name of the file on disk is written.
      String strFileName = i.getFileName();
      if( strFileName == null)
      {
        strFileName = file.getName();
      } 
      xw.startTag( "FileName");
      xw.writeTagData( strFileName);
      xw.endTag();
      xw.startTag( "File");
      try( FileInputStream fis = new FileInputStream( file))
      {
        // The file is streamed in 1024-byte chunks, each handed to the XML writer as binary tag
        // data, which XMLReader reads back with getNodeBinaryValue.
        byte[] b = new byte[1024];
        int nRead = fis.read( b);
        // read returns -1 at end of file, ending the loop; an empty file writes an empty File
        // element.
        while( nRead > 0)
        {
          xw.writeTagData( b, 0, nRead);
          nRead = fis.read( b);
        }
      }
      xw.endTag();
    }
    else
    if( o instanceof String)
    {
        String strItem = (String) o;
        xw.startTag( "String");
        xw.writeTagData( strItem);
        xw.endTag();
    }
    else
    if( o != null)
    {
      // Only File and String content can be serialized. Any other type fails the whole write,
      // while null content omits both elements.
      throw new EMailException( "Unable to serialize type " + o.getClass().getName());
    }
    if( i.getItems() != null)
    {
      // A non-null list, even an empty one, produces an Items element, from which XMLReader adds
      // no children.
      xw.startTag( "Items");
      for( IMessageItem ix : i.getItems())
      {
        writeItem( xw, ix);
      }
      xw.endTag();    
    }
    xw.endTag();
  }
}
