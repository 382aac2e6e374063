/*
 * Turns a JavaMail MimeMessage into an SMessage tree; the message can be given directly, read from
 * a stream, or loaded whole from a file. getMessage walks the JavaMail content recursively. A
 * message becomes an SMessage carrying its headers, a multipart is split into its body parts, and
 * each body part becomes the message text, an attached JavaMailItem, or is descended into. Nested
 * messages are added as items of the message that contains them, and only the outermost call,
 * which has no parent, returns a result.
 */
package valdetor.email.mw.JavaMail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import valdetor.email.IAddress;
import valdetor.email.IMessage;
import valdetor.email.mw.sm.SAddress;
import valdetor.email.mw.sm.SMessage;
import valdetor.util.Internet;

/**
 * Converts a JavaMail EMail Object into a generic MailObject.
 */
public class ConvertToSM
{
MimeMessage msg;


public ConvertToSM( MimeMessage msg)
{
  this.msg = msg;
}
public ConvertToSM( InputStream is )throws Exception
{
  Properties props = new Properties();
  // getDefaultInstance hands back the JVM-wide default session, so the empty properties only take
  // effect if no default session exists yet.
  Session session = Session.getDefaultInstance( props, null);
  msg = new MimeMessage(session, is);
}
public ConvertToSM( File file )throws Exception
{
  // The whole file is read into memory before parsing.
  this( new ByteArrayInputStream( Files.readAllBytes( file.toPath())));
}
public IMessage getMessage()throws Exception
{
   // Starts with no parent, so the MimeMessage branch hands its SMessage back as the result.
   return getMessage( 0, null, msg);
}
String getDepth( int nDepth)
{
  String str = "";
  for( int n = 0; n < nDepth; n++)
  {
    str += "  ";
  }
  return str;
}
private IMessage getMessage( int nDepth, SMessage msgIn, Object o)throws Exception
{
  IMessage msgReturn = null;
  if( o != null)
  {
    if( o instanceof Multipart)
    {
      Multipart mpT = (Multipart) o;
      // Every part is handled with the same parent, so text and attachments from all branches land
      // on one SMessage.
      for( int n = 0; n < mpT.getCount(); n++)
      {
        BodyPart bpT = mpT.getBodyPart( n);
        getMessage( nDepth + 1, msgIn, bpT);
      }
    }
    else
    if( o instanceof BodyPart)
    {
      BodyPart bpT = (BodyPart) o;
      String strContentType = bpT.getContentType();
      
      // A text/plain part that is not an attachment replaces any earlier content.
      if( strContentType != null && strContentType.startsWith( "text/plain") &&
          bpT.getContent() instanceof String && !"attachment".equals( bpT.getDisposition( )))
      {
         msgIn.setContent( "text/plain", bpT.getContent());
      }
      else
      if( strContentType != null && strContentType.startsWith( "text/html") && 
          bpT.getContent() instanceof String && msgIn.getContent( false) == null)
      {
        if( msgIn.getContent( false) == null)
        {
          // HTML body is stored as plain text when no plain part was seen
          String strT = (String) bpT.getContent();
          // Tags are stripped so the HTML can be stored as text/plain. In a multipart/alternative
          // with the plain part first, the HTML part is skipped. With HTML first, its stripped
          // text is later replaced by the plain part.
          strT = Internet.killTags( strT);        
          
          msgIn.setContent( "text/plain", strT);
        }
      }
      else
      if( strContentType != null && "attachment".equals( bpT.getDisposition( )))
      {
         JavaMailItem item = new JavaMailItem( bpT);
         msgIn.addItem( item);
      }
      else
      {
        // Anything else, such as a nested multipart or an attached message, is unpacked one level
        // deeper.
        getMessage( nDepth + 1, msgIn, bpT.getContent());
      }
    }
    else
    if( o instanceof String)
    {
      String str = (String)o;
      msgIn.setContent( "text/plain", str);
    }
    else
    if( o instanceof MimeMessage)
    {
      MimeMessage msgT = (MimeMessage)o;
      SMessage sm = new SMessage();

      sm.setSubject(msgT.getSubject());
      sm.setDateReceived(msgT.getReceivedDate());

      // Only the first From address is kept; a message without one, such as a draft, has none.
      if( msgT.getFrom() != null && msgT.getFrom().length > 0)
      {
        sm.setFrom( new SAddress( msgT.getFrom()[0].toString()));
      }
      sm.setTo( getAddressArray( msgT.getRecipients( Message.RecipientType.TO)));
      sm.setCC( getAddressArray( msgT.getRecipients( Message.RecipientType.CC)));
      sm.setBCC( getAddressArray( msgT.getRecipients( Message.RecipientType.BCC)));
      
      if( msgIn == null)
      {
        msgReturn = sm;
      }
      else
      {
        msgIn.addItem( sm);
      }
      // The body is walked with the new SMessage as parent, so its text and attachments attach to
      // it rather than to the outer message.
      getMessage( nDepth + 1, sm, msgT.getContent());
      sm.setDateSent( msgT.getSentDate());
    }
    else
    {
      // Unrecognized content types are only reported on standard output and otherwise dropped.
      System.out.println( "BAD TYPE: " + o.getClass().getName());
    }
  }
  return msgReturn;
}
ArrayList<IAddress> getAddressArray( Address[] addrs)
{
 ArrayList<IAddress> al = null;
 if( addrs != null)
 {
   al = new ArrayList<>();
   for( Address a : addrs) 
  {
   al.add( new SAddress( a.toString()));
  }  
 }

// Null stays null, so an absent TO, CC or BCC header leaves a null list rather than an empty one.
return al;
}
}
