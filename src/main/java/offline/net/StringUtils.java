/*
 * Static, stateless helpers for strings, Entry fields and Long values; most return null, "" or
 * true for null input rather than throwing.
 */
package offline.net;

import app.offline.page.Entry;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class StringUtils {
  /**
   * Cuts at the last occurrence of sep: "a/b/c" with "/" gives "a/b". Without a match the input is
   * returned unchanged.
   */
  public static String substringBeforeLast(String str, String sep) {
    if (str == null) 
          return null;
    int n = str.lastIndexOf(sep);
    if (n >= 0) {
      String s = str.substring(0,n);
      return s;
    } else {
      return str;
    }
  }
  public static boolean isEmptyField(Entry f) {
    if (f != null && f.value != null && f.value.trim().length() != 0) {
      return false;
    }
    return true;
  }

  /**
   * trim strips every char up to U+0020, so control characters also count as blank, while
   * isWhitespace accepts only four characters.
   */
  public static boolean isBlank(String str) {
    if (str == null)
      return true;
    if (str.trim().length() != 0)
      return false;
    return true;
  }
  public static boolean isWhitespace(char c) {
    return (c == ' ' || c == '\n' || c == '\r' || c == '\t');
  }

  public static boolean isWhitespaceOrHash(char c) {
    return (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '#');
  }
  /**
   * A null Long counts as zero.
   */
  public static boolean isZero(Long val) {
    if (val == null)
      return true;
    if (val.longValue() != 0)
      return false;
    return true;
  }

  public static String removeQuotes(String txt) {
    if (txt == null) 
      return null;
    return txt.replace("'","");
  }
  public static String decodeEntities(String txt) {
    if (txt == null) 
      return null;
    // Apache Commons Text HTML 4 unescaping, e.g. "&lt;b&gt;" becomes "<b>".
    return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(txt);
  }
  /**
   * A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the default time
   * zone applies.
   */
  public static String formatTimestamp(Date d) {
    // HH is the 24-hour clock, so 01:00 and 13:00 give different names.
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    return f.format(d);
  }

  /**
   * Cuts to at most size chars: ("abcdef", 3) gives "abc". A negative size throws
   * StringIndexOutOfBoundsException for any non-null text.
   */
  public static String truncate(String text, int size) {
    if (text == null)
      return "";
    return text.length() > size ? text.substring(0, size) : text;
  }

}
