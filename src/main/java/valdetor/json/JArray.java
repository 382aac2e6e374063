/*
 * Wraps an org.json JSONArray in a small API used together with JObject. Reads are lenient: a
 * missing or mistyped entry gives null instead of throwing.
 */
package valdetor.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array, handing on to org.json. Objects added are held by reference, so changes made to
 * them afterwards show in the array too.
 */
public class JArray {
	/**
	 * Shared with the JObject this array was taken from, if any, so changes here show in that
	 * object.
	 */
	JSONArray ja;

	public JArray() {
		ja = new JSONArray();
	}

	/**
	 * Parses the JSON text; org.json's JSONException if it is not an array.
	 */
	public JArray(String strJSON) {
		ja = new JSONArray(strJSON);
	}

	/**
	 * Wraps without copying; JObject.getArrayForKey relies on this to hand out the array it holds.
	 */
	JArray(JSONArray ja) {
		this.ja = ja;
	}

	/**
	 * Adds the object at the end, held by reference; null adds a JSON null.
	 */
	public void add(JObject jo) {
		// JSONObject.NULL keeps the slot, so later entries keep the indexes they were added at;
		// getObject then gives null for that slot.
		ja.put(jo == null ? JSONObject.NULL : jo.jo);
	}

	public int getSize() {
		return ja.length();
	}

	/**
	 * The entry as an object, or null when that entry is no object.
	 */
	public JObject getObject(int i) {
		JSONObject jo = ja.optJSONObject(i);
		return jo == null ? null : new JObject(jo);
	}

	/**
	 * The entry as text (a number or boolean in its JSON form), or null when missing or null.
	 */
	public String getString(int i) {
		// An index past the end gives null, as a JSON null does; for [1,true], index 0 gives "1"
		// and index 1 gives "true".
		return JObject.asString(ja.opt(i));
	}

	/**
	 * The array as compact JSON text.
	 */
	public String getJSON() {
		return ja.toString();
	}
}
