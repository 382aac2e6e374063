/*
 * Converts an IMessage into a JavaMail MimeMessage and can write it out as an .eml file.
 * getInstance creates one shared instance lazily unless one was set beforehand, so a subclass can
 * be put in place. conv copies the subject, sender, recipients, priority and a read-receipt
 * header. buildBody then turns the message's own content and its direct items into parts of one
 * multipart body, with getBodyPart choosing between a file attachment and inline content.
 */
package valdetor.email.mw.JavaMail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.IMessageItem;
import valdetor.util.NString;

/**
 * This class converts a IMessage to an EML file.
 */
public class EMLWriter
{
static EMLWriter emlw;

public static void setFacotry( EMLWriter e){ emlw = e;}
public static EMLWriter getInstance() { 
if (emlw == null)
{
  emlw = new EMLWriter();
}
  return emlw; 
}
public void save( File file, IMessage msg)throws Exception
{
  Properties props = new Properties();
  // The session only serves to build the message; save writes it to the file and sends nothing.
  Session session = Session.getDefaultInstance(props);
  Message jmsg = conv( session, msg);
  try( FileOutputStream fos = 
    new java.io.FileOutputStream( file);)
  {
    jmsg.writeTo( fos);
  }
}
public Message conv( Session session, IMessage msg )throws Exception
{
  Message msgNew = new MimeMessage( session);
  msgNew.setSubject( msg.getSubject());
  
  if( msg.getFromAddress() != null)
  {    
    Address[] addrFrom = new Address[ 1];
    addrFrom[ 0] = conv( msg.getFromAddress());
    msgNew.addFrom( addrFrom);
  }
  
  for( IAddress a : msg.getToList())
  {
    conv( msgNew, Message.RecipientType.TO, a);
  }
  if( msg.getCCList() != null)
  {
    for( IAddress a : msg.getCCList())
    {
      conv( msgNew, Message.RecipientType.CC, a);    
    }
  }
  if( msg.getBCCList() != null)
  {
    for( IAddress a : msg.getBCCList())
    {
      conv( msgNew, Message.RecipientType.BCC, a);    
    }
  }
  
  if( msg.getPriority() == IMessage.PRIORITY_HIGH)
  {
    // Priority maps to X-Priority 1 for high and 5 for low; any other priority sets no header.
    msgNew.setHeader( "X-Priority", "1");
  }
  if( msg.getPriority() == IMessage.PRIORITY_LOW)
  {
    msgNew.setHeader( "X-Priority", "5");
  }
  IAddress addrReadReceipt = msg.getReadReceipt();
  if( addrReadReceipt != null && addrReadReceipt.getEMail() != null)
  {
    for( String strA : NString.tokenize( addrReadReceipt.getEMail(), ";:,"))
    {
      msgNew.setHeader("Disposition-Notification-To", strA);
    }
  }
  
  MimeMultipart multi = buildBody( msg);
  msgNew.setContent( multi);
  // saveChanges fills in derived headers such as Message-ID and the multipart Content-Type from
  // the content set above.
  msgNew.saveChanges();
  
  return msgNew;
}
InternetAddress conv( IAddress addr)throws Exception
{
  InternetAddress ia = new InternetAddress();
  if( NString.blank( addr.getEMail()))
  {
  }
  ia.setAddress( addr.getEMail());
  if( !NString.blank( addr.getFullName()))
  {
    ia.setPersonal( addr.getFullName());
  }
  return ia;
}
void conv( Message msgNew, Message.RecipientType nType, IAddress addr)throws Exception
{
  InternetAddress ia = new InternetAddress();
  if( !NString.blank( addr.getEMail()))
  {
    for( String strA : NString.tokenize( addr.getEMail(), ";:,"))
    {
      if( strA.endsWith( "."))
      {
        strA = strA.substring( 0, strA.length()-1);
      }
      ia.setAddress( strA);

      if( !NString.blank( addr.getFullName()))
      {
        ia.setPersonal( addr.getFullName());
      }
      msgNew.addRecipient( nType, ia);    
    }
  }
}
MimeMultipart buildBody( IMessageItem mi)throws Exception
{
  MimeMultipart multi = new MimeMultipart();
  MimeBodyPart mbp = getBodyPart( mi);
  if( mbp != null)
  {
    // The message's own content comes first, then one part per direct item, in list order.
    multi.addBodyPart( mbp);
  }
  for( IMessageItem m : mi.getItems())
  {    
    mbp = getBodyPart( m);
    if( mbp != null)
    {
      multi.addBodyPart( mbp);
    }
    if( m.getItems() != null && m.getItems().size() > 0)
    {
    }
  }
  return multi;
}

/**
 * File content becomes a part named by the subject. Other non-null content is set with the item's
 * content type, text as UTF-8, and null content gives no part.
 */
MimeBodyPart getBodyPart( IMessageItem mi)throws Exception
{   
  MimeBodyPart mbp = null;
  Object o = mi.getContent( true);
  if( o instanceof File)
  {
    mbp = new MimeBodyPart();
    if( !NString.blank( mi.getContentId()))
    {
      mbp.setContentID( mi.getContentId());
    }
    mbp.setFileName( mi.getSubject());
    FileDataSource fds = new FileDataSource( (File)o);
    mbp.setDataHandler( new DataHandler( fds));
  }
  else
  if( o != null)
  {
    mbp = new MimeBodyPart();
    // The item's content type must parse as a MIME type, or the ContentType constructor throws.
    ContentType ct = new ContentType( mi.getContentType());
    if( o instanceof String)
      ct.setParameter( "charset", "UTF-8");
    mbp.setContent( o, ct.toString());
  }
  return mbp;
}
}
