/*
 * Checks that HtmlTag, the page rewriter's tag, and BaseHtmlToken, the older parser's token, read
 * attributes by the same rules. The rules are whole-name matching, unquoted values ending at the
 * first blank, case-blind prefix searches, empty parameters read as "", the name token ending at
 * its bracket, and bounds clamped to the buffer. Most cases are asserted on both classes with the
 * same markup.
 */
package app.offline.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import it.bridelin.offline.common.parser.BaseHtmlToken;

import java.util.ArrayList;

import org.junit.Test;

/** The attribute rules of the page rewriter's tag and of the older parser's token. */
public class HtmlTagTest {

    /**
     * Start index 1 skips the '<' and the end is the first '>', so "<head>" spans 1 to 5.
     */
    private static HtmlTag tag(String html) {
        return new HtmlTag(HtmlParser.TYPE_START_TAG, new StringBuilder(html), 1, html.indexOf('>'));
    }

    private static BaseHtmlToken token(String html) {
        return new BaseHtmlToken(BaseHtmlToken.TAG, new StringBuilder(html), 1, html.indexOf('>'));
    }

    @Test
    public void anAttributeIsFoundByItsWholeNameAndItsValueEndsAtTheFirstBlank() {
        HtmlTag meta = tag("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        assertEquals("text/html; charset=utf-8", meta.getAttribute("content"));
        // "data-src" comes first and must not match "src", so only the whole attribute name
        // counts.
        assertEquals("b.png", tag("<img data-src=\"a.png\" src=\"b.png\">").getAttribute("src"));
        // The value is unquoted, so it stops at the tab rather than running into "alt".
        assertEquals("a.png", tag("<img src=a.png\talt=\"x y\">").getAttribute("src"));
        assertEquals("text/html; charset=utf-8", token("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">").getAttribute("content"));
        assertEquals("a.png", token("<img src=a.png\nalt=\"x y\">").getAttribute("src"));
        // "DATA-B" is found by the prefix "data-", so the prefix search ignores case.
        ArrayList found = tag("<div data-a=\"1\" DATA-B=\"2\">").findAttributes("data-");
        assertEquals(2, found.size());
        assertEquals(2, token("<div data-a=\"1\" DATA-B=\"2\">").getAttributesPos("data-").size());
    }

    @Test
    public void anEmptyParameterReadsAsEmpty() {
        // The parameter is followed at once by "&amp;", so its value is "" rather than null or the
        // text after it.
        assertEquals("", tag("<embed flashvars=\"configFilename=&amp;a=1\">").getAmpersandParam("flashvars", "configFilename").value);
        assertEquals("", token("<a href=\"x.php?id=&t=2\">").getSubAttributeUrlParamPos("href", "id").value);
    }

    @Test
    public void theTagTokenEndsAtItsBracketAndOutOfRangeBoundsAreClamped() {
        assertEquals("<head>", tag("<head>").getNameToken().value);
        // '>' sits at index 4, so the token is "<br/>" and the trailing "/x" is left out.
        assertEquals("<br/>", tag("<br/>/x").getNameToken().value);
        assertEquals("<head>", token("<head>").getTagPos().value);
        assertEquals("<br/>", token("<br/>/x").getTagPos().value);
        // The end of 10 lies past the 3-character buffer and is clamped to its length.
        assertEquals("abc", new HtmlTag(HtmlParser.TYPE_TEXT, new StringBuilder("abc"), 0, 10).getContent());
        assertEquals("abc", new BaseHtmlToken(BaseHtmlToken.CONTENT, new StringBuilder("abc"), 0, 10).getContent());
        // A null buffer makes the lookup return null instead of throwing.
        assertNull(new HtmlTag(HtmlParser.TYPE_TEXT, null, 0, 0).getAttribute("src"));
        assertNull(new BaseHtmlToken(BaseHtmlToken.CONTENT, null, 0, 0).getAttribute("src"));
    }
}
