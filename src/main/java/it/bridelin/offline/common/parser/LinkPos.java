package it.bridelin.offline.common.parser;

/**
 * A value found in a token: posizione is its offset in the parsed buffer, text the value, and
 * attrName the matched name when known. changeTo starts null.
 */
public class LinkPos {
    
    public int posizione;
    public String text;
    public String changeTo;
    public String attrName;

    public LinkPos(int property, String val) {
        posizione = property;
        text = val;
        changeTo = null;
        attrName = null;
    }

    /**
     * These tests return false when text is null.
     */
    public boolean contains(String value) {
        if (text == null)
            return false;
        else
            return text.contains(value);
    }

    public boolean endsWith(String suffix) {
        if (text == null)
            return false;
        else
            return text.endsWith(suffix);
    }

    public boolean startsWith(String prefix) {
        if (text == null)
            return false;
        else
            return text.startsWith(prefix);
    }
    
    public LinkPos(int property, String val, String attributo) {
        posizione = property;
        text = val;
        attrName = attributo;
        changeTo = null;
    }
}
