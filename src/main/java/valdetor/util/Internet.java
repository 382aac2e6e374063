/*
 * Turns HTML into plain text and encodes text for URLs. killTags makes three passes over its
 * input: patDropped removes comments and whole script or style elements, patTag strips every
 * remaining tag, and patEntity finds character references, which entity turns back into
 * characters. The order matters, because decoding entities before stripping tags would turn
 * escaped text such as an angle-bracketed address into a tag and delete it.
 */
package valdetor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web text helpers: stripping HTML tags and URL-encoding.
 */
public class Internet {
	static final Pattern patDropped = Pattern.compile("(?is)<!--.*?-->|<(script|style)\\b[^>]*>.*?</\\1\\s*>");
	static final Pattern patTag = Pattern.compile("(?s)<[^>]*>");
	static final Pattern patEntity = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	/**
	 * Removes the tags of HTML text (and comments, scripts and styles with their content), then
	 * turns the common character entities back into characters, so "&lt;a@b.c&gt;" gives
	 * "<a@b.c>". Line breaks and other white space are kept. Null gives "".
	 */
	public static String killTags(String str) {
		if (str == null)
			return "";
		str = patDropped.matcher(str).replaceAll("");
		str = patTag.matcher(str).replaceAll("");
		Matcher m = patEntity.matcher(str);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(entity(m.group(1), m.group())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * A numeric reference that overflows int or names no valid code point throws inside the try
	 * and falls back to the original text, as does an unknown name; "&#65;" gives "A" and "&copy;"
	 * stays as written.
	 */
	static String entity(String strName, String strWhole) {
		try {
			if (strName.startsWith("#x") || strName.startsWith("#X"))
				return new String(Character.toChars(java.lang.Integer.parseInt(strName.substring(2), 16)));
			if (strName.startsWith("#"))
				return new String(Character.toChars(java.lang.Integer.parseInt(strName.substring(1))));
		} catch (Exception ex) {
			return strWhole;
		}
		switch (strName.toLowerCase()) {
		case "lt":
			return "<";
		case "gt":
			return ">";
		case "amp":
			return "&";
		case "quot":
			return "\"";
		case "apos":
			return "'";
		case "nbsp":
			return " ";
		default:
			return strWhole;
		}
	}

	/**
	 * URL-encodes the text as UTF-8 (a space becomes "+"). Null gives "".
	 */
	public static String url_encode(String str) {
		if (str == null)
			return "";
		return URLEncoder.encode(str, StandardCharsets.UTF_8);
	}
}
