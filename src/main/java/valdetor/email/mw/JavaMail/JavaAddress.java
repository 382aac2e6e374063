/*
 * Adapts either a JavaMail Address or a plain string to IAddress, with no first, last or company
 * name. The full name is the wrapped Address's string form, or else the string. The email is the
 * bare address of an InternetAddress, or else the string, which is null for a non-Internet
 * Address.
 */
package valdetor.email.mw.JavaMail;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import valdetor.email.IAddress;

/**
 * The JavaMail implementation of an email address.
 */
public class JavaAddress implements IAddress
{
Address addr;
String strEMailAddress;

@Override
public String toString( )
{
  return getFullName();
}
public JavaAddress( Address addr)
{
  this.addr = addr;
}
public JavaAddress( String str)
{
  strEMailAddress = str;
}
@Override
public String getFirstName(){ return "";}
@Override
public String getLastName(){ return "";}
@Override
public String getFullName(){ 
  if( addr == null)
  {
    return strEMailAddress;
  }
  return addr.toString();
}
@Override
public String getEMail()
{ 
 if( addr instanceof InternetAddress)
 {
   InternetAddress ia = (InternetAddress)addr;
   return ia.getAddress();
 }
 return strEMailAddress;
}
@Override
public String getCompanyName()
{
  return null;
}
@Override
public boolean isValidEmailAddress()
{
  return valdetor.email.Util.isValidEmailAddress( getEMail());
}
}
