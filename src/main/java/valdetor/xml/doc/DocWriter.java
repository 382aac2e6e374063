/*
 * Serialises an XMLNode tree by recursive descent. getString and write(Writer, IXMLNode) both
 * start the package-level write at depth 0, which writes the start tag with its attributes in
 * insertion order, then the escaped text, then each child at one level deeper, then the end tag.
 * Both entry points cast to XMLNode, so any other IXMLNode implementation fails with
 * ClassCastException. escape is public and XMLWriter uses it too.
 */
package valdetor.xml.doc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes XMLNode elements as XML text, without an XML declaration (callers that need one put it
 * in front). Text and attribute values are escaped; a null attribute is left out. An element with
 * child elements and no text of its own puts each child on its own line, indented by tabs, so
 * element text is never changed by the layout.
 */
public class DocWriter {
	static DocWriter writer = new DocWriter();

	public static DocWriter getInstance() {
		return writer;
	}

	/**
	 * The element and everything below it as XML text.
	 */
	public String getString(IXMLNode n) {
		StringWriter sw = new StringWriter();
		try {
			write(sw, (XMLNode)n, 0);
		} catch (IOException ex) {
			// A StringWriter does not fail.
			throw new IllegalStateException(ex);
		}
		return sw.toString();
	}

	/**
	 * Writes the element and everything below it to the Writer, followed by a line break. The
	 * Writer is flushed, not closed.
	 */
	public void write(Writer w, IXMLNode n) throws IOException {
		write(w, (XMLNode)n, 0);
		w.write("\n");
		w.flush();
	}

	void write(Writer w, XMLNode n, int nDepth) throws IOException {
		String strName = n.getNodeName();
		// This stops elements made with addNew() whose name was never set.
		if (strName == null || strName.length() == 0)
			throw new IllegalStateException("XML element without a name");
		w.write("<");
		w.write(strName);
		for (Map.Entry<String, String> me : n.getAttributes().entrySet()) {
			w.write(" ");
			w.write(me.getKey());
			w.write("=\"");
			w.write(escape(me.getValue(), true));
			w.write("\"");
		}
		String strValue = n.getNodeValue();
		// An element with neither text nor children is written self-closed, such as <Entry
		// Key="a"/>, and reads back as "". That is why xml.HashMap needs its Null marker to tell
		// null apart from empty.
		if (strValue.length() == 0 && n.getChildren().isEmpty()) {
			w.write("/>");
			return;
		}
		w.write(">");
		w.write(escape(strValue, false));
		// Layout white space goes in only when the element has no text, because mixing it into
		// text would change the value read back; with text, children follow directly, as in
		// <p>Hi<b/></p>.
		boolean bLayout = strValue.length() == 0;
		for (IXMLNode nc : n.getChildren()) {
			if (bLayout)
				newLine(w, nDepth + 1);
			write(w, (XMLNode)nc, nDepth + 1);
		}
		if (bLayout)
			newLine(w, nDepth);
		w.write("</");
		w.write(strName);
		w.write(">");
	}

	void newLine(Writer w, int nDepth) throws IOException {
		w.write("\n");
		for (int i = 0; i < nDepth; i++)
			w.write("\t");
	}

	/**
	 * Escapes markup characters, and in attributes also quotes and the white space that a parser
	 * would otherwise fold into spaces. Characters XML 1.0 cannot hold are dropped.
	 */
	public static String escape(String str, boolean bAttribute) {
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append(bAttribute ? "&quot;" : "\"");
				break;
			// A carriage return is always written as a reference, even in text, because a parser
			// turns a raw one into a line feed.
			case '\r':
				sb.append("&#13;");
				break;
			case '\n':
				sb.append(bAttribute ? "&#10;" : "\n");
				break;
			case '\t':
				sb.append(bAttribute ? "&#9;" : "\t");
				break;
			default:
				if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF)
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
