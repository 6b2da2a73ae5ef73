package it.bridelin.offline.common.util;

import android.util.Log;

import org.apache.commons.text.StringEscapeUtils;

import app.offline.page.Entry;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Formatta {

	/* Escape utilities */
	private static void convert(String thisString, StringBuffer sb, String charValue) throws UnsupportedEncodingException {
		byte[] bytes = thisString.getBytes(charValue);
		for (int j = 0; j < bytes.length; j++) {
			sb.append('%');
			sb.append(digits.charAt((bytes[j] & 240) >> 4));
			sb.append(digits.charAt(bytes[j] & 15));
		}
	}

	/* Hex digits used for the percent escapes */
	static final String digits = "0123456789ABCDEF";

	/* URL-encode a string: letters, digits and common URL punctuation are kept,
	 * a space becomes '+', every other run of characters is percent-escaped
	 */
	public static String encode(String s, String charValue) throws UnsupportedEncodingException {
		if ((s == null) || (charValue == null)) {
			return null;
		}
		String inputString = "";
		// Fail early if the charset is not supported
		byte[] thisString = inputString.getBytes(charValue);
		StringBuffer sb = new StringBuffer(s.length() + 16);
		int anchor = -1;
		for (int i = 0; i < s.length(); i++) {
			char ch1 = s.charAt(i);
			if ((ch1 >= 'a') && (ch1 <= 'z')) {
				if (anchor >= 0){
					convert(s.substring(anchor, i), sb, charValue);
					anchor = -1;
				}
				sb.append(ch1);
			} else if ((ch1 >= 'A') && (ch1 <= 'Z')) {
				if (anchor >= 0){
					convert(s.substring(anchor, i), sb, charValue);
					anchor = -1;
				}
				sb.append(ch1);
			} else if ((ch1 >= '0') && (ch1 <= '9')) {
				if (anchor >= 0){
					convert(s.substring(anchor, i), sb, charValue);
					anchor = -1;
				}
				sb.append(ch1);
			} else if (" .-*_/:+?&;%'()$!=^|@#,\"".indexOf(ch1) > -1) {
				if (anchor >= 0){
					convert(s.substring(anchor, i), sb, charValue);
					anchor = -1;
				}
				if (ch1 == ' ') {
					sb.append('+');
				} else {
					sb.append(ch1);
				}
			} else {
				if (anchor < 0){
					anchor = i;
				}
			}
		}
		if (anchor >= 0) {
			convert(s.substring(anchor, s.length()), sb, charValue);
		}
		return sb.toString();
	}

	/* Cut the string at the last occurrence of start, if any */
	public static String filtraChar(String nomeFile, String start) {
		if (nomeFile == null) {
			return null;
		}
		int pos = nomeFile.lastIndexOf(start);
		if (pos >= 0) {
			nomeFile = nomeFile.substring(0, pos);
		}
		return nomeFile;
	}

	/* Search the offsets of param when preceded by a quote or '='
	 * and followed by a quote, '#', '>' or "/>"
	 */
	public static ArrayList<Integer> find(StringBuilder link, String param) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int i = link.indexOf(param);
		int sta = param.length();
		if (sta == 0) {
			return result; // Nothing to do
		}
		while (i >= 0) {
			try {
				if (i > 0 && (link.charAt(i - 1) == '\''  || link.charAt(i - 1) == '"'  || link.charAt(i - 1) == '=') 
						 && (link.charAt(i + sta) == '\'' || link.charAt(i + sta) == '"'  || link.charAt(i + sta) == '#'
						   || link.charAt(i + sta) == '>'
						   || (
						       (link.charAt(i + sta) == '/') && (link.charAt(i + sta + 1) == '>')
						   )
						)) {
					result.add(i);
				}
			} catch ( IndexOutOfBoundsException e )  {
				// Occurrence at the end of the text: not a valid match
			}
			i = link.indexOf( param, i + sta );
		}
		return result;
	}

	/* Check if a string is null or empty */
	public static boolean isEmpty(String s) {
		if (s == null) {
			return true;
		}
		if (s.trim().length() == 0) { 
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isEurope() {
		String country = Locale.getDefault().getCountry();
		Log.d("OffLine", ">>> Country code: " + country);
		if (country.length() > 0 && "AT;BE;BG;HR;CY;CZ;DK;EE;FI;FR;DE;GR;HU;IE;IT;LV;LT;LU;MT;NL;PL;PT;RO;SK;SI;ES;SE;GB;".contains(country + ";")) {
			Log.d("OffLine", ">>> is European Union");
			return true;
		}
		return false;
	}

	/* Check if a Long is null or 0 */
	public static boolean isZero(Long s) {
		if (s == null) {
			return true;
		}
		return s == 0;
	}

	/* Replace the occurrences of param preceded by a quote
	 * and followed by a quote or '#'
	 */
	public static void replace(StringBuilder s, String param, String replace) {
		int i = s.indexOf(param);
		int sta = param.length();
		int snew = replace.length();
		while (i >= 0) {
			int next = i + 1;
			if ( i > 0 && i + sta < s.length() && (s.charAt(i - 1) == '\''  || s.charAt(i - 1) == '"')
					&& (s.charAt(i + sta) == '\''  || s.charAt(i + sta) == '"'  || s.charAt(i + sta) == '#') ) {
				s.replace(i, i + sta, replace);
				next = i + snew;
			}
			i = s.indexOf( param, next );
		}
	}

	/* Remove single quotes */
	public static String rimuoviApici(String origNomeFile) {
		if (origNomeFile == null) {
			return null;
		} else {
			return origNomeFile.replace("'", "");
		}
	}

	/* Make URL safe */
	public static String sistemaURL(String url) {
		if (url == null) {
			return null;
		} else {
			return StringEscapeUtils.unescapeHtml4(url);
		}
	}

	/* Format a date as yyyy-MM-dd_hh-mm-ss */
	public static String toAnsiDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
		return simpleDateFormat.format(date);
	}

	/* Format a date as yyyy-MM-dd */
	public static String toAnsiDateNoHour(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return simpleDateFormat.format(date);
	}
	
	/* Truncate a string */
	public static String truncate(String stringa, int len) {
		if (stringa == null) {
			return "";
		}
		if (stringa.length() > len) {
			return stringa.substring(0, len);
		}
		return stringa;
	}

	/* Checks if a LinkPos is empty
	 */
	public static boolean isEmpty(Entry obj) {
		if (obj == null) {
			return true;
		}
		if (obj.value == null || obj.value.trim().length() == 0) { 
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Whitespace characters: space, line feed, carriage return, tab
	 */
	public static boolean isSpaceEquivalent(char c) {
		if ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t')) {
			return true;
		}
		return false;
	}

	/*
	 * Like isSpaceEquivalent, also treating '#' as a separator
	 */
	public static boolean isSpaceEquivalentEsteso(char c) {
		if ((c == ' ') || (c == '\n') || (c == '\r') || (c == '\t') || (c == '#')) {
			return true;
		}
		return false;
	}
}
