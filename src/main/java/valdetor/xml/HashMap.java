/*
 * Saves a string map as XML and loads it back through the XMLNode tree. The first getXML builds a
 * HashMap root with one Entry child per key and hands it to DocWriter; the second parses with
 * DocReader and copies entries into the caller's map. Loading adds to the map and overwrites equal
 * keys, but never removes keys that are missing from the text.
 */
package valdetor.xml;

import java.io.StringReader;
import java.util.Map;
import java.util.TreeSet;

import valdetor.util.NString;
import valdetor.xml.doc.DocReader;
import valdetor.xml.doc.DocWriter;
import valdetor.xml.doc.IXMLNode;
import valdetor.xml.doc.XMLNode;

/**
 * Turns a map of settings into XML text and back: one Entry element per key, sorted by key, with
 * the key as its Key attribute and the value as its text. A null value is kept as an Entry
 * marked Null="Y" and read back as null.
 */
public class HashMap {
	/**
	 * The map as XML text.
	 */
	public static String getXML(Map<String, String> h) {
		IXMLNode root = new XMLNode();
		root.setNodeName("HashMap");
		// The TreeSet orders keys by compareTo and throws on a null key, so the map must hold only
		// non-null keys.
		for (String strKey : new TreeSet<String>(h.keySet())) {
			String strValue = h.get(strKey);
			IXMLNode n = root.addNew("Entry", strValue);
			n.setAttribute("Key", strKey);
			if (strValue == null)
				n.setAttribute("Null", "Y");
		}
		return DocWriter.getInstance().getString(root);
	}

	/**
	 * Puts every entry of the XML text (as getXML writes it) into the map. Null or blank text
	 * leaves the map as it is.
	 */
	public static void getXML(Map<String, String> h, String strXML) throws Exception {
		if (NString.blank(strXML))
			return;
		IXMLNode root = DocReader.getInstance().parse(new StringReader(strXML));
		for (IXMLNode n : root.getChildren()) {
			String strKey = n.getAttributeValue("Key");
			if (strKey == null)
				continue;
			if ("Y".equals(n.getAttributeValue("Null")))
				h.put(strKey, null);
			else
				h.put(strKey, n.getNodeValue());
		}
	}
}
