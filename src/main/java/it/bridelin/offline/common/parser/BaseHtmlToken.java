/*
 * Wraps one range of a shared StringBuilder, tagged as start tag, end tag or text, and pulls
 * attribute values out of tag text together with their absolute offsets in that builder.
 * getContent copies the range once and getContentLowercase copies it once more in lower case.
 * Attribute lookups find names in the lowercase copy and read values from the original, so values
 * keep their case. Every lookup catches any exception and answers null, so truncated tags yield
 * null rather than an error.
 */
package it.bridelin.offline.common.parser;

import app.offline.page.Entry;
import app.offline.page.HtmlTag;
import it.bridelin.offline.common.util.Formatta;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A token is a view onto a shared StringBuilder: the range from contentStart up to contentEnd,
 * without the angle brackets or the end-tag slash. Entry positions are offsets into that same
 * buffer.
 */
public class BaseHtmlToken {
    
    /** TAG */
    public static final int TAG = 0;
    /** ENDTAG */
    public static final int ENDTAG = 1;
    /** CONTENT */
    public static final int CONTENT = 2;
    
    /** UNDEFINED */
    private static final int UNDEFINED = -1;
    
    /**
     * One of TAG, ENDTAG or CONTENT, or UNDEFINED after the no-argument constructor; dump,
     * toString and getTagPos branch on it.
     */
    private int type;
    
    private StringBuilder contentSb;
    private int contentStart;
    private int contentEnd;
    
    
    /**
     * Lazy caches of the range text, cleared by the four-argument constructor; once filled, later
     * edits to the builder are not seen.
     */
    private String tmpContent;
    private String tmpContentLowercase;
    
    /**
     * Leaves the range at zero length, so isEmpty is true and the attribute lookups return null
     * before touching the builder.
     */
    public BaseHtmlToken() {
        type = UNDEFINED;
        contentSb = null;
    }
    
    /**
     * Print the token
     * 
     * @param ps printStream
     */
    public void dump(PrintStream ps) {
        // Restores the brackets and slash stripped from the range; any other type prints an error
        // line.
        switch (type) {
            case TAG:
                ps.println("<" + getContent() + ">");
                break;
            case ENDTAG:
                ps.println("</" + getContent() + ">");
                break;
            case CONTENT:
                ps.println("\"" + getContent() + "\"");
                break;
            default:
                ps.println("Error!");
        }
    }

    /**
     * Returns attribute value
     * 
     * @param attributeName string
     * @return a string
     */
    public String getAttribute(String attributeName) {
        
        // Looking for the attribute
        Entry pos = getAttributePos(attributeName);
        if (pos == null) {
            return null;
        } else {
            return pos.value;
        }
    }

