/*
 * One parsed vCard line: key and value split at semicolons by NString.tokenize, with backslash-n
 * in values made a newline.
 */
package valdetor.email.extra;

import valdetor.util.NString;

public class vcf_line {
	String[] strKeys;
	String[] strValues;

	public vcf_line(String strKey, String strValue) {
		strKeys = NString.tokenize(strKey, ";");
		strValues = NString.tokenize(strValue, ";");
		for (int nIndex = 0; nIndex < strValues.length; nIndex++)
			strValues[nIndex] = fixeoln(strValues[nIndex]);

	}

	String fixeoln(String str) {
		return NString.replaceAll(str, "\\n", "\n");
	}

	/**
	 * Expects an uppercased name; matches only the first key segment.
	 */
	public boolean isKey(String strUC) {
		boolean bIsKey = false;
		if (strKeys.length > 0) {
			String strUCME = strKeys[0].toUpperCase();
			if (strUC.equals(strUCME))
				bIsKey = true;
		}
		return bIsKey;
	}
}
