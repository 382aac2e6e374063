/*
 * Answers EWS SOAP requests with fixed-shape replies after an NTLM handshake. A type 1 message
 * gets a fresh challenge remembered by the client's address, and the next type 3 message from that
 * address is checked against it once by signedIn. Only then is the body parsed, its operation
 * picked by local name, and the item it names looked up in items, which the operations share
 * across requests. The answer is wrapped in one SOAP envelope. Unlike Exchange, there are no
 * folders, paging, restrictions or response shapes: FindItem returns every contact, and GetItem
 * returns only the item's id and subject.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import valdetor.xml.doc.DocWriter;

/**
 * Stand-in for Exchange Web Services (the SOAP service of a Microsoft Exchange server), served by
 * HttpsServer at /EWS/Exchange.asmx, so ExchangeAccount.setServer("localhost/EWS/Exchange.asmx")
 * reaches it. It signs in the mailbox USER by NTLM, checking the client's NTLMv2 response against
 * PASSWORD, and answers CreateItem, CreateAttachment, SendItem, GetItem, FindItem (contacts),
 * UpdateItem and DeleteItem with the s:, m: and t: prefixes. Messages and contacts are kept in
 * memory; each change to an item gives it a new ChangeKey, and an item sent with an old one is
 * refused with ErrorIrresolvableConflict. An attachment over MAX_ATTACHMENT bytes is refused with
 * ErrorAttachmentSizeLimitExceeded.
 */
public class Ews
{
	public static final String USER = "exchange.user", PASSWORD = "Exchange.Secret1";
	/** Exchange's default maximum message size, 10 MB. */
	public static final int MAX_ATTACHMENT = 10 << 20;
	/** Messages sent, in order. */
	public static final List<Item> sent = new CopyOnWriteArrayList<>();
	static final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
	static final Map<String, byte[]> challenges = new ConcurrentHashMap<>(); // connection: NTLM challenge
	static final SecureRandom random = new SecureRandom();

	/** A message or contact: its t:Message or t:Contact element, ids and attachments by name. */
	public static class Item
	{
		public final Element xml;
		public final String id = HttpsServer.id();
		public String changeKey = HttpsServer.id();
		public final Map<String, byte[]> attachments = new LinkedHashMap<>();
		Item(Element xml) { this.xml = xml; }
		/** The text of the first element of that name inside the item (all text under it), or null. */
		public String text(String strName)
		{
			Element e = el(xml, strName);
			return e == null ? null : e.getTextContent();
		}
	}

