/*
 * Parses a colon-separated mail host setting (optional SSL flag, then optional TLS flag, host,
 * port) into fields, and getSMTPPort falls back to 587, 465 or 25 when no positive port was given.
 */
package valdetor.email;

public class HostString {
	boolean bSSL = false;
	boolean bTLS = false;
	String strHost = "";
	int nPort = -1;
	
	public HostString( String strConfig ) {
		if(strConfig == null) return;
		
		// For "ssl:tls:host:2525" the parts are ssl, tls, host and 2525; the flags match
		// case-insensitively and only in that order.
		String strParts[] = strConfig.split(":");
		int nLoc = 0;
		
		if(nLoc < strParts.length) {
			if(strParts[nLoc].toUpperCase().equals("SSL")) {
				bSSL = true;
				nLoc ++;
			}
			
			if(nLoc < strParts.length && strParts[nLoc].toUpperCase().equals("TLS")) {
				bTLS = true;
				nLoc ++;
			}
		}
		
		if(nLoc < strParts.length)
			strHost = strParts[nLoc++];
		
		if(nLoc < strParts.length)
			nPort = valdetor.math.Integer.parse(strParts[nLoc++]);
		
	}
	
	public boolean isSSL() { return bSSL; }

	public boolean isTLS() { return bTLS; }
	
	public String getHost() { return strHost; }
	
	public int getSMTPPort() {
		int nDefault; 
		
		if( bTLS )
			nDefault = 587;
		else if( bSSL )
			nDefault = 465;
		else
			nDefault = 25;
		
		return getPort(nDefault);
	}
	
	public int getPort( int nDefault ) {
		// A port of zero, or the unset -1, yields the default.
		if(nPort > 0) return nPort;

		return nDefault;
	}
}
