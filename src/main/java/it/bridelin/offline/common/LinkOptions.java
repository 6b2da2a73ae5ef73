/*
 * Holds the crawl settings for one saved site and converts them to and from a single
 * semicolon-separated option string that starts with a version token. Each setting is a
 * three-letter prefix followed by its value, such as IMG1 or DEP2. getOptionString writes these
 * tokens, and setOptionString parses them back onto the current fields, so a missing token leaves
 * its field unchanged. isValidLink and isValidLinkForImg use the media, image and include/exclude
 * settings to decide whether a URL may be fetched. getUserAgentString turns a stored preset name
 * into a full user-agent header value.
 */
package it.bridelin.offline.common;

import it.bridelin.offline.common.util.Formatta;
import offline.net.NetworkUtil;

import java.net.URL;
import java.util.StringTokenizer;

public class LinkOptions {

	/**
	 * Written first by getOptionString; when the string is parsed back, its V6 token matches no
	 * known prefix and is ignored.
	 */
	private static String OPT_VERSION = "V6;";
	
	private boolean downloadImages;
	
	private boolean checkImages;
	
	private boolean keepUpToDate;
	
	private boolean downloadFlash;
	
	private int maxLinks;
	
	private int depthLevel;
	
	private int maxLinksSite;
	
	private int maxImages;
	
	private boolean alsoExternal;
	
	private boolean enableJavascript;
	
	private boolean clearCache;
	
	private String userAgent;
	
	private String include;
	private String exclude;
	
	/**
	 * Defaults to true, but setOptionString sets it to false for strings that carry no ALO token.
	 */
	private boolean allowDeferred;
	
	private boolean recorded;
	
	public LinkOptions() {
		setDefault();
	}
	
	/**
	 * Reads the character after the three-letter prefix: IMG1 gives true, while IMG0 or a bare IMG
	 * gives false.
	 */
	private boolean getBoolean(String s) {
		return s.substring(3).startsWith("1");
	}
	
