/*
 * Defines the element tree that DocReader builds, DocWriter writes and callers navigate. Values
 * are read as plain text, or through getNodeDateValue and getNodeBinaryValue as the dates and
 * Base64 data that XMLWriter produces. addNew builds a tree in document order, and the path
 * methods find the first matching descendant by exact names, prefixes included.
 */
package valdetor.xml.doc;

import java.util.ArrayList;
import java.util.Date;

/**
 * One element of an XML document: its name as written (prefix included, such as "s:Body"), its
 * attributes, its text and its child elements.
 */
public interface IXMLNode {
	/**
	 * XMLNode's path lookup compares names exactly, so "s:Body" and "Body" count as different
	 * names.
	 */
	void setNodeName(String strName);

	/**
	 * The element's own text; an empty element gives "".
	 */
	String getNodeValue();

	/**
	 * Sets the element's text; null leaves the element empty.
	 */
	void setNodeValue(String strValue);

	/**
	 * The text read as an ISO-8601 date, or null when empty or not a date.
	 */
	Date getNodeDateValue();

	/**
	 * The text decoded from Base64 (white space ignored); an empty element gives an empty array.
	 */
	byte[] getNodeBinaryValue();

	/**
	 * The attribute's value, or null when the element has no such attribute.
	 */
	String getAttributeValue(String strName);

	/**
	 * Sets an attribute; a null value removes it.
	 */
	void setAttribute(String strName, String strValue);

	/**
	 * The child elements in document order (empty when there are none).
	 */
	ArrayList<IXMLNode> getChildren();

	/**
	 * Follows dot-separated child names ("m:Items.t:Message.t:ItemId"), taking the first child of
	 * each name; null when one is missing.
	 */
	IXMLNode getNodeAtPath(String strPath);

	/**
	 * The value of the node at the path, or null when there is no such node.
	 */
	String getNodeValueAtPath(String strPath);

	/**
	 * Adds a new, unnamed child element at the end and returns it.
	 */
	IXMLNode addNew();

	/**
	 * Adds a new child element with this name and text at the end and returns it.
	 */
	IXMLNode addNew(String strName, String strValue);
}
