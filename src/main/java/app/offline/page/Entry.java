package app.offline.page;

/**
 * A value found in a token: position is its offset in the parsed buffer, value the text, and
 * name the matched name when known. replacement starts null.
 */
public class Entry {
    
    public int position;
    public String value;
    public String replacement;
    public String name;

    public Entry(int position, String value) {
        this.position = position;
        this.value = value;
        replacement = null;
        name = null;
    }

    /**
     * These tests return false when the value is null.
     */
    public boolean hasValue(String text) {
        if (value == null)
            return false;
        else
            return value.contains(text);
    }

    public boolean endsWithValue(String suffix) {
        if (value == null)
            return false;
        else
            return value.endsWith(suffix);
    }

    public boolean startsWithValue(String prefix) {
        if (value == null)
            return false;
        else
            return value.startsWith(prefix);
    }
    
    public Entry(int position, String value, String name) {
        this.position = position;
        this.value = value;
        this.name = name;
        replacement = null;
    }
}
