/*
 * Holds the state of one fetched resource: its base URL, charset, cookies, raw content buffer,
 * file and redirect location. It also declares the three callbacks a parser calls for text, end
 * tags and start tags. HtmlParser.load fills these fields before it parses.
 */
package app.offline.page;

import java.io.File;
import java.net.URL;

public abstract class WebResource
{
    protected URL url;
    protected String charset = null;
    protected String cookies = null;
    protected StringBuilder content = null;
    protected File file = null;
    protected String location = null;

    public abstract void handleText(HtmlTag tag);

    public abstract void handleEndTag(HtmlTag tag);

    public abstract void handleStartTag(HtmlTag tag);

    public String getCharset()
    {
        return charset;
    }

    public String getCookies()
    {
        return cookies;
    }

    public String getContent()
    {
        if (content != null)
        {
            return content.toString();
        }
        return null;
    }

    public String getLocation()
    {
        return location;
    }

    public boolean isEmpty()
    {
        // True for a null buffer and for an empty one; load skips parsing in either case.
        return content == null || content.length() == 0;
    }

    public void setCookies(String cookies)
    {
        this.cookies = cookies;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

}
