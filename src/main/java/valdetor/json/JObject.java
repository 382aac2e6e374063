/*
 * Wraps an org.json JSONObject, setting values by key and reading them back leniently. Readers
 * convert where they can and give null, 0 or false instead of throwing. getStringAtPath walks
 * nested objects, and asString does the text conversion for both JObject and JArray.
 */
package valdetor.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object, handing on to org.json. Objects and arrays set into it are held by reference, so
 * changes made to them afterwards show in this object too; likewise getArrayForKey gives the
 * array held here, not a copy.
 */
public class JObject {
	/**
	 * The same JSONObject may also sit inside another JObject or JArray it was added to.
	 */
	JSONObject jo;

	public JObject() {
		jo = new JSONObject();
	}

	/**
	 * Parses the JSON text; org.json's JSONException if it is not an object.
	 */
	public JObject(String strJSON) {
		jo = new JSONObject(strJSON);
	}

	/**
	 * Wraps without copying, so the entries JArray.getObject hands out write through to the array.
	 */
	JObject(JSONObject jo) {
		this.jo = jo;
	}

	/**
	 * The object as compact JSON text.
	 */
	public String getJSON() {
		return jo.toString();
	}

	public String toString() {
		return getJSON();
	}

	/**
	 * Sets a string; null removes the key.
	 */
	public void set(String strKey, String strValue) {
		jo.put(strKey, strValue);
	}

	public void set(String strKey, int nValue) {
		jo.put(strKey, nValue);
	}

	public void set(String strKey, boolean bValue) {
		jo.put(strKey, bValue);
	}

	/**
	 * Sets an object, held by reference; null removes the key.
	 */
	public void set(String strKey, JObject joValue) {
		jo.put(strKey, joValue == null ? null : joValue.jo);
	}

	/**
	 * Sets an array, held by reference; null removes the key.
	 */
	public void set(String strKey, JArray jaValue) {
		jo.put(strKey, jaValue == null ? null : jaValue.ja);
	}

	/**
	 * The value as text (a number or boolean in its JSON form), or null when absent or null.
	 */
	public String getStringForKey(String strKey) {
		return asString(jo.opt(strKey));
	}

	/**
	 * The value as a whole number, from a number or a numeric string; 0 when absent or not a
	 * number.
	 */
	public int getIntegerForKey(String strKey) {
		// A Number is truncated, so 3.9 gives 3. A string goes through BigDecimal, so " 12.7 "
		// gives 12 and "1e3" gives 1000; "abc" and booleans give 0.
		Object o = jo.opt(strKey);
		if (o instanceof Number)
			return ((Number)o).intValue();
		if (o instanceof String) {
			try {
				return new java.math.BigDecimal(((String)o).trim()).intValue();
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * True for true or the string "true" (any case); false otherwise, also when absent.
	 */
	public boolean getBooleanForKey(String strKey) {
		return jo.optBoolean(strKey, false);
	}

	/**
	 * The array held under the key, or null when absent or not an array.
	 */
	public JArray getArrayForKey(String strKey) {
		JSONArray ja = jo.optJSONArray(strKey);
		return ja == null ? null : new JArray(ja);
	}

	/**
	 * Follows dot-separated keys through nested objects ("a.b.c") and gives the last value as
	 * text, or null when any step is missing.
	 */
	public String getStringAtPath(String strPath) {
		JSONObject j = jo;
		// A path without dots skips the loop and reads that key directly; a null path throws
		// NullPointerException.
		String[] strs = strPath.split("\\.");
		for (int i = 0; i < strs.length - 1; i++) {
			// Each step but the last must be an object; a missing key or a non-object value
			// returns null.
			j = j.optJSONObject(strs[i]);
			if (j == null)
				return null;
		}
		// For "a.b.c" on {"a":{"b":{"c":5}}}, the loop steps through a and b, then this returns
		// "5".
		return asString(j.opt(strs[strs.length - 1]));
	}

	static String asString(Object o) {
		// JSONObject.NULL is a single shared object compared by identity, so a JSON null reads as
		// Java null and not as the text "null".
		if (o == null || o == JSONObject.NULL)
			return null;
		return o.toString();
	}
}
