/*
 * Wraps the range from start up to end of a shared StringBuilder and reads values out of it on
 * demand. The range text is copied into content once, and a lowercased copy is made once when
 * first needed. findAttribute and findAttributes find an attribute name case-insensitively in the
 * lowercased copy, then read the value from the original-case copy at the same index. A value ends
 * at its matching quote or, when unquoted, at the nearest whitespace, "/>" or ">".
 * getSingleQuotedParam and getAmpersandParam build on findAttribute to pull one parameter out of
 * an attribute value, and every Entry position is an offset into the whole source, found by adding
 * start.
 */
package app.offline.page;

import offline.net.StringUtils;

import java.util.ArrayList;

/**
 * Represents a portion of an html document text
 */
public class HtmlTag
{
    /**
     * One of HtmlParser's TYPE_ values; readWord, getNameToken and toString branch on it.
     */
    private int kind;
    /**
     * Offset of the first character of the range in source. The constructor clamps it to the
     * source length.
     */
    private int start;
    /**
     * Offset just past the range, also clamped to the source length, so start equal to end means
     * an empty range.
     */
    private int end;
    /**
     * The parser's whole buffer, held by reference; ranges from several tags share it.
     */
    private StringBuilder source;
    /**
     * Cached text of the range; it stays null until getContent is first called.
     */
    private String content;
    /**
     * Cached lowercased content, built by getLowerContent and reused by each attribute search.
     */
    private String lowerContent;

    public HtmlTag(int kind, StringBuilder content, int start, int end)
    {
        this.kind = kind;
        // A null buffer gives an empty range at 0 with no source, and both caches stay null.
        if (content == null)
        {
            this.source = null;
            this.start = 0;
            this.end = 0;
            return;
        }
        this.start = start;
        this.end = end;
        this.source = content;
        // Clamping keeps substring calls in range: start 120 on a 100-character buffer becomes
        // 100.
        if (start > content.length())
        {
            this.start = content.length();
        }
        if (this.end > content.length())
        {
            this.end = content.length();
        }
        this.content = null;
        this.lowerContent = null;
        char last = 0;
        if (this.end > 0)
        {
            last = content.charAt(this.end - 1);
        }
    }

    /**
     * Returns the attribute value, or null if not found
     */
    public String getAttribute(String name)
    {
        Entry e = findAttribute(name);
        if (e == null)
        {
            return null;
        }
        return e.value;
    }

