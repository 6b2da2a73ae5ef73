/*
 * Holds the options for one download job, reads them from and writes them to one ';'-separated
 * string, and decides whether a URL passes them. Each field is a three-letter tag followed by its
 * value, such as DEP2 or IMG1. parse walks the tokens and calls the matching setter, and serialize
 * writes them back in a fixed order after the prefix. matchesFilters and isUrlAllowed apply the
 * media, image, include and exclude rules, while shouldFollow applies only the media rule.
 */
package app.download;

import java.net.URL;
import java.util.StringTokenizer;
import offline.net.NetworkUtil;
import offline.net.StringUtils;

public class DownloadSettings2 {
	
	/**
	 * Written at the front of every serialize result; parse never checks it, because its token V6
	 * matches no tag and is skipped.
	 */
	private static String settingsPrefix = "V6;";
	
	public DownloadSettings2(){
		this.reset();
	}
	
	
	/**
	 * A null string leaves the reset defaults, since parse resets again and returns.
	 */
	public DownloadSettings2 (String settings){
		this.reset();
		parse(settings);
	}
	
	/**
	 * Returns 0 for null, empty or blank input and for anything Integer.parseInt rejects. The
	 * blank test trims but the parse does not, so "12" gives 12 while " 12" or "1x" gives 0.
	 */
	public static int parseIntSafe(String s){
		
		int res = 0;
		try{
			if(s != null && s.trim().length()!=0){
				res = Integer.parseInt(s);
			
			}
		}catch(NumberFormatException e){
			
		}
		return res;
	}
	/**
	 * Reads the character after the three-letter tag: IMG1 gives true, while IMG0, IMGx or a bare
	 * IMG gives false.
	 */
	private boolean parseFlag(String tok){
		String sub = tok.substring(3);
		return sub.startsWith("1");
	}
	/**
	 * Parses everything after the tag: DEP3 gives 3, MAX-1 gives -1, and a bare DEP or DEPx gives
	 * 0 because the exception is swallowed.
	 */
	private int parseIntValue(String tok){
		String sub = tok.substring(3);
		int res = 0;
		try{
			res = Integer.parseInt(sub);
		}catch(NumberFormatException e){
			
		}
		return res;
	}
	/**
	 * A bare tag such as UAG yields the empty string, not null.
	 */
	private String parseText(String tok){
		String sub = tok.substring(3);
		return sub;
	}
	
	/**
	 * Turns every ';' into ',' so a stored filter cannot split the ';'-separated string that
	 * serialize writes and parse reads; "a;b" becomes "a,b", and null stays null.
	 */
	public static String toCommaList(String s){
		if(s == null) return null;
		return s.replace(';', ',');
	}
	public void setCheckEnabled(boolean checkEnabled) {
		this.checkEnabled = checkEnabled;
	}
	
	public void setCookieBlocking(boolean cookieBlocking) {
		this.cookieBlocking = cookieBlocking;
	}

	/**
	 * includeFilter, excludeFilter and cookieBlocking are not assigned here, so on a new object
	 * they hold null, null and false.
	 */
	public void reset(){
		images =true;
		checkEnabled = false;
		updateEnabled =true;
		flashEnabled=false;
		maxPages = 0;
	
		depth= 1;
		maxAssets = 0;
		maxImages=0;
		externalLinks = false;
		javascript = true;
		userAgent = null;
		allowOthers =true;
		recursive =false;
	}
	public void setDepth(int depth) {
		this.depth = depth;
	}
	public void setFlashEnabled(boolean flashEnabled) {
		this.flashEnabled = flashEnabled;
	}
	
	public void setImages(boolean images) {
		this.images = images;
	}
	
	public void setJavascript(boolean javascript) {
		this.javascript = javascript;
	}


	public void setExcludeFilter(String excludeFilter) {
		this.excludeFilter = toCommaList(excludeFilter);
	}

	public void setIncludeFilter(String includeFilter) {
		this.includeFilter = toCommaList(includeFilter);
	}
	
	public void setUpdateEnabled(boolean updateEnabled) {
		this.updateEnabled = updateEnabled;
	}

	public void setMaxImages(int maxImages) {
		this.maxImages = maxImages;
	}
	
	
	

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public void setMaxAssets(int maxAssets) {
		this.maxAssets = maxAssets;
	}

