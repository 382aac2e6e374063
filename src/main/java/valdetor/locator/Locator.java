/*
 * Looks up per-server settings in a properties file named by a system property, keeps the entries
 * that belong to the given server name, and returns them as ServerProperties. One shared instance
 * is reached through getInstance.
 */
package valdetor.locator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Finds the settings of a named server in the properties file whose path is in system property
 * valdetor.locator. Its entries read Server.Key=value, e.g. GMail.ServiceURL=https://....
 */
public class Locator {
	public static final String PROPERTY = "valdetor.locator";
	/**
	 * Created when the class loads; every caller shares this one instance.
	 */
	static Locator locator = new Locator();
	HashMap<String, String> hmParameters = new HashMap<String, String>();

	public static Locator getInstance() {
		return locator;
	}

	/**
	 * Keeps a parameter of the caller (such as its application name); the lookup does not use it.
	 */
	public synchronized void addParameter(String strName, String strValue) {
		// Synchronized on the instance; a repeated name replaces the earlier value.
		hmParameters.put(strName, strValue);
	}

	/**
	 * The settings of the server, read afresh from the file, or null when the property is not
	 * set or the file has no entry for that server. A file that can't be read throws.
	 */
	public ServerProperties locateServer(String strServer) throws IOException {
		String strPath = System.getProperty(PROPERTY);
		// A blank property path or a null server name gives null without opening any file.
		if (strPath == null || strPath.trim().length() == 0 || strServer == null)
			return null;
		Properties props = new Properties();
		// Properties.load reads the file as ISO-8859-1 with escapes; a missing file throws
		// FileNotFoundException.
		try (InputStream is = new FileInputStream(strPath)) {
			props.load(is);
		}
		// The dot in the prefix keeps server "Mail" from matching "MailBox.URL"; the length check
		// drops a bare "Mail." entry, and "Mail.A.B" yields the key "A.B".
		String strPrefix = strServer + ".";
		HashMap<String, String> hm = new HashMap<String, String>();
		for (String strName : props.stringPropertyNames()) {
			if (strName.startsWith(strPrefix) && strName.length() > strPrefix.length())
				hm.put(strName.substring(strPrefix.length()), props.getProperty(strName));
		}
		if (hm.isEmpty())
			return null;
		return new ServerProperties(strServer, hm);
	}
}
