/*
 * Holds one server's settings as a map from key to value, along with the server's name.
 */
package valdetor.locator;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one server found by the Locator, by key.
 */
public class ServerProperties {
	String strName;
	HashMap<String, String> hm;

	public ServerProperties(String strName, Map<String, String> map) {
		this.strName = strName;
		// Copied, so later changes to the caller's map do not reach these settings.
		this.hm = new HashMap<String, String>(map);
	}

	/**
	 * The value of the key, or null when the server has no such setting.
	 */
	public String get(String strKey) {
		return hm.get(strKey);
	}

	/**
	 * The value of the URL key.
	 */
	public String getURL() {
		// The key match is exact and case-sensitive, so an entry named "url" is not found.
		return get("URL");
	}
}