	/**
	 * Applies only the tags it finds, on top of the current values; a null string resets instead.
	 */
	public void parse(String settings){
		if(settings ==null){
			reset();
			return;
		}
		
		// Runs before the loop so that an ALO token found below still wins; a string without
		// ";ALO" gets allowOthers false rather than the reset default of true.
		if(settings.indexOf(";ALO")<0){
			setAllowOthers(false);
		}
		// StringTokenizer skips empty fields, so ";;" does no harm. Unknown tags are ignored, and
		// a repeated tag keeps its last value. No tag prefix starts another, so at most one branch
		// matches a token.
		StringTokenizer st = new StringTokenizer(settings,";");
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			if(tok.startsWith("IMG")){
				setImages(parseFlag(tok));
			} else if(tok.startsWith("CHK")){
				setCheckEnabled(parseFlag(tok));
			} else if(tok.startsWith("FLH")){
				setFlashEnabled(parseFlag(tok));
			} else if(tok.startsWith("MAX")){
				setMaxPages(parseIntValue(tok));
			} else if(tok.startsWith("UTD")){
				setUpdateEnabled(parseFlag(tok));
			} else if(tok.startsWith("DEP")){
				setDepth(parseIntValue(tok));
			} else if(tok.startsWith("MAS")){
				setMaxAssets(parseIntValue(tok));
			} else if(tok.startsWith("MAI")){
				setMaxImages(parseIntValue(tok));
			} else if(tok.startsWith("INC")){
				setIncludeFilter(parseText(tok));
			} else if(tok.startsWith("EXC")){
				setExcludeFilter(parseText(tok));
			} else if(tok.startsWith("JAV")){
				setJavascript(parseFlag(tok));
			} else if(tok.startsWith("CCB")){
				setCookieBlocking(parseFlag(tok));
			} else if(tok.startsWith("EXT")){
				setExternalLinks(parseFlag(tok));
			}else  if(tok.startsWith("UAG")){
				setUserAgent(parseText(tok));
			} else  if(tok.startsWith("ALO")){
				setAllowOthers(parseFlag(tok));
			}else  if(tok.startsWith("REC")){
				setRecursive(parseFlag(tok));
			}
		}
	}
	
	
	
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public int getDepth() {
		return depth;
	}
	public String getExcludeFilter() {
		return toCommaList(excludeFilter);
	}

	public String getIncludeFilter() {
		return includeFilter;
	}
	public int getMaxImages() {
		return maxImages;
	}
	
	public int getMaxPages() {
		return maxPages;
	}
	
	public int getMaxAssets() {
		return 	 maxAssets;
	}
	/**
	 * Writes fields in a fixed order, each followed by ';'. With the reset defaults and no filters
	 * or user agent the result is
	 * V6;IMG1;CHK0;MAX0;UTD1;DEP1;MAS0;MAI0;FLH0;EXT0;JAV1;CCB0;ALO1;REC0;.
	 */
	public String serialize(){
		StringBuilder build = new StringBuilder(settingsPrefix);
		build.append(images?"IMG1":"IMG0");
		build.append(";");
		build.append(checkEnabled?"CHK1":"CHK0");
		build.append(";");
		build.append("MAX"+maxPages);
		build.append(";");
		build.append(updateEnabled?"UTD1":"UTD0");
		build.append(";");
		build.append("DEP"+depth);
		build.append(";");
		build.append("MAS"+ maxAssets);
		build.append(";");
		build.append("MAI"+maxImages);
		build.append(";");
		// Blank filters and a blank user agent are left out, so parsing the result leaves those
		// fields of the target object as they were.
		if(!StringUtils.isBlank(includeFilter)){
			build.append("INC"+includeFilter);
			build.append(";");
		}
		if(!StringUtils.isBlank(excludeFilter)){
			build.append("EXC"+excludeFilter);
			build.append(";");
		}
		
		build.append(flashEnabled?"FLH1":"FLH0");
		build.append(";");
		build.append(externalLinks?"EXT1":"EXT0");
		build.append(";");
		build.append(javascript?"JAV1":"JAV0");
		build.append(";");
		build.append(cookieBlocking?"CCB1":"CCB0");
		build.append(";");
		
		
		if(!StringUtils.isBlank(userAgent)){
			build.append("UAG"+userAgent);
			build.append(";");
		}
		
		// ALO is written every time, so parse sees ";ALO" in any serialized string and applies
		// this value.
		build.append(allowOthers?"ALO1":"ALO0");
		build.append(";");
		build.append(recursive?"REC1":"REC0");
		build.append(";");
		return build.toString();
	}
	
	
	public String getUserAgent() {
		return userAgent;
	}
	
	/**
	 * Null or Default means no override. Each recognised preset name maps to one fixed header
	 * string, and any other name also returns null. The match is exact and case-sensitive.
	 */
	public String getBrowserUserAgent(){
		if(userAgent == null || userAgent.equals("Default")){
			return null;
		}
		
		
		if(userAgent.equals("Internet Explorer"))
			return "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 7.1; Trident/5.0)";
		if(userAgent.equals("Firefox"))
			return "Mozilla/5.0 (X11; U; Linux i586; en-US; rv:5.0) Gecko/20100101 Firefox/5.0"; //Firefox 5
		if(userAgent.equals("Chrome"))
			return "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36"; //Chrome 32
		if(userAgent.equals("Safari"))
			return "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/533.20.25 (KHTML, like Gecko) Version/5.0.3 Safari/533.19.4"; //Safari 5
		if(userAgent.equals("iPhone"))
			return "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
		if(userAgent.equals("iPad"))
			return "Mozilla/5.0 (iPad; U; CPU OS 3_2_1 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Mobile/7B405";
		if(userAgent.equals("Desktop"))
			return "Mozilla/5.0 (X11; U; Linux i586; en-US; rv:5.0) Gecko/20100101 Firefox/5.0"; //Firefox 5
		if(userAgent.equals("IE Mobile"))
			return "Mozilla/5.0 (compatible; MSIE 9.0; Windows Phone OS 7.5; Trident/5.0; IEMobile/9.0)";
		if(userAgent.equals("Opera Mini"))
			return "Opera/9.80 (J2ME/MIDP; Opera Mini/9.80 (J2ME/22.478; U; en) Presto/2.5.25 Version/10.54";
		if(userAgent.equals("GoogleBot"))
			return "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
		return null;
	}


	public boolean isAllowOthers() {
		return allowOthers;
	}
	public boolean isExternalLinks() {
		return externalLinks;
	}
	
	public boolean isCheckEnabled() {
		return checkEnabled;
	}
	
	public boolean isCookieBlocking() {
		return cookieBlocking;
	}
	
	public boolean isFlashEnabled() {
		return flashEnabled;
	}
	public boolean isImages() {
		return images;
	}
	
	public boolean isJavascript() {
		return javascript;
	}

	public boolean isUpdateEnabled() {
		return updateEnabled;
	}

	
	public boolean matchesFilters(String urlStr){
		if(urlStr ==null) return false;
		if(!flashEnabled){
			if(NetworkUtil.isAudioFile(urlStr) || NetworkUtil.isVideoFile(urlStr)){
				return false;
			}
		}
		if(!images && NetworkUtil.isImageUrl(urlStr) ){
			return false;
		}
		
		if(StringUtils.isBlank(includeFilter) && StringUtils.isBlank(excludeFilter)){
			return true;
		}
		
		
		urlStr = urlStr.toLowerCase();
		boolean matched = true;
		if(!StringUtils.isBlank(includeFilter)){
			StringTokenizer st = new StringTokenizer(includeFilter.toLowerCase()," ");
			matched = false;
			while(st.hasMoreTokens() && !matched){
				if(urlStr.contains(st.nextToken())){
					matched = true;
				}
			}
		}
		// Exclusion is checked only for URLs that passed the include step, and one matching word
		// is enough to reject.
		if(matched && !StringUtils.isBlank(excludeFilter)){
			StringTokenizer st = new StringTokenizer(excludeFilter.toLowerCase()," ");
			
			while(st.hasMoreTokens() && matched){
				if(urlStr.contains(st.nextToken())){
					matched = false;
				}
			}
		}
		
		return matched;
	}
	
	public boolean isUrlAllowed(URL url){
		if(url ==null ) return false;
	
		return matchesFilters(url.toString());
		
	}
	/**
	 * Unlike isUrlAllowed it ignores the image setting and both text filters, so only the media
	 * rule can refuse a non-null URL.
	 */
	public boolean shouldFollow(URL url) {
		if(url == null){
			return false;
		}
		
		if(!flashEnabled){
			String urlStr = url.toString();
			if(NetworkUtil.isAudioFile(urlStr) || NetworkUtil.isVideoFile(urlStr)){
				
				return false;
			}
		}
		return true;
		
		
	}
	
	public void setAllowOthers(boolean allowOthers) {
		this.allowOthers = allowOthers;
	}


 	public void setExternalLinks(boolean externalLinks) {
		this.externalLinks = externalLinks;
	}
	private int maxAssets;
	private int maxImages;
	private int depth;
	
	private int maxPages;
	private boolean flashEnabled;
	private boolean images;
	private String includeFilter;
	private String excludeFilter;
	private boolean updateEnabled;
	private boolean checkEnabled;
	private boolean externalLinks;
	private boolean javascript;
	private String userAgent;
	private boolean allowOthers;
	private boolean recursive;
	private boolean cookieBlocking;

	

}
