/*
 * Holds one element in plain fields: a name, optional text, an insertion-ordered attribute map and
 * a child list. getChildren returns that list itself, so adding to it changes the tree. A null
 * value is stored but read back as "", and a null attribute value removes the key, so DocWriter
 * never meets a null value or attribute.
 */
package valdetor.xml.doc;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An element held in memory, built by hand (then written by DocWriter) or read by DocReader. Names
 * are kept exactly as written, prefixes included; attributes keep their order.
 */
public class XMLNode implements IXMLNode {
	String strName;
	String strValue;
	LinkedHashMap<String, String> hmAttributes = new LinkedHashMap<String, String>();
	ArrayList<IXMLNode> alChildren = new ArrayList<IXMLNode>();

	public XMLNode() {
	}

	/**
	 * The element's name as written.
	 */
	String getNodeName() {
		return strName;
	}

	public void setNodeName(String strName) {
		this.strName = strName;
	}

	public String getNodeValue() {
		return strValue == null ? "" : strValue;
	}

	public void setNodeValue(String strValue) {
		this.strValue = strValue;
	}

	/**
	 * Tries three readings in turn and keeps the first that succeeds: an instant ending in Z, then
	 * an ISO date-time with an offset such as +02:00, then a plain count of epoch milliseconds, so
	 * "0" gives the epoch.
	 */
	public Date getNodeDateValue() {
		String str = getNodeValue().trim();
		if (str.length() == 0)
			return null;
		try {
			return Date.from(Instant.parse(str));
		} catch (Exception ex) {
		}
		try {
			return Date.from(OffsetDateTime.parse(str).toInstant());
		} catch (Exception ex) {
		}
		try {
			return new Date(Long.parseLong(str));
		} catch (Exception ex) {
		}
		return null;
	}

	public byte[] getNodeBinaryValue() {
		// The MIME decoder skips characters outside the Base64 alphabet, which lets the line
		// breaks of wrapped data through; an empty value decodes to an empty array.
		return Base64.getMimeDecoder().decode(getNodeValue());
	}

	public String getAttributeValue(String strName) {
		return hmAttributes.get(strName);
	}

	public void setAttribute(String strName, String strValue) {
		if (strValue == null)
			hmAttributes.remove(strName);
		else
			hmAttributes.put(strName, strValue);
	}

	/**
	 * The attributes in the order they were set or read.
	 */
	Map<String, String> getAttributes() {
		return hmAttributes;
	}

	public ArrayList<IXMLNode> getChildren() {
		return alChildren;
	}

	public IXMLNode getNodeAtPath(String strPath) {
		IXMLNode n = this;
		if (strPath == null)
			return n;
		// Empty segments from leading, trailing or doubled dots are skipped, so "a..b" is the same
		// path as "a.b", and "" returns this node.
		for (String strName : strPath.split("\\.")) {
			if (strName.length() == 0)
				continue;
			IXMLNode nChild = null;
			for (IXMLNode nx : n.getChildren()) {
				if (strName.equals(((XMLNode)nx).strName)) {
					nChild = nx;
					break;
				}
			}
			if (nChild == null)
				return null;
			n = nChild;
		}
		return n;
	}

	public String getNodeValueAtPath(String strPath) {
		IXMLNode n = getNodeAtPath(strPath);
		return n == null ? null : n.getNodeValue();
	}

	public IXMLNode addNew() {
		XMLNode n = new XMLNode();
		alChildren.add(n);
		return n;
	}

	public IXMLNode addNew(String strName, String strValue) {
		XMLNode n = new XMLNode();
		n.setNodeName(strName);
		n.setNodeValue(strValue);
		alChildren.add(n);
		return n;
	}
}
