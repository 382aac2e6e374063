/*
 * Parses vCard-style text into vcf_line entries and answers contact lookups on them. parse is a
 * per-character state machine. It builds a key up to the colon and a value up to the line end,
 * keeps escaped \n, and joins lines folded with a leading space. Each line is stored when the next
 * tag begins, and the getters search al for the first matching key.
 */
package valdetor.email.extra;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class VCF {
	/**
	 * Lines in input order; lookups return the first match.
	 */
	ArrayList<vcf_line> al = new ArrayList<vcf_line>();

	public VCF(File fileVCF) throws IOException {
		try (Reader fr = new FileReader(fileVCF)) {
			parse(fr);
		}
	}

	public VCF(Reader fr) throws IOException {
		parse(fr);
	}

	void parse(Reader r) throws IOException {
		final int EXPECTING_TAG = 1;
		final int EXPECTING_COLON = 2;
		final int EXPECTING_VALUE = 3;
		final int EXPECTING_SLASH = 4;
		// State 0 clears both buffers and falls through to EXPECTING_TAG; 5 follows an escaped \n,
		// and 100 follows a line break.
		int nState = 0;
		StringBuilder sbKey = new StringBuilder();
		StringBuilder sbValue = new StringBuilder();
		for (int nch = r.read(); nch >= 0; nch = r.read()) {
			char ch = (char) nch;
			switch (nState) {
			case 0:
				sbKey.setLength(0);
				sbValue.setLength(0);
				nState = EXPECTING_TAG;
			case EXPECTING_TAG:
				if (!Character.isWhitespace(ch)) {
					if (isTagPart(ch)) {
						nState = EXPECTING_COLON;
						sbKey.append(ch);
					} else if (ch == '\n' || ch == '\r') {
						nState = 0;
					}
				}
				break;
			case EXPECTING_COLON:
				// Other characters before the colon are ignored rather than ending the key.
				if (isTagPart(ch))
					sbKey.append(ch);
				else if (ch == ':')
					nState = EXPECTING_VALUE;
				break;
			case EXPECTING_VALUE:
				if (ch == '\n' || ch == '\r')
					nState = 100;
				else if (ch == '\\') {
					// The backslash stays in the value; vcf_line later turns backslash-n into a
					// newline.
					sbValue.append(ch);
					nState = EXPECTING_SLASH;
				} else
					sbValue.append(ch);
				break;
			case EXPECTING_SLASH:
				sbValue.append(ch);
				if (ch == 'n')
					nState = 5;
				else
					nState = EXPECTING_VALUE;
				break;
			case 5:
				// after an escaped \n, real line breaks are skipped
				if (ch != '\n' && ch != '\r') {
					sbValue.append(ch);
					nState = EXPECTING_VALUE;
				}
				break;
			case 100:
				// end of line: a leading space continues the value, anything else starts a new tag
				if (ch != '\n' && ch != '\r')
					if (ch == ' ')
						nState = EXPECTING_VALUE;
					else {
						// Example: for a line N:Doe;John followed by a line ORG:Acme, the O stores
						// key N with value Doe;John and starts the next key. A folded line " b"
						// after NOTE:a gives the value ab, because the folding space is dropped.
						al.add(new vcf_line(sbKey.toString(), sbValue
								.toString()));
						sbKey.setLength(0);
						sbValue.setLength(0);
						sbKey.append(ch);
						nState = EXPECTING_COLON;
					}
				break;
			}
		}
	}

	boolean isTagPart(char ch) {
		return Character.isLetterOrDigit(ch) || ch == ' ' || ch == ';'
				|| ch == '=' || ch == '-' || ch == '/' || ch == '.';
	}

	boolean isValuePart(char ch) {
		return Character.isLetterOrDigit(ch) || ch == ' ';
	}

	vcf_line getFirstKey(String strKeyUC) {
		strKeyUC = strKeyUC.toUpperCase();
		vcf_line lFound = null;
		for (vcf_line lT : al) {
			if (lT.isKey(strKeyUC)) {
				lFound = lT;
				break;
			}
		}
		return lFound;
	}

	/**
	 * Searches only segments after the first, by substring, so type WORK matches
	 * TEL;TYPE=WORK,VOICE; returns null if none match.
	 */
	vcf_line getFirstKeyWithType(String strKeyUC, String strTypeUC) {
		strKeyUC = strKeyUC.toUpperCase();
		strTypeUC = strTypeUC.toUpperCase();
		vcf_line lFound = null;
		for (vcf_line lT : al) {
			if (lT.isKey(strKeyUC)) {
				boolean bFound = false;
				for (int nIndex = 1; nIndex < lT.strKeys.length; nIndex++) {
					String strT = lT.strKeys[nIndex].toUpperCase();
					if (strT.indexOf(strTypeUC) >= 0) {
						lFound = lT;
						bFound = true;
						break;
					}
				}
				if (bFound)
					break;
			}
		}
		return lFound;
	}

	/**
	 * Reads the second field of the first N line (getLastName reads the first); returns null
	 * unless that line has at least two fields.
	 */
	public String getFirstName() {
		String result = null;
		vcf_line l = getFirstKey("N");
		if (l != null && l.strValues.length >= 2)
			result = l.strValues[1];
		return result;
	}

	public String getLastName() {
		String result = null;
		vcf_line l = getFirstKey("N");
		if (l != null && l.strValues.length >= 2)
			result = l.strValues[0];
		return result;
	}

	public String getCompanyName() {
		String result = null;
		vcf_line l = getFirstKey("ORG");
		if (l != null && l.strValues.length > 0)
			result = l.strValues[0];
		return result;
	}

	public String getTitle() {
		String result = null;
		vcf_line l = getFirstKey("TITLE");
		if (l != null && l.strValues.length > 0)
			result = l.strValues[0];
		return result;
	}

	/**
	 * Prefers an EMAIL line marked INTERNET, else the first EMAIL line; getWorkPhone does the same
	 * with TEL and WORK.
	 */
	public String getPreferedEMail() {
		String result = null;
		vcf_line l = getFirstKeyWithType("EMAIL", "INTERNET");
		if (l == null)
			l = getFirstKey("EMAIL");
		if (l != null && l.strValues.length > 0)
			result = l.strValues[0];
		return result;
	}

	public String getWorkPhone() {
		String result = null;
		vcf_line l = getFirstKeyWithType("TEL", "WORK");
		if (l == null)
			l = getFirstKey("TEL");
		if (l != null && l.strValues.length > 0)
			result = l.strValues[0];
		return result;
	}

}