    /**
     * Find first occurrence of the input attribute
     */
    public Entry findAttribute(String name)
    {
        // Any index error from reading past the end of the text lands in the catch below and gives
        // null.
        try
        {
            if (end != start && !StringUtils.isBlank(name))
            {
                String lower = getLowerContent();
                // Searching the lowercased copy with a lowercased name makes the match
                // case-insensitive. A match at index 0 stops the loop below and is used as is.
                int i = lower.indexOf(name.toLowerCase());
                // skip matches inside another attribute's name or value
                while (i > 0 && !(StringUtils.isWhitespace(lower.charAt(i - 1)) && lower.substring(i + name.length()).trim().startsWith("=")))
                {
                    i = lower.indexOf(name.toLowerCase(), i + 1);
                }
                if (i < 0)
                {
                    return null;
                }
                // The value is read from the original-case text at the index found in the
                // lowercased copy, so it keeps its own case. For the tag text a href="x.html", the
                // name is found at 2 and '=' at 6. The quote at 7 sets op to 2, and the closing
                // quote at 14 yields "x.html" at position start + 8.
                String s = getContent();
                // op counts the characters from '=' to the first character of the value; it grows
                // past whitespace and an opening quote.
                int op = 1;
                // "href" directly followed by 'l' is not taken as the attribute
                if ((name.equals("href") && s.charAt(i + 4) == 'l'))
                {
                    return null;
                }
                i = s.indexOf("=", i + name.length());
                if (i < 0)
                {
                    return null;
                }
                while (StringUtils.isWhitespace(s.charAt(i + op)))
                {
                    op++;
                }
                int valueEnd;
                // Quoted values stop at the next matching quote, and that quote is left out of the
                // value.
                if (s.charAt(i + op) == '"')
                {
                    op++;
                    valueEnd = s.indexOf('"', i + op);
                }
                else if (s.charAt(i + op) == '\'')
                {
                    op++;
                    valueEnd = s.indexOf('\'', i + op);
                }
                else
                {
                    // unquoted value ends at whitespace, "/>" or ">"
                    valueEnd = s.indexOf(' ', i + op);
                    valueEnd = nearest(valueEnd, s.indexOf('\t', i + op));
                    valueEnd = nearest(valueEnd, s.indexOf('\n', i + op));
                    valueEnd = nearest(valueEnd, s.indexOf('\r', i + op));
                    valueEnd = nearest(valueEnd, s.indexOf("/>", i + op));
                    valueEnd = nearest(valueEnd, s.indexOf('>', i + op));
                }
                // With no terminator found, the value runs to the end of the range text.
                if (valueEnd < 0)
                {
                    valueEnd = s.length();
                }
                return new Entry(start + i + op, s.substring(i + op, valueEnd));
            }
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    /**
     * For input name find ALL occurrences of type name = value Returns an
     * ArrayList of Entry objects
     */
    public ArrayList findAttributes(String name)
    {
        // Unlike findAttribute, each occurrence of the name text is taken without checking the
        // character before it. Null comes back when the name never occurs, and an empty list when
        // no '=' follows the first match.
        try
        {
            if (end != start && !StringUtils.isBlank(name))
            {
                name = name.toLowerCase();
                int i = getLowerContent().indexOf(name);
                if (i < 0)
                {
                    return null;
                }
                ArrayList res = new ArrayList();
                String s = getContent();
                do
                {
                    int nameStart = i;
                    i = s.indexOf("=", i + name.length());

                    if (i < 0)
                    {
                        break;
                    }
                    // The attribute name as written in the tag, taken from the original-case text
                    // between the match and '='.
                    String cname = s.substring(nameStart, i).trim();//case difference
                    // The pre-increment moves past '=' first, then past any whitespace, leaving i
                    // on the first value character or its opening quote.
                    while (i < s.length() && StringUtils.isWhitespace(s.charAt(++i)))
                        ;
                    int index = 0;
                    if (s.charAt(i) == '"')
                    {
                        i++;
                        index = s.indexOf('"', i);
                    }
                    else if (s.charAt(i) == '\'')
                    {
                        i++;
                        index = s.indexOf('\'', i);
                    }
                    else
                    {
                        index = s.indexOf(' ', i);
                        index = nearest(index, s.indexOf('\t', i));
                        index = nearest(index, s.indexOf('\n', i));
                        index = nearest(index, s.indexOf('\r', i));
                        index = nearest(index, s.indexOf("/>", i));
                        index = nearest(index, s.indexOf('>', i));
                    }
                    if (index < 0)
                    {
                        index = s.length();
                    }
                    res.add(new Entry(start + i, s.substring(i, index), cname));
                    // The next search starts at the end of the value just read. For img src="a"
                    // data-src="b", searching "src" gives "a" at start + 9, then finds "src"
                    // inside data-src and gives "b" at start + 22.
                    i = getLowerContent().indexOf(name, index);
                }
                while (i >= 0);
                return res;
            }
        }
        catch (Exception e)
        {

        }
        return null;
    }

    /**
     * The earlier of two found positions, where -1 means not found
     */
    public static int nearest(int found, int other)
    {
        // The value -1 means not found and never wins: nearest(10, 4) is 4, nearest(-1, 7) is 7,
        // and nearest(5, -1) is 5.
        return other >= 0 && (found < 0 || other < found) ? other : found;
    }

    public String getContent()
    {
        if (content == null)
        {
            // The copy is made once; later edits to source inside the range are not reflected.
            content = source.substring(start, end);
        }
        return content;
    }

    public String getLowerContent()
    {
        if (lowerContent != null)
        {
            return lowerContent;
        }
        String content = getContent();
        if (content == null)
        {
            return null;
        }
        lowerContent = content.toLowerCase();
        return lowerContent;
    }


    public int getStart()
    {
        return start;
    }


    /**
     * Read parameter value from a single quoted string
     */
    public Entry getSingleQuotedParam(String attribName, String parameter)
    {
        // For onclick="go('page.html')" and parameter "go", the first quote after "go" sits at 3,
        // so start becomes 4 and the next quote is at 13. That gives "page.html" at the attribute
        // position + 4. An empty pair '' gives null, because stop must be greater than start.
        try
        {
            Entry e = findAttribute(attribName);

            if (e == null || parameter == null)
            {
                return null;
            }
            int start = e.value.indexOf(parameter);
            if (start < 0)
            {
                return null;
            }
            start = e.value.indexOf('\'', start + parameter.length());
            if (start < 0)
            {
                return null;
            }
            int stop = e.value.indexOf('\'', ++start);

            if (stop > start)
            {
                return new Entry(e.position + start, e.value.substring(start, stop));
            }
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    /**
     * Reads the value of a parameter inside an attribute, up to the next '&amp;'
     */
    public Entry getAmpersandParam(String attribName, String parameter)
    {
        try
        {
            Entry entry = findAttribute(attribName);
            if (entry == null || parameter == null)
            {
                return null;
            }

            // For href="view?id=42&x=1" and parameter "id", the first "id" is at 5 and '=' at 7,
            // so the value starts at 8. The '&' at 10 ends it and gives "42". Without a later '&',
            // the rest of the value is returned.
            int start = entry.value.indexOf(parameter);
            if (start < 0)
            {
                return null;
            }

            start = entry.value.indexOf('=', start + parameter.length());

            if (start < 0)
            {
                return null;
            }

            start++;
            int stop = entry.value.indexOf('&', start);

            if (stop >= start)
            {
                return new Entry(entry.position + start, entry.value.substring(start, stop));
            }
            return new Entry(entry.position + start, entry.value.substring(start));
        }
        catch (Exception ignore)
        {
        }
        return null;
    }

    /**
     * Read next text portion without any whitespace
     */
    public String readWord(boolean lowerCase)
    {
        // Text ranges and empty ranges give null; for tags the result is the leading run up to the
        // first whitespace, such as "img".
        if (kind == HtmlParser.TYPE_TEXT)
        {
            return null;
        }
        if (start == end || source == null)
        {
            return null;
        }
        int i = start;

        // The do loop always takes the first character, even if it is whitespace.
        do
        {
            i++;
        }
        while (i < end && !StringUtils.isWhitespace(source.charAt(i)));
        if (lowerCase)
        {
            return source.substring(start, i).toLowerCase();
        }
        return source.substring(start, i);
    }

    public boolean isEmptyRange()
    {
        return end <= start;
    }


    public Entry getNameToken()
    {

        // Start and end tag ranges exclude the brackets, so the range is widened to include them.
        // For start tags, start - 1 reaches '<'; for end tags, start - 2 reaches "</", since the
        // parser stepped past '/'. end + 1 takes the closing '>'. The Entry position is the offset
        // of '<'.
        switch (kind)
        {

            case HtmlParser.TYPE_START_TAG:
                Entry entry;
                if (source.charAt(end - 1) == '/')
                {
                    entry = new Entry(start - 1, source.substring(start - 1, end + 1));
                }
                else
                {
                    entry = new Entry(start - 1, source.substring(start - 1, end + 1));
                }

                return entry;

            case HtmlParser.TYPE_END_TAG:
                return new Entry(start - 2, source.substring(start - 2, end + 1));

            case HtmlParser.TYPE_TEXT:
                return new Entry(start, source.substring(start, end));
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Puts back the brackets that tag ranges leave out; text ranges are returned as they are.
        switch (kind)
        {
            case HtmlParser.TYPE_START_TAG:
                return "<" + getContent() + ">";
            case HtmlParser.TYPE_END_TAG:
                return "</" + getContent() + ">";
            case HtmlParser.TYPE_TEXT:
                return getContent();
        }
        return "";
    }
}