	/**
	 * Parses everything after the prefix, so MAX25 gives 25; a bare MAX or a non-numeric tail such
	 * as MAXx yields 0 instead of throwing.
	 */
	private int getInt(String s) {
		try {
			return Integer.parseInt(s.substring(3));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private String getString(String s) {
		return s.substring(3);
	}
	
	
	/**
	 * Replaces every semicolon with a comma so that include and exclude text cannot split into
	 * extra tokens inside the semicolon-separated option string; null passes through.
	 */
	public static String pulisci(String s) {
		if (s == null)
			return null;
		return s.replace(';', ',');
	}
	
	/**
	 * Returns 0 for null, empty or blank input and for anything Integer.parseInt rejects. The trim
	 * is used only for the emptiness test, so " 3" still fails parsing and gives 0.
	 */
	public static int transformString(String numOfLevels) {
		if (numOfLevels != null && numOfLevels.trim().length() != 0) {
			try {
				return Integer.parseInt(numOfLevels);
			} catch (NumberFormatException e) {
				// Do nothing
			}
		}
		return 0;
	}
	

	public int getDepthLevel() {
		return depthLevel;
	}
	
	public String getExclude() {
		return pulisci(exclude);
	}
	
	public String getInlude() {
		return include;
	}
	
	public int getMaxImages() {
		return maxImages;
	}
	
	public int getMaxLinks() {
		return maxLinks;
	}
	
	public int getMaxLinksSite() {
		return maxLinksSite;
	}
	
	/**
	 * Fields are written in a fixed order after the version token, and include, exclude and
	 * userAgent are left out when empty. With defaults, no filters and clearCache false, the
	 * result is V6;IMG1;CHK0;MAX0;UTD1;DEP1;MAS0;MAI0;FLH0;EXT0;JAV1;CCB0;ALO1;REC0;
	 */
	public String getOptionString() {
		StringBuilder sb = new StringBuilder(OPT_VERSION);
		sb.append(this.downloadImages ? "IMG1" : "IMG0").append(";");
		sb.append(this.checkImages ? "CHK1" : "CHK0").append(";");
		sb.append("MAX" + this.maxLinks).append(";");
		sb.append(this.keepUpToDate ? "UTD1" : "UTD0").append(";");
		sb.append("DEP" + this.depthLevel).append(";");
		sb.append("MAS" + this.maxLinksSite).append(";");
		sb.append("MAI" + this.maxImages).append(";");
		if (!Formatta.isEmpty(include))
			sb.append("INC" + this.include).append(";");
		if (!Formatta.isEmpty(exclude))		
			sb.append("EXC" + this.exclude).append(";");
		sb.append(this.downloadFlash ? "FLH1" : "FLH0").append(";");
		sb.append(this.alsoExternal ? "EXT1" : "EXT0").append(";");
		sb.append(this.enableJavascript ? "JAV1" : "JAV0").append(";");
		sb.append(this.clearCache ? "CCB1" : "CCB0").append(";");
		if (!Formatta.isEmpty(this.userAgent))
			sb.append("UAG" + this.userAgent).append(";");
		sb.append(this.allowDeferred ? "ALO1" : "ALO0").append(";");
		sb.append(this.recorded ? "REC1" : "REC0").append(";");
		return sb.toString();
	}
	
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Maps a stored preset name to a full header string by exact, case-sensitive comparison. Null,
	 * "Default" and any name not listed return null. Two of the presets map to the same string.
	 */
	public String getUserAgentString() {
		if (userAgent == null || userAgent.equals("Default"))
			return null;
		
		if (userAgent.equals("Internet Explorer"))
			return "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 7.1; Trident/5.0)";
		
		if (userAgent.equals("Firefox"))
			return "Mozilla/5.0 (X11; U; Linux i586; en-US; rv:5.0) Gecko/20100101 Firefox/5.0";
		
		if (userAgent.equals("Chrome"))
			return  "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36";
		
		if (userAgent.equals("Safari"))
			return "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.20.25 (KHTML, like Gecko) Version/5.0.3 Safari/533.19.4";
		
		if (userAgent.equals("iPhone"))
			return "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
		
		if (userAgent.equals("iPad"))
			return "Mozilla/5.0 (iPad; U; CPU OS 3_2_1 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Mobile/7B405";
	
		if (userAgent.equals("Desktop"))
			return "Mozilla/5.0 (X11; U; Linux i586; en-US; rv:5.0) Gecko/20100101 Firefox/5.0";
		
		if (userAgent.equals("IE Mobile"))
			return "Mozilla/5.0 (compatible; MSIE 9.0; Windows Phone OS 7.5; Trident/5.0; IEMobile/9.0)";
		
		if (userAgent.equals("Opera Mini"))
			return "Opera/9.80 (J2ME/MIDP; Opera Mini/9.80 (J2ME/22.478; U; en) Presto/2.5.25 Version/10.54";
		
		if (userAgent.equals("GoogleBot"))
			return "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
		
		return null;
	}

	public boolean isAllowDeferred() {
		return allowDeferred;
	}
	
	public boolean isAlsoExternal() {
		return alsoExternal;
	}
	
	public boolean isCheckImages() {
		return checkImages;
	}
	
	public boolean isClearCache() {
		return clearCache;
	}
	
	public boolean isDownloadFlash() {
		return downloadFlash;
	}
	
	public boolean isDownloadImages() {
		return downloadImages;
	}
	
	public boolean isEnableJavascript() {
		return enableJavascript;
	}
	
	public boolean isKeepUpToDate() {
		return keepUpToDate;
	}
	
	public boolean isRecorded() {
		return recorded;
	}
	
	/**
	 * Checks run in order: null is rejected, then audio and video links when downloadFlash is off,
	 * then image links when downloadImages is off. Only after that do the include and exclude
	 * lists apply.
	 */
	public boolean isValidLink(String link) {
		if (link == null)
			return false;
		if (!this.downloadFlash && (NetworkUtil.isAudioFile(link) || NetworkUtil.isVideoFile(link)))
			return false;
		
		if (!this.downloadImages && NetworkUtil.isImageUrl(link))
			return false;
		if (Formatta.isEmpty(include) && Formatta.isEmpty(exclude))
			return true;
		
		// Matching is case-insensitive because both the link and the filter lists are lowercased.
		link = link.toLowerCase();

		boolean res = true;
		// Include is a space-separated list of substrings, and the link must contain at least one
		// of them. For include "news sport", a link ending in /Sport/ passes on the second token.
		// Repeated spaces produce no empty tokens.
		if (!Formatta.isEmpty(include)) {
			res = false;
			StringTokenizer st = new StringTokenizer(include.toLowerCase(), " ");
			while (st.hasMoreTokens() && !res) {
				if (link.contains(st.nextToken()))
					res = true;
			}
		}
		// Exclude runs only for links that passed include, and any contained token rejects the
		// link.
		if (res && !Formatta.isEmpty(exclude)) {
			StringTokenizer st = new StringTokenizer(exclude.toLowerCase(), " ");
			while (st.hasMoreTokens() && res) {
				if (link.contains(st.nextToken()))
					res = false;
			}			
		}
		return res;
	}
	
	public boolean isValidLink(URL link) {
		if (link == null)
			return false;
		return this.isValidLink(link.toString());
	}
	
	/**
	 * Applies only the audio/video filter; downloadImages and the include/exclude lists are not
	 * consulted here.
	 */
	public boolean isValidLinkForImg(URL link) {
		if (link == null)
			return false;
		if (!this.downloadFlash) {
			String l = link.toString();
			if (NetworkUtil.isAudioFile(l) || NetworkUtil.isVideoFile(l))
				return false;
		}
		return true;
	}
	
	public void setAllowDeferred(boolean allowDeferred) {
		this.allowDeferred = allowDeferred;
	}
	
	public void setAlsoExternal(boolean alsoExternal) {
		this.alsoExternal = alsoExternal;
	}
	
	public void setCheckImages(boolean checkImages) {
		this.checkImages = checkImages;
	}
	
	public void setClearCache(boolean clearCache) {
		this.clearCache = clearCache;
	}
	
	/**
	 * Resets the crawl flags and limits, but leaves include, exclude and clearCache holding
	 * whatever they had.
	 */
	public void setDefault() {
		this.downloadImages = true;
		this.checkImages = false;
		this.keepUpToDate = true;
		this.downloadFlash = false;
		this.maxLinks = 0;
		this.depthLevel = 1;
		this.maxLinksSite = 0;
		this.maxImages = 0;
		this.alsoExternal = false;
		this.enableJavascript = true;
		this.userAgent = null;
		this.allowDeferred = true;
		this.recorded = false;
	}
	
	public void setDepthLevel(int depthLevel) {
		this.depthLevel = depthLevel;
	}
	
	public void setDownloadFlash(boolean downloadFlash) {
		this.downloadFlash = downloadFlash;
	}
	
	public void setDownloadImages(boolean downloadImages) {
		this.downloadImages = downloadImages;
	}
	
	public void setEnableJavascript(boolean enableJavascript) {
		this.enableJavascript = enableJavascript;
	}
	
	public void setExclude(String exclude) {
		this.exclude = pulisci(exclude);
	}
	
	public void setInclude(String include) {
		this.include = pulisci(include);
	}
	
	public void setKeepUpToDate(boolean keepUpToDate) {
		this.keepUpToDate = keepUpToDate;
	}
	
	public void setMaxImages(int maxImages) {
		this.maxImages = maxImages;
	}
	
	public void setMaxLinks(int maxblocks) {
		this.maxLinks = maxblocks;
	}
	
	public void setMaxLinksSite(int maxLinksSite) {
		this.maxLinksSite = maxLinksSite;
	}
	
	public void setOptionString(String s) {
		if (s == null) {
			setDefault();
			return;
		}
		
		// A string with an ALO token overrides this inside the loop below. The search includes the
		// leading semicolon, which every ALO written by getOptionString has because it always
		// follows the version token.
		if (s.indexOf(";ALO") < 0) 
			this.setAllowDeferred(false); // Per settaggio vecchio sito, non aveva l'opzione
		
		// Each token is dispatched on its three-letter prefix, and unknown tokens, including the
		// version token, are skipped. MAX, MAS and MAI differ in their third letter, so the order
		// of the branches does not matter.
		StringTokenizer st = new StringTokenizer(s, ";");
		String opt ;
		while (st.hasMoreTokens()) {
			opt = st.nextToken();
			if (opt.startsWith("IMG")) {
				this.setDownloadImages(this.getBoolean(opt));
			} else if (opt.startsWith("CHK")) {
				this.setCheckImages(this.getBoolean(opt));
			} else if (opt.startsWith("FLH")) {
				this.setDownloadFlash(this.getBoolean(opt));
			} else if (opt.startsWith("MAX")) {
				this.setMaxLinks(this.getInt(opt));
			} else if (opt.startsWith("UTD")) {
				this.setKeepUpToDate(this.getBoolean(opt));
			} else if (opt.startsWith("DEP")) {
				this.setDepthLevel(this.getInt(opt));
			} else if (opt.startsWith("MAS")) {
				this.setMaxLinksSite(this.getInt(opt));
			}  else if (opt.startsWith("MAI")) {
				this.setMaxImages(this.getInt(opt));
			}  else if (opt.startsWith("INC")) {
				this.setInclude(this.getString(opt));
			}  else if (opt.startsWith("EXC")) {
				this.setExclude(this.getString(opt));
			}  else if (opt.startsWith("JAV")) {
				this.setEnableJavascript(this.getBoolean(opt));
			}  else if (opt.startsWith("CCB")) {
				this.setClearCache(this.getBoolean(opt));
			} else if (opt.startsWith("EXT")) {
				this.setAlsoExternal(this.getBoolean(opt));
			} else if (opt.startsWith("UAG")) {
				this.setUserAgent(this.getString(opt));
			} else if (opt.startsWith("ALO")) {
				this.setAllowDeferred(this.getBoolean(opt));
			} else if (opt.startsWith("REC")) {
				this.setRecorded(this.getBoolean(opt));
			}
		}
	}
	
	public void setRecorded(boolean recorded) {
		this.recorded = recorded;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Applies defaults first, so any setting missing from the string keeps its default value; a
	 * null string just reapplies the defaults.
	 */
	public LinkOptions(String s) {
		setDefault();
		setOptionString(s);
	}
}
