/*
 * Downloads a link into the output buffer and routes it by kind. CSS and JavaScript go to
 * processContent as one whole-buffer token, and HTML is walked by a cursor that hands matching
 * tags and end tags to the callbacks. Text between tags is passed on only when processNextContent
 * is true, and it is cleared after each use, so a subclass must set it again for each piece of
 * text it wants. inScript makes content run to the closing script tag.
 */
package it.bridelin.offline.common.parser;

import it.bridelin.offline.common.PoolLink;
import it.bridelin.offline.common.util.WebContentRet;
import it.bridelin.offline.common.util.WebUtil;

import java.net.URL;

public abstract class FastHtmlParser extends BaseHtmlParser {

    protected URL currentUrl; // Urlcorrente

    /** Cursor position */
    protected int cursor = 0;

    /** Content from cache */
    private boolean inCache = false;

    /** Status for processing (or not) next content */
    protected boolean processNextContent = false;

    /**
     * Set by parseJs; while true, handle_content ends text at a closing script tag rather than at
     * the next '<'.
     */
    protected boolean inScript;

    /**
     * Returns true if Url was downloaded from cache
     *
     * @return boolean
     */
    public boolean isInCache() {
        return inCache;
    }

    /**
     * The base URL comes from the link, then from the redirect target if there is one. Cookies and
     * charset are replaced from the result. A null download result returns null. URLs containing
     * jquery, and non-HTML MIME types, are returned unparsed; a null MIME type is parsed as HTML.
     */
    protected WebContentRet parse(PoolLink link, long ut) {

        currentUrl = link.url;

        baseUrl = WebUtil.getBaseUrl(currentUrl);

        output = new StringBuilder(4096);
        // Scarico il link
        WebContentRet ret = WebUtil.getStringWebContent(link.url, ut, output, link.f, cookies, link.lo, link.userInfo, link.referer);
        if (ret == null)
            return null;
        cookies = ret.cookies;
        charset = ret.charset;

        if (ret.redirectUrl != null) {
            baseUrl = WebUtil.getBaseUrl(ret.redirectUrl);
            setRedirectedTo(ret.redirectUrl.toString());
        }
        if (!isEmpty()) {
            // Processo l'outputtato
            String ts = link.url.getPath().toLowerCase();
            if ((ts.endsWith(".css") || ret.isCSS())) {
                parseCss(output);
            } else if (ts.endsWith(".js") || ret.isJavascript()) {
                if (link.url.toString().contains("jquery")) // jQuery is left unprocessed
                    return ret;
                parseJs(output);
            } else {
                if (ret.mimeType != null && !ret.isHtml()) // Niente processo binario
                    return ret;
                parse(output);
            }
        }

        return ret;
    }

    protected void parseCss(StringBuilder sb) {
        int length = sb.length();
        BaseHtmlToken token = new BaseHtmlToken(BaseHtmlToken.CONTENT, sb, 0, length);
        processContent(token);
    }

    protected void parseJs(StringBuilder sb) {
        int length = sb.length();
        BaseHtmlToken token = new BaseHtmlToken(BaseHtmlToken.CONTENT, sb, 0, length);
        inScript = true;
        processContent(token);
    }
        
    protected void parse(StringBuilder sb) {

        // Start cursor
        cursor = sb.indexOf("<") + 1;

        final int length = sb.length();
        int type;
        while (cursor < length) {
            // Comment
            if ((cursor + 3) < length) {
                if (sb.charAt(cursor) == '!' && sb.charAt(cursor + 1) == '-' && sb.charAt(cursor + 2) == '-') {
                    // COMMENT!!!
                    cursor += 3;
                    handle_comment(sb);
                } else if (sb.charAt(cursor) == '/') {
                    type = BaseHtmlToken.ENDTAG;
                    cursor++;
                    handle_tag(type, sb);
                } else {
                    type = BaseHtmlToken.TAG;
                    handle_tag(type, sb);
                }
            } else if (sb.charAt(cursor) == '/') {
                type = BaseHtmlToken.ENDTAG;
                cursor++;
                handle_tag(type, sb);
            } else {
                type = BaseHtmlToken.TAG;
                handle_tag(type, sb);
            }
        
            // handle_tag leaves the cursor just past '>'. Any other character there starts
            // content; a '<' is stepped over. Example: for <p>hi</p>, the tag ends at 2, the
            // cursor moves to 3 ('h'), and the content runs to the '<' at 5. The cursor then sits
            // at 6 on '/', the end tag closes at 8, and the cursor reaches 9, the length.
            if (cursor < length && sb.charAt(cursor) != '<') { // Content
                if (!handle_content(sb))
                    return;
            } else
                cursor++;
        }
        
    }

    private void handle_comment(StringBuilder sb) {
        int posFine = sb.indexOf("-->", cursor);
        if (posFine < 0) {
            cursor = sb.length();
            return;
        } else
            cursor = posFine + 3;
    }

    private boolean handle_content(StringBuilder sb) {
        BaseHtmlToken token;
        int newCursor;
        newCursor = sb.indexOf("<", cursor);
        // Only the all-lowercase and all-uppercase closing tags are searched; if neither is found,
        // newCursor is -1 and parsing stops.
        if (newCursor > 0 && inScript) {
            newCursor = sb.indexOf("</script>", cursor);
            if (newCursor < 0)
                newCursor = sb.indexOf("</SCRIPT>", cursor);
        }
        if (newCursor < 0) {
            cursor = sb.length();
            return false;
        } else {
            if (processNextContent) {
                token = new BaseHtmlToken(BaseHtmlToken.CONTENT, sb, cursor, (newCursor));
                processContent(token);
                processNextContent = false;
            }
            // Leaves the cursor one past '<', where parse expects the next tag name.
            cursor = newCursor + 1;
            return true;
        }
    }

    private void handle_tag(int type, StringBuilder sb) {
        int end = sb.indexOf(">", cursor);
        if (end < 0) { // cursor = length
            cursor = sb.length();
            return;
        }

        // Check this a link
        String ts = sb.substring(cursor, cursor + Math.min(end - cursor, 100)).toLowerCase();
        // These are plain prefix tests, so a also matches abbr and p matches pre. The background
        // test needs the word after index 0. Tags that match none of them are skipped, but the
        // cursor still moves past '>'.
        if (ts.startsWith("a") || ts.startsWith("script") || ts.startsWith("img") || ts.startsWith("link") || ts.startsWith("frame") || ts.startsWith("base")
                || ts.startsWith("style") || ts.startsWith("param") || ts.startsWith("embed") || ts.startsWith("iframe") || ts.startsWith("object")
                || ts.startsWith("meta") || ts.startsWith("div") || ts.startsWith("span") || ts.startsWith("head") || ts.startsWith("title")
                || ts.startsWith("area") || ts.startsWith("td") || ts.startsWith("video") || ts.startsWith("source") || ts.startsWith("p") 
                || ts.startsWith("amp-img") || ts.startsWith("amp-list") || ts.indexOf("background") > 0) {

            BaseHtmlToken token = new BaseHtmlToken(type, sb, cursor, end);
            if (type == BaseHtmlToken.TAG)
                processTag(token);
            else
                processEndTag(token);
        }

        // Updating cursor
        cursor = end + 1;
    }
}
