/*
 * Holds the state a page parser carries between a download and its callbacks: base URL, charset,
 * cookies, the downloaded text and any redirect target. Subclasses receive tag, end-tag and
 * content tokens through three abstract callbacks. The output buffer starts null, so getOutput
 * returns null and isEmpty returns true until a subclass fills it.
 */
package it.bridelin.offline.common.parser;

import java.io.File;
import java.net.URL;

public abstract class BaseHtmlParser {

    protected URL baseUrl;

    protected String charset = null;

    protected String cookies = null;

    /**
     * FastHtmlParser fills this with the fetched text, and the tokens it hands to the callbacks
     * are ranges of this same builder.
     */
    protected StringBuilder output = null;

    protected File root = null;

    protected String redirectedTo = null;

    public String getCharset() {
        return this.charset;
    }

    public String getCookies() {
        return this.cookies;
    }

    public String getOutput() {
        if (output != null)
            return output.toString();
        else
            return null;
    }

    public String getRedirectedTo() {
        return redirectedTo;
    }

    public boolean isEmpty() {
        if (output == null || output.length() == 0)
            return true;
        else
            return false;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setCookies(String cookies) {
        this.cookies = cookies;
    }

    public void setRedirectedTo(String redirectedTo) {
        this.redirectedTo = redirectedTo;
    }

    /** Method to override for developing parser */
    public abstract void processContent(BaseHtmlToken token);

    /** Method to override for developing parser */
    public abstract void processEndTag(BaseHtmlToken token);

    /** Method to override for developing parser */
    public abstract void processTag(BaseHtmlToken token);

}