	static void handle(HttpExchange x, byte[] body) throws Exception
	{
		String strConnection = "" + x.getRemoteAddress();
		String strAuth = "" + x.getRequestHeaders().getFirst("Authorization");
		byte[] m = strAuth.startsWith("NTLM ") ? Base64.getDecoder().decode(strAuth.substring(5).trim()) : new byte[12];
		if (m[8] == 1)
		{
			byte[] c = new byte[8];
			random.nextBytes(c);
			challenges.put(strConnection, c);
			x.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge(c)));
			HttpsServer.send(x, 401, "text/plain", "");
			return;
		}
		if (m[8] != 3 || !signedIn(m, challenges.remove(strConnection)))
		{
			x.getResponseHeaders().set("WWW-Authenticate", "NTLM");
			HttpsServer.send(x, 401, "text/plain", "401 Unauthorized");
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element op = child(el(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement(), "Body"));
		String strOp = op.getLocalName();
		String strOut;
		Element eId = el(op, strOp.equals("CreateAttachment") ? "ParentItemId" : "ItemId");
		Item it = eId == null ? null : items.get(eId.getAttribute("Id"));
		if (strOp.equals("CreateItem"))
		{
			// Only the first element of m:Items becomes an item, where Exchange creates one per
			// element.
			it = new Item(child(el(op, "Items")));
			items.put(it.id, it);
			strOut = answer(strOp, null, null, "<m:Items>" + itemId(it, "") + "</m:Items>");
		}
		else if (strOp.equals("FindItem"))
		{
			StringBuilder sb = new StringBuilder();
			List<Item> al;
			synchronized (items)
			{
				al = new ArrayList<>(items.values());
			}
			int n = 0;
			for (Item i : al)
				if (i.xml.getLocalName().equals("Contact"))
				{
					n++;
					write(i.xml, sb, itemId(i, null));
				}
			strOut = answer(strOp, null, null, "<m:RootFolder TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\"><t:Items>" + sb + "</t:Items></m:RootFolder>");
		}
		else if (it == null)
			strOut = answer(strOp, "ErrorItemNotFound", "The specified object was not found in the store.", null);
		else if (strOp.equals("CreateAttachment") && Base64.getMimeDecoder().decode(el(op, "Content").getTextContent()).length > MAX_ATTACHMENT)
			strOut = answer(strOp, "ErrorAttachmentSizeLimitExceeded", "The attachment could not be created because it is too large.", null);
		else if (strOp.equals("CreateAttachment"))
		{
			StringBuilder sb = new StringBuilder("<m:Attachments>");
			for (Element f : els(op, "FileAttachment"))
			{
				it.attachments.put(el(f, "Name").getTextContent(), Base64.getMimeDecoder().decode(el(f, "Content").getTextContent()));
				it.changeKey = HttpsServer.id();
				sb.append("<t:FileAttachment><t:AttachmentId Id=\"" + HttpsServer.id() + "\" RootItemId=\"" + it.id + "\" RootItemChangeKey=\"" + it.changeKey + "\"/></t:FileAttachment>");
			}
			strOut = answer(strOp, null, null, sb + "</m:Attachments>");
		}
		else if (strOp.equals("SendItem") && !it.changeKey.equals(el(op, "ItemId").getAttribute("ChangeKey")))
			strOut = answer(strOp, "ErrorIrresolvableConflict", "The send or update operation could not be performed because the change key passed in the request does not match the current change key for the item.", null);
		else if (strOp.equals("SendItem") && els(it.xml, "Mailbox").isEmpty())
			strOut = answer(strOp, "ErrorInvalidRecipients", "A message needs to have at least one recipient.", null);
		else if (strOp.equals("SendItem"))
		{
			sent.add(it);
			strOut = answer(strOp, null, null, null);
		}
		else if (strOp.equals("GetItem"))
			strOut = answer(strOp, null, null, "<m:Items>" + itemId(it, "<t:Subject>" + esc(it.text("Subject")) + "</t:Subject>") + "</m:Items>");
		else if (strOp.equals("UpdateItem"))
		{
			// Only SetItemField is applied: AppendToItemField and DeleteItemField, which Exchange
			// also takes, are not applied, and neither the ChangeKey nor ConflictResolution is
			// checked.
			for (Element f : els(op, "SetItemField"))
				merge(it.xml, el(f, it.xml.getLocalName()));
			it.changeKey = HttpsServer.id();
			strOut = answer(strOp, null, null, "<m:Items>" + itemId(it, "") + "</m:Items>");
		}
		else if (strOp.equals("DeleteItem"))
		{
			// The item is removed outright whatever the DeleteType, where Exchange can move it to
			// Deleted Items.
			items.remove(it.id);
			strOut = answer(strOp, null, null, null);
		}
		else
			strOut = answer(strOp, "ErrorInvalidRequest", "The request is not supported here.", null);
		HttpsServer.send(x, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
			"<s:Body xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">" +
			strOut + "</s:Body></s:Envelope>");
	}

	static String answer(String strOp, String strCode, String strText, String strInner)
	{
		return "<m:" + strOp + "Response><m:ResponseMessages><m:" + strOp + "ResponseMessage ResponseClass=\"" + (strCode == null ? "Success" : "Error") + "\">" +
			(strText == null ? "" : "<m:MessageText>" + strText + "</m:MessageText>") + "<m:ResponseCode>" + (strCode == null ? "NoError" : strCode) + "</m:ResponseCode>" +
			(strInner == null ? "" : strInner) + "</m:" + strOp + "ResponseMessage></m:ResponseMessages></m:" + strOp + "Response>";
	}

	/** The item's t:ItemId inside its own element when strInner is given, else alone. */
	static String itemId(Item it, String strInner)
	{
		String str = "<t:ItemId Id=\"" + it.id + "\" ChangeKey=\"" + it.changeKey + "\"/>";
		return strInner == null ? str : "<t:" + it.xml.getLocalName() + ">" + str + strInner + "</t:" + it.xml.getLocalName() + ">";
	}

	/** Writes the element with the t: prefix, leaving out elements without text. */
	static void write(Element e, StringBuilder sb, String strFirst)
	{
		sb.append("<t:").append(e.getLocalName());
		NamedNodeMap nnm = e.getAttributes();
		for (int n = 0; n < nnm.getLength(); n++)
			if (!nnm.item(n).getNodeName().startsWith("xmlns"))
				sb.append(" ").append(nnm.item(n).getNodeName()).append("=\"").append(esc(nnm.item(n).getNodeValue())).append("\"");
		sb.append(">").append(strFirst);
		List<Element> al = els(e, null);
		for (Element c : al)
			if (!c.getTextContent().isBlank())
				write(c, sb, "");
		if (al.isEmpty())
			sb.append(esc(e.getTextContent()));
		sb.append("</t:").append(e.getLocalName()).append(">");
	}

	/** Puts the fields of an update into the stored item: entries match by name and Key. */
	static void merge(Element to, Element from)
	{
		for (Element c : els(from, null))
		{
			Element t = null;
			for (Element e : els(to, null))
				if (e.getLocalName().equals(c.getLocalName()) && e.getAttribute("Key").equals(c.getAttribute("Key")))
					t = e;
			if (t == null)
				to.appendChild(to.getOwnerDocument().importNode(c, true));
			else if (!els(c, null).isEmpty())
				merge(t, c);
			else
				t.setTextContent(c.getTextContent());
		}
	}

	static Element el(Element e, String strName)
	{
		NodeList nl = e.getElementsByTagNameNS("*", strName);
		return nl.getLength() == 0 ? null : (Element)nl.item(0);
	}

	/** Elements under e of that name, or its child elements for null. */
	static List<Element> els(Element e, String strName)
	{
		List<Element> al = new ArrayList<>();
		if (strName != null)
		{
			NodeList nl = e.getElementsByTagNameNS("*", strName);
			for (int n = 0; n < nl.getLength(); n++)
				al.add((Element)nl.item(n));
		}
		else
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					al.add((Element)c);
		return al;
	}

	static Element child(Element e)
	{
		return els(e, null).get(0);
	}

	static String esc(String str)
	{
		return str == null ? "" : DocWriter.escape(str, true);
	}

	/** The NTLM challenge message: Unicode, NTLM, domain STANDIN as target and target information. */
	static byte[] challenge(byte[] c)
	{
		byte[] target = "STANDIN".getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer b = ByteBuffer.allocate(56 + 2 * target.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		b.putShort((short)target.length).putShort((short)target.length).putInt(48);
		b.putInt(0x00810205).put(c).putLong(0);
		b.putShort((short)(target.length + 8)).putShort((short)(target.length + 8)).putInt(48 + target.length);
		// The target information holds only the NetBIOS domain name (type 2) and the end marker,
		// where a real NTLM server also sends its computer name and more.
		b.put(target).putShort((short)2).putShort((short)target.length).put(target).putInt(0);
		return b.array();
	}

	/** Checks the NTLMv2 response of the authenticate message for USER and PASSWORD. */
	static boolean signedIn(byte[] m, byte[] c) throws Exception
	{
		ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
		byte[] nt = field(b, 20), domain = field(b, 28);
		String strUser = new String(field(b, 36), StandardCharsets.UTF_16LE);
		if (c == null || nt.length <= 24 || !strUser.equalsIgnoreCase(USER))
			return false;
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(md4(PASSWORD.getBytes(StandardCharsets.UTF_16LE)), "HmacMD5"));
		mac.update(strUser.toUpperCase().getBytes(StandardCharsets.UTF_16LE));
		mac.init(new SecretKeySpec(mac.doFinal(domain), "HmacMD5"));
		mac.update(c);
		mac.update(nt, 16, nt.length - 16);
		return MessageDigest.isEqual(mac.doFinal(), Arrays.copyOf(nt, 16));
	}

	static byte[] field(ByteBuffer b, int nAt)
	{
		byte[] ab = new byte[b.getShort(nAt) & 0xffff];
		b.get(b.getInt(nAt + 4), ab);
		return ab;
	}

	/** MD4 (RFC 1320), which NTLM hashes the password with; the JDK offers none. */
	static byte[] md4(byte[] m)
	{
		int nLen = (m.length + 8) / 64 * 64 + 64;
		ByteBuffer b = ByteBuffer.allocate(nLen).order(ByteOrder.LITTLE_ENDIAN).put(m).put((byte)0x80);
		b.putLong(nLen - 8, m.length * 8L);
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 }, x = new int[16];
		int[][] s = { { 3, 7, 11, 19 }, { 3, 5, 9, 13 }, { 3, 9, 11, 15 } };
		int[] k3 = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
		for (int nOff = 0; nOff < nLen; nOff += 64)
		{
			for (int i = 0; i < 16; i++)
				x[i] = b.getInt(nOff + 4 * i);
			int a = h[0], bb = h[1], cc = h[2], d = h[3];
			for (int i = 0; i < 48; i++)
			{
				int r = i / 16, j = i % 16;
				int f = r == 0 ? (bb & cc) | (~bb & d) : r == 1 ? ((bb & cc) | (bb & d) | (cc & d)) + 0x5a827999 : (bb ^ cc ^ d) + 0x6ed9eba1;
				int t = Integer.rotateLeft(a + f + x[r == 0 ? j : r == 1 ? j % 4 * 4 + j / 4 : k3[j]], s[r][j % 4]);
				a = d;
				d = cc;
				cc = bb;
				bb = t;
			}
			h[0] += a;
			h[1] += bb;
			h[2] += cc;
			h[3] += d;
		}
		return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(h[0]).putInt(h[1]).putInt(h[2]).putInt(h[3]).array();
	}
}
