package offline.net;

import android.util.Log;

import it.bridelin.offline.common.list.OffLine;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * <p>Utility class for HTML forms decoding and encoding.  
 * This class contains static methods for decoding a String from the 
 * <CODE>application/x-www-form-urlencoded</CODE> MIME format and to 
 * encode a String to a similar format.
 * 
 * <p>Variant of java.net.URLEncoder and java.net.URLDecoder:
 * - encode does not convert plus sign into %2B
 * - encode leaves common URL punctuation as it is
 * @see java.net.URLDecoder 
 * @see java.net.URLEncoder
 */
public class ContentTypes {

	private ContentTypes() {
	}

	public static String decode(String s, String enc)
			throws UnsupportedEncodingException {

		String str = s.replace('+', ' ');
		int numChars = str.length();
		StringBuilder sb = new StringBuilder(numChars);
		byte[] bytes = null;
		int i = 0;

		for (;;) {
			// First use indexOf to skip past the plain chars
			int pos = str.indexOf('%', i);
			if (pos < 0) {
				break;
			}
			sb.append(str.substring(i, pos));

			// Find the end of the run of escape sequences
			int end = pos;
			while (end + 2 < numChars && str.charAt(end) == '%') {
				end += 3;
			}
			if (bytes == null || bytes.length < (end - pos) / 3) {
				bytes = new byte[(end - pos) / 3];
			}
			int count = 0;
			while (pos < end) {
				try {
					bytes[count] = (byte) Integer.parseInt(str.substring(pos + 1, pos + 3), 16);
				} catch (NumberFormatException e) {
					// Invalid escape sequence: stop decoding the run here
					break;
				}
				count++;
				pos += 3;
			}
			sb.append(new String(bytes, 0, count, enc));

			if (pos < numChars && s.charAt(pos) == '%') {
				// A '%' that does not start a valid escape is kept as it is
				sb.append('%');
				i = pos + 1;
			} else {
				i = pos;
			}
		}

		if (i < str.length()) {
			sb.append(str.substring(i));
		}
		return sb.toString();
	}

	static final int caseDiff = ('a' - 'A');

	static BitSet dontNeedEncoding;

	static {
		/* The list of characters that are not encoded by encode():
		 * 
		 * 'a' thru 'z', 'A' thru 'Z', '0' thru '9', space
		 * and the punctuation set below
		 */
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /* encoding a space to a + is done
		 * in the encode() method */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
		dontNeedEncoding.set('!');
		dontNeedEncoding.set('#');
		dontNeedEncoding.set('$');
		dontNeedEncoding.set('%');
		dontNeedEncoding.set('&');
		dontNeedEncoding.set('(');
		dontNeedEncoding.set(')');
		dontNeedEncoding.set('+');
		dontNeedEncoding.set(',');
		dontNeedEncoding.set('/');
		dontNeedEncoding.set(':');
		dontNeedEncoding.set(';');
		dontNeedEncoding.set('=');
		dontNeedEncoding.set('?');
		dontNeedEncoding.set('@');
		dontNeedEncoding.set('[');
		dontNeedEncoding.set(']');
		dontNeedEncoding.set('^');
		dontNeedEncoding.set('|');
		dontNeedEncoding.set('{');
		dontNeedEncoding.set('}');
		dontNeedEncoding.set('~');
	}



	/**
	 * Translates a string into a <code>x-www-form-urlencoded</code>-like
	 * format. This method uses the supplied encoding scheme to obtain
	 * the bytes for the characters outside dontNeedEncoding, which are
	 * converted into %[two digit hex value] chars.
	 * A space is changed to a &quot;+&quot;.
	 *
	 * @param s <code>String</code> to be translated.
	 * 
	 * @param enc The name of a supported character encoding.
	 *
	 * @return the translated <code>String</code>, or s itself if nothing changed.
	 * 
	 * @exception UnsupportedEncodingException
	 *            If the named encoding is not supported
	 */
	public static String encodeUrl(String s, String enc) throws UnsupportedEncodingException {

		boolean needToChange = false;
		StringBuffer out = new StringBuffer(s.length());
		CharArrayWriter charArrayWriter = new CharArrayWriter();

		for (int i = 0; i < s.length();) {
			int c = (int) s.charAt(i);
			if (dontNeedEncoding.get(c)) {
				if (c == ' ') {
					c = (int) '+';
					needToChange = true;
				}
				out.append((char)c);
				i++;
			} else {
				// convert to external encoding before hex conversion
				do {
					charArrayWriter.write(c);
					/*
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal
					 * surrogate pair. For now, just treat it as if it were
					 * any other character.
					 */
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ( (i+1) <s.length()) {
							int d = (int) s.charAt(i+1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								charArrayWriter.write(d);
								i++;
							}
						}
					}
					i++;
				} while (i < s.length() && !dontNeedEncoding.get((c = (int) s.charAt(i))));

				charArrayWriter.flush();
				String str = new String(charArrayWriter.toCharArray());
				byte[] ba = str.getBytes(enc);
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				charArrayWriter.reset();
				needToChange = true;
			}
		}

		return (needToChange? out.toString() : s);
	}

	public static String normalizeUrl(String value) {
		try {
			if (OffLine.currentMode == 1) {
				return ContentTypes.decode(value, "UTF-8");
			} else {
				return ContentTypes.decode(value, "ISO-8859-1");
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("OffLine", e.toString());
			return value;
		}
	}
}
