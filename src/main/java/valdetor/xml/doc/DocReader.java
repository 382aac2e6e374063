/*
 * Parses XML text into an XMLNode tree. Both public parse methods wrap their input in an
 * InputSource and call the package-level parse, which configures a new DocumentBuilderFactory on
 * every call and hands the document element to convert. convert walks the DOM recursively, copying
 * the tag name and every attribute, turning each child element into a child XMLNode, and joining
 * all text and CDATA children into the element's single value.
 */
package valdetor.xml.doc;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into XMLNode elements with the JDK's DOM parser. The parser is not
 * namespace aware, so names keep their prefixes as written ("s:Body") and xmlns declarations stay
 * plain attributes. Document type declarations are refused.
 */
public class DocReader {
	static DocReader reader = new DocReader();

	public static DocReader getInstance() {
		return reader;
	}

	/**
	 * Reads the document from the Reader and returns its root element, text kept as written.
	 */
	public IXMLNode parse(Reader r) throws Exception {
		return parse(new InputSource(r), false);
	}

	/**
	 * Reads the document held in the string and returns its root element. With bTrim, the white
	 * space around each element's text is removed (for server replies that indent their XML).
	 */
	public IXMLNode parse(String strXML, boolean bTrim) throws Exception {
		return parse(new InputSource(new StringReader(strXML)), bTrim);
	}

	IXMLNode parse(InputSource is, boolean bTrim) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		dbf.setValidating(false);
		// Coalescing turns CDATA into ordinary text and comments are dropped, so neither reaches
		// convert as a node of its own.
		dbf.setCoalescing(true);
		dbf.setIgnoringComments(true);
		dbf.setExpandEntityReferences(false);
		dbf.setXIncludeAware(false);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Errors are thrown, not also printed by the parser's default handler.
		db.setErrorHandler(new DefaultHandler());
		Element e = db.parse(is).getDocumentElement();
		return convert(e, bTrim);
	}

	XMLNode convert(Element e, boolean bTrim) {
		XMLNode n = new XMLNode();
		n.setNodeName(e.getTagName());
		NamedNodeMap nnm = e.getAttributes();
		for (int i = 0; i < nnm.getLength(); i++) {
			Node a = nnm.item(i);
			n.setAttribute(a.getNodeName(), a.getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		// Text on both sides of a child element is joined, so "<a>x<b/>y</a>" gives a the value
		// "xy" and b an empty value; processing instructions are skipped.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE)
				n.getChildren().add(convert((Element)c, bTrim));
			else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(c.getNodeValue());
		}
		String str = sb.toString();
		// Trimming applies at every depth. Without bTrim, the newlines and tabs that DocWriter
		// puts between child elements read back as the parent's value; with it, that value is
		// empty.
		n.setNodeValue(bTrim ? str.trim() : str);
		return n;
	}
}