    /**
     * Returns the startPos of an attribute
     * 
     * @param attributeName string
     * @return Entry
     */
    public Entry getAttributePos(String attributeName) {
        try {
            if (contentEnd == contentStart)
                return null;

            if (Formatta.isEmpty(attributeName))
                return null;

            // Looking for the attribute
            String lowercaseAttributeName = attributeName.toLowerCase();
            int end;
            // Matching is case-insensitive; a hit inside another attribute name or a value (not
            // after a space, or not followed by '=') is skipped.
            String lowercase = getContentLowercase();
            // A hit is kept only if the character before it counts as space and the text after the
            // name, trimmed, starts with '='; a hit at index 0 skips that test. Example: in img
            // data-src="x" src="y" the name src first hits at 9, after '-', and is skipped; the
            // hit at 17 follows a space and precedes '=', so it is used.
            int posAttributo = lowercase.indexOf(lowercaseAttributeName);
            while (posAttributo > 0 && !(Formatta.isSpaceEquivalent(lowercase.charAt(posAttributo - 1))
                    && lowercase.substring(posAttributo + attributeName.length()).trim().startsWith("=")))
                posAttributo = lowercase.indexOf(lowercaseAttributeName, posAttributo + 1);
            if (posAttributo < 0)
                return null;

            String origStringa = getContent();
            // Example: indexOf("href") also matches the start of "hreflang"; an 'l' four
            // characters later means it is not href.
            if (attributeName.equals("href") && origStringa.charAt(posAttributo + 4) == 'l') // hreflang
                return null;
            
            // Looking for =
            end = origStringa.indexOf("=", posAttributo + attributeName.length());
            if (end < 0)
                return null;

            // Looking for startPos (Skipping spaces)
            int startPos = end + 1;
            // If the value is missing and the scan runs off the end, charAt throws and the catch
            // returns null.
            while (Formatta.isSpaceEquivalent(origStringa.charAt(startPos)))
                startPos++;

            // Looking for end
            if (origStringa.charAt(startPos) == '"') {
                startPos++;
                end = origStringa.indexOf('"', startPos);
            } else if (origStringa.charAt(startPos) == '\'') {
                startPos++;
                end = origStringa.indexOf('\'', startPos);
            } else {
                // href=http://wada/ <- foto.php?id=03&ag=3
                end = origStringa.indexOf(' ', startPos);
                end = HtmlTag.nearest(end, origStringa.indexOf('\t', startPos));
                end = HtmlTag.nearest(end, origStringa.indexOf('\n', startPos));
                end = HtmlTag.nearest(end, origStringa.indexOf('\r', startPos));
                end = HtmlTag.nearest(end, origStringa.indexOf("/>", startPos));
                end = HtmlTag.nearest(end, origStringa.indexOf('>', startPos));
            }
            // A still-negative end, as with an unclosed quote, makes the value run to the end of
            // the range.
            if (end < 0)
                end = origStringa.length();

            // For a token starting at 10 whose value starts at index 8 of the content, the Entry
            // position is 18.
            return new Entry(contentStart + startPos, origStringa.substring(startPos, end));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Collects every hit of the name in order, with the name as written; there is no space-before
     * or '='-after test, so src also hits inside data-src. A hit with no '=' after it ends the
     * scan and returns what was collected; no hit, or any exception, returns null and drops the
     * collected entries.
     */
    public ArrayList<Entry> getAttributesPos(String attributeName) {
        try {
            if (contentEnd == contentStart)
                return null;

            if (Formatta.isEmpty(attributeName))
                return null;

            // Looking for the attribute
            String lowercaseAttributeName = attributeName.toLowerCase();
            int end;
            int posAttributo = getContentLowercase().indexOf(lowercaseAttributeName);
            if (posAttributo < 0)
                return null;

            ArrayList<Entry> risparmiami = new ArrayList<Entry>();
            String origStringa = getContent();
            do {
                // Looking for =
                end = origStringa.indexOf("=", posAttributo + attributeName.length());
                if (end < 0)
                    return risparmiami;

                // The name runs from the hit to '=', trimmed: searching src in srcset="a.png"
                // records srcset.
                String attribName = origStringa.substring(posAttributo, end).trim();
                // Looking for startPos (Skipping spaces)
                int startPos = end;
                while (startPos < origStringa.length()) {
                    startPos++;
                    if (!Formatta.isSpaceEquivalent(origStringa.charAt(startPos)))
                        break;
                }

                // Looking for end
                if (origStringa.charAt(startPos) == '"') {
                    startPos++;
                    end = origStringa.indexOf('"', startPos);
                } else if (origStringa.charAt(startPos) == '\'') {
                    startPos++;
                    end = origStringa.indexOf('\'', startPos);
                } else {
                    // href=http://wada/ <- foto.php?id=03&ag=3
                    end = origStringa.indexOf(' ', startPos);
                    end = HtmlTag.nearest(end, origStringa.indexOf('\t', startPos));
                    end = HtmlTag.nearest(end, origStringa.indexOf('\n', startPos));
                    end = HtmlTag.nearest(end, origStringa.indexOf('\r', startPos));
                    end = HtmlTag.nearest(end, origStringa.indexOf("/>", startPos));
                    end = HtmlTag.nearest(end, origStringa.indexOf('>', startPos));
                }
                if (end < 0)
                    end = origStringa.length();

                risparmiami.add(new Entry(contentStart + startPos, origStringa.substring(startPos, end), attribName));
                // The next search starts at the end of this value, so text inside it is not
                // searched again.
                posAttributo = getContentLowercase().indexOf(lowercaseAttributeName, end);
            } while (posAttributo >= 0);

            return risparmiami;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return the str between < and >
     * 
     * @return contenuto
     */
    public String getContent() {
        if (tmpContent == null) {
            tmpContent = contentSb.substring(contentStart, contentEnd);
        }
        return tmpContent;
    }

    /**
     * Returns str in lowercase between < and >
     * 
     * @return contenuto
     */
    public String getContentLowercase() {
        if (tmpContentLowercase != null)
            return tmpContentLowercase;

        String tmp = getContent();
        if (tmp == null)
            return null;

        tmpContentLowercase = tmp.toLowerCase();
        return tmpContentLowercase;
    }

    /**
     * Returns the start of the content
     * 
     * @return start
     */
    public int getContentStart() {
        return contentStart;
    }

    /**
     * Returns href content
     * 
     * @param id a string
     * @return a string
     */
    public Entry getSubAttributePos(String id, String subId) {
        // Finds subId in the value of attribute id and returns the text between the next pair of
        // single quotes. Example: for value open('win','x.html') and subId open(, the quote at 5
        // starts the result at 6 and the quote at 9 ends it, giving win at the attribute position
        // plus 6; empty quotes give null.
        try {
            Entry vv = getAttributePos(id);
            if (vv == null)
                return null;
            if (subId == null)
                return null;

            String search = vv.value;

            int p1, p2;
            p1 = search.indexOf(subId);
            if (p1 < 0)
                return null;

            p1 += subId.length();
            p1 = search.indexOf('\'', p1);
            if (p1 < 0)
                return null;
            p1++;

            p2 = search.indexOf('\'', p1);
            if (p2 > p1) {
                vv = new Entry(vv.position + p1, search.substring(p1, p2));
                return vv;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns url param content
     * 
     * @param id   a string
     * @param subId String
     * @return a string
     */
    public Entry getSubAttributeUrlParamPos(String id, String subId) {
        // Returns the text after the first '=' following subId, up to the next '&' or the end.
        // Example: for page.php?id=03&ag=3, subId id gives 03 at offset 12, and ag gives 3 at
        // offset 18, since no '&' follows.
        try {
            Entry vv = getAttributePos(id);
            if (vv == null)
                return null;
            if (subId == null)
                return null;

            String search = vv.value;

            int p1, p2;
            p1 = search.indexOf(subId);
            if (p1 < 0)
                return null;

            p1 += subId.length();
            p1 = search.indexOf('=', p1);
            if (p1 < 0)
                return null;
            p1++;

            p2 = search.indexOf('&', p1);
            if (p2 >= p1) {
                vv = new Entry(vv.position + p1, search.substring(p1, p2));
                return vv;
            } else {
                vv = new Entry(vv.position + p1, search.substring(p1));
                return vv;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the startPos of < ... >
     * 
     * @return Entry
     */
    public Entry getTagPos() {
        // Widens the range to include the markup around it: one character back for '<', two for
        // '</', one forward for '>'. Example: in <br/> the tag range 1..4 gives Entry(0, "<br/>").
        // Content is returned unchanged.
        switch (type) {
            case TAG:
                if (contentSb.charAt(contentEnd - 1) == '/') // immagini/riga/<BR/>
                    return new Entry(contentStart - 1, contentSb.substring(contentStart - 1, contentEnd + 1));
                else
                    return new Entry(contentStart - 1, contentSb.substring(contentStart - 1, contentEnd + 1));
            case ENDTAG:
                return new Entry(contentStart - 2, contentSb.substring(contentStart - 2, contentEnd + 1));
            case CONTENT:
                return new Entry(contentStart, contentSb.substring(contentStart, contentEnd));
            default:
                return null;
        }
    }

    /**
     * Rturns tag type
     * 
     * @param lowercase a boolean
     * @return a string
     */
    public String getTagType(boolean lowercase) {
        // The name runs from the range start to the first space-equivalent character or the range
        // end: for a href=x it is a.
        if (type == CONTENT)
            return null;

        int i = contentStart;

        if (i == contentEnd || contentSb == null)
            return null;

        // The first character always belongs to the tag name
        do {
            i++;
        } while (i < contentEnd && !Formatta.isSpaceEquivalent(contentSb.charAt(i)));

        if (lowercase)
            return contentSb.substring(contentStart, i).toLowerCase();
        else
            return contentSb.substring(contentStart, i);
    }
    
    /**
     * Return the type of token
     * 
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * Return if token is empty
     * 
     * @return empty
     */
    public boolean isEmpty() {
        if (contentEnd <= contentStart)
            return true;
        else
            return false;
    }

    /**
     * Sets the type of token
     * 
     * @param type int
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Public toString
     * 
     * @return a string
     */
    public String toString() {
        switch (type) {
            case TAG:
                return "<" + getContent() + ">";
            case ENDTAG:
                return "</" + getContent() + ">";
            case CONTENT:
                return getContent();
            default:
                return "";
        }
    }

    /**
     * A null buffer gives an empty range. Start and end are each clamped to the buffer length but
     * not to each other: start 5, end 50 on a 20-character buffer becomes 5..20.
     */
    public BaseHtmlToken(int type, StringBuilder buffer, int start, int end) {
        this.type = type;

        if (buffer == null) {
            this.contentSb = null;
            this.contentStart = 0;
            this.contentEnd = 0;
            return;
        }
        this.contentStart = start;
        this.contentEnd = end;

        this.contentSb = buffer;

        if (contentStart > buffer.length())
            contentStart = buffer.length();
        if (contentEnd > buffer.length())
            contentEnd = buffer.length();

        tmpContent = null;
        tmpContentLowercase = null;

        if (contentEnd > 0) {
            contentSb.charAt(contentEnd - 1);
        }
    }
}
