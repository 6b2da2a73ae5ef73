package app.offline.page;

import app.download.DownloadRequest;

import offline.net.CacheResult;
import offline.net.NetworkUtil;

import java.net.URL;

/**
 * Single pass over the loaded text with position as the cursor. No tree is built; subclasses see
 * tags and text only through the callbacks.
 */
public abstract class HtmlParser extends WebResource
{
    static final int TYPE_START_TAG = 0;
    static final int TYPE_END_TAG = 1;
    static final int TYPE_TEXT = 2;

    protected URL requestUrl;
    protected int position = 0;
    protected boolean inScript;
    private boolean done = false;
    protected boolean pendingText = false;

    /**
     * Skips the comment section starting with &lt;!-- and
     * ending with --&gt;
     *
     * @param html - HTML String
     */
    private void skipComment(StringBuilder html)
    {
        // An unterminated comment consumes the rest of the input.
        int end1 = html.indexOf("-->", position);

        if (end1 < 0)
        {
            position = html.length();
            return;
        }

        position = end1 + 3;
    }


    /**
     * Fires handleText method
     *
     * @param html
     * @return   false if no more text boundaries (<)
     */
    private boolean readText(StringBuilder html)
    {

        int end;
        int m = 0;
        int m2 = 0;

        end = html.indexOf("<", position);
        // Inside a script, text ends at "</script>" written in all lower or all upper case only.
        // If neither is found, end becomes -1 and the rest is consumed.
        if (end > 0 && inScript)
        {
            m = html.indexOf("</script>", position);
            m2 = html.indexOf("</SCRIPT>", position);
            end = m < 0 ? m2 : m;
        }

        if (end < 0)
        {

            position = html.length();
            return false;
        }
        // Text is reported only when a subclass has set pendingText, and the flag is cleared after
        // each report.
        if (pendingText)
        {
            handleText(new HtmlTag(TYPE_TEXT, html, position, end));
            pendingText = false;
        }
        position = end + 1;

        return true;
    }


    /**
     * position indicates the starting index of tag.
     * <p>
     * readTag searches for the ending tag,  makes a HtmlTag object
     * and calls handleStartTag or handleEndTag methods with that
     * created HtmlTag object
     *
     * @param type
     * @param html
     */
    private void readTag(int type, StringBuilder html)
    {
        int end;
        end = html.indexOf(">", position);
        if (end < 0)
        {
            position = html.length();
            return;
        }
        int myLimit = Math.min(end - position, 100);
        // only the first 100 characters of the tag are lowercased
        String check = html.substring(position, position + myLimit).toLowerCase();
        // Only tags whose lowercased text starts with one of these prefixes get a callback. These
        // are prefix matches, so "a" also covers "abbr" and "p" also covers "pre". Any other tag
        // gets one only if "background" appears after its first character. Because only the first
        // 100 characters are checked, a later "background" is missed.
        if (check.startsWith("a")
                || check.startsWith("script")
                || check.startsWith("img")
                || check.startsWith("link")
                || check.startsWith("frame")
                || check.startsWith("base")
                || check.startsWith("style")
                || check.startsWith("param")
                || check.startsWith("embed")
                || check.startsWith("iframe")
                || check.startsWith("object")
                || check.startsWith("meta")
                || check.startsWith("div")
                || check.startsWith("span")
                || check.startsWith("head")
                || check.startsWith("title")
                || check.startsWith("area")
                || check.startsWith("td")
                || check.startsWith("video")
                || check.startsWith("source")
                || check.startsWith("p")
                || check.startsWith("amp-img")
                || check.startsWith("amp-list")
                || check.indexOf("background") > 0)
        {
            HtmlTag tag = new HtmlTag(type, html, position, end);

            if (type == TYPE_START_TAG)
            {
                handleStartTag(tag);

            }
            else
            {
                handleEndTag(tag);
            }
        }
        position = end + 1;
    }


    public boolean isDone()
    {
        return done;
    }

    /**
     * url is the normalized base of the request, and it is replaced by result.redirectUrl when the
     * result carries one. The type comes from the path extension or the result. Scripts whose URL
     * contains "jquery" are not parsed. A null result is returned as is.
     */
    protected CacheResult load(DownloadRequest request, long lastSuccessLoadDate)
    {
        requestUrl = request.url;
        url = NetworkUtil.normalizeBaseUrl(requestUrl);
        content = new StringBuilder(4096);
        CacheResult result = NetworkUtil.fetchPage(
                request.url,
                lastSuccessLoadDate,
                content,
                request.cacheFile,
                cookies,
                request.settings,
                request.userInfo,
                request.referer);

        if (result == null)
        {
            return null;
        }

        cookies = result.cookies;
        charset = result.charset;

        if (result.redirectUrl != null)
        {
            url = NetworkUtil.normalizeBaseUrl(result.redirectUrl);

            setLocation(result.redirectUrl.toString());
        }
        if (!isEmpty())
        {
            String lowerLinkName = request.url.getPath().toLowerCase();

            if (lowerLinkName.endsWith(".css") || result.isCss())
            {
                parseCss(content);

            }
            else if (lowerLinkName.endsWith(".js") || result.isJavascript())
            {
                if (!request.url.toString().contains("jquery"))
                {
                    parseScript(content);
                }
            }
            else if (result.mimeType == null || result.isHtml())
            {
                parseHtml(content);
            }
        }

        return result;
    }


    /**
     * Walks the markup after the first "&lt;": skips comments starting with !--,
     * reads end tags (starting with /) and start tags, and reads the text
     * found between them.
     *
     * @param html
     */
    protected void parseHtml(StringBuilder html)
    {
        // With no '<' at all, indexOf returns -1, so scanning starts at 0.
        position = html.indexOf("<") + 1;
        int length = html.length();
        while (position < length)
        {
            if (position + 3 < length && html.charAt(position) == '!'
                    && html.charAt(position + 1) == '-' && html.charAt(position + 2) == '-')
            {
                position += 3;

                skipComment(html);

            }
            else if (html.charAt(position) == '/')
            {
                position++;
                readTag(TYPE_END_TAG, html);
            }
            else
            {
                readTag(TYPE_START_TAG, html);
            }
            // After a tag, position is just past '>'. Any character other than '<' there starts a
            // text piece.
            if (position < length && html.charAt(position) != '<')
            {
                if (!readText(html))
                {
                    return;
                }
            }
            else
            {
                position++;
            }
        }
    }

    /**
     * It just calls handleText
     *
     * @param html
     */
    protected void parseCss(StringBuilder html)
    {
        HtmlTag tag = new HtmlTag(TYPE_TEXT, html, 0, html.length());
        handleText(tag);
    }

    /**
     * Marks the content as script and calls handleText
     *
     * @param html
     */
    protected void parseScript(StringBuilder html)
    {
        HtmlTag tag = new HtmlTag(TYPE_TEXT, html, 0, html.length());
        inScript = true;
        handleText(tag);

    }
}
