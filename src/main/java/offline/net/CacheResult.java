/*
 * Holds what a fetch reports about a cached response. The type tests read mimeType and return
 * false while it is null, and only the CSS test needs an exact match.
 */
package offline.net;

import java.net.URL;

public class CacheResult {

	public URL redirectUrl = null;
	public String mimeType;
	public String cookies = null;
	public String charset = null;
	
	public boolean isCss() {
		if (mimeType == null) {
			return false;
		}
		return mimeType.equals("text/css");
	}
	
	public boolean isHtml() {
		if (mimeType == null) {
			return false;
		}
		return mimeType.contains("html");
	}
	
	public boolean isJavascript() {
		if (mimeType == null) {
			return false;
		}
		return mimeType.contains("javascript");
	}
}
