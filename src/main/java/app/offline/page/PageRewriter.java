/*
 * Parses a downloaded HTML page through the HtmlParser callbacks and sorts every link it finds
 * into three maps: pages, media, and styles (scripts and stylesheets). When the online flag is
 * false, each link also becomes a pending edit that swaps the link text for a local file name.
 * Edits are kept sorted by position in pendingEdits, and applyEdits splices them into the content
 * buffer in one pass. saveDocument sets the item directory and then loads the page, so names and
 * files resolve under that directory. Site rules keyed on pageUrl add extra URLs, hide elements or
 * patch inline scripts.
 */
package app.offline.page;

import app.download.DownloadRequest;
import app.download.DownloadSettings2;

import offline.cache.LinkDatabase;

import offline.net.ContentTypes;
import offline.net.CacheResult;
import offline.net.FileUtils;
import offline.net.NetworkUtil;
import offline.net.StringUtils;

import org.apache.commons.text.StringEscapeUtils;

import android.content.Context;
import android.util.Log;

import it.bridelin.offline.common.list.OffLine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class PageRewriter extends HtmlParser {

	/**
	 * Keys are the decoded link text with any fragment removed, and values are the resolved URLs,
	 * so a repeated link overwrites its earlier entry instead of adding one.
	 */
	private TreeMap pages = new TreeMap();
	private TreeMap media = new TreeMap();
	/**
	 * Holds script and stylesheet links, plus extra URLs that are not written literally in the
	 * page.
	 */
	private TreeMap styles = new TreeMap();
	/**
	 * metaContentType holds either the content of a Content-Type meta or "charset=" plus the value
	 * of a meta charset attribute; getMetaCharset parses both forms.
	 */
	protected  String metaContentType, baseHref;
	private boolean inTitle;
	private String title;
	/**
	 * Name token of the head tag; applyEdits replaces it to insert a Content-Type meta when the
	 * page declares none.
	 */
	private Entry headTag; 
	private Context context;
	private DownloadSettings2 settings;
	/**
	 * Edits sorted by ascending position, with at most one edit per position; insertEdit keeps
	 * this order and applyEdits depends on it.
	 */
	private ArrayList pendingEdits;
	public String pageUrl;
	protected long downloadTime;
	/**
	 * online comes from settings.isAllowOthers(); when it is false, every recorded link is also
	 * rewritten. The two site flags are substring tests on pageUrl.
	 */
	protected boolean butzbachSite, online, jwOrgSite;
	/**
	 * The first three markers count only when an '=' follows them. Markers from index 5 on begin
	 * with a quote, so indexOfMarker returns their start and the caller sees the quote itself.
	 */
	private static final String[] scriptMarkers = new String[] { 
			"location", "href", "sURL ", "SWFObject(", "location.replace(", "\"http:", "\"//static.squarespace" };

	public PageRewriter(Context context, DownloadSettings2 settings, String pageUrl) {
		this.context = context;
		this.settings = settings;
		baseHref = null;
		downloadTime= -1;
		metaContentType = null;
		inScript = false;
		pendingEdits = new ArrayList();
		this.pageUrl = pageUrl;
		// Also resets the superclass inScript flag, so text is not treated as script until a
		// script start tag is seen.
		this.online = settings.isAllowOthers();
		jwOrgSite = pageUrl!=null && pageUrl.contains("jw.org");
		butzbachSite = pageUrl!=null && pageUrl.contains(".butzbach");
	}

	private void scanCssUrls(HtmlTag tag) {
		// TODO: handle media url() tags inside styles
		String value = tag.getContent();
		int pos = value.indexOf("@import");
		int end;
		while (pos>=0) {
			pos +=7;
			end = value.indexOf(';', pos);
			// A statement with no ';' or longer than 300 characters ends the whole scan, including
			// the url() pass.
			if(end<0 || (end-pos)>300)
				return;
			// handle 3 types of css import: quoted, single quoted, parenthesized.
			String statement = value.substring(pos, end);
			int start = statement.indexOf('"');
			int linkEnd = (start>=0)?statement.indexOf('"', start+1):-1;
			// A quote at index 0 of the statement counts as not found. Example: for @import
			// 'b.css'; the statement is " 'b.css'", the single quote is at index 1 and the closing
			// one at 7, so the link is b.css.
			if(start<=0 || linkEnd<=0) {
				start = statement.indexOf('\'');
				linkEnd = (start>=0)?statement.indexOf('\'', start+1):-1;
			}
			if(start<=0 || linkEnd<=0) {
				start = statement.indexOf('(');
				linkEnd = (start>=0)?statement.indexOf(')', start+1):-1;
			}
			// Parenthesized example: the statement " url(c.css)" has no quotes, '(' at 4 and ')'
			// at 10, which gives c.css.
			if(start>=0 && linkEnd>=0) {
				String link = statement.substring(start+1, linkEnd).trim();
				if(!StringUtils.isBlank(link))
					addStylesheetLink(new Entry(tag.getStart()+pos+start+1,link));
			}
			pos = value.indexOf("@import", end);
		}
		pos = value.indexOf("url(");
		while (pos>=0) {
			pos +=4;
			end = value.indexOf(')', pos);
			// An empty url() stops the scan; content of 300 characters or more is skipped, but the
			// loop goes on.
			if(end-1<=pos)
				return;
			end--; // trim()
			if(end-pos<300) {
				// Trims spaces and quotes from both ends so that pos..end covers the bare link.
				// Example: url( 'x.png' ) leaves x.png.
				while (StringUtils.isWhitespace(value.charAt(pos)) || 
						value.charAt(pos) == '\'' || (value.charAt(pos) == '\"' && pos<end) )
					pos++;
				while (StringUtils.isWhitespace(value.charAt(end)) || 
						value.charAt(end) == '\'' || (value.charAt(end) == '\"' && end>pos) )
					end--;
				if(!(end>pos))
					return;
				String link = value.substring(pos,end+1).trim();
				
				Entry entry = new Entry(tag.getStart()+pos, link);
				// Links containing ".js" or "css" go to styles, and all others go to media.
				if(link.contains(".js")|| link.contains("css"))
					addStylesheetLink(entry);
				else
					addMediaLink(entry);
				
			}
			pos = value.indexOf("url(", end);
		}
	}
	/**
	 * Builds a JSON URL from the verse list and the href. Example: href "/en/lp-e/s-32/33/" has
	 * its last slash at 16; stepping back twice lands at 8, which gives
	 * "/en/lp-e/json/html/58:8;55:2". An href with no slash makes substring throw, and the
	 * exception is swallowed.
	 */
	private void addVerseJsonLink(HtmlTag tag){
		// data-targetverses="58:8;55:2"  href="/en/lp-e/s-32/33/"
		String verses=tag.getAttribute("data-targetverses");
		String href = tag.getAttribute("href");
		if(verses!=null && href!=null){
				try {
					int slash=href.lastIndexOf("/");
					for (int i=0; i<2 && slash>0; i++ ){
						slash--;
						slash = href.lastIndexOf("/",slash);
					}
					String values = href.substring(0, slash) + "/json/html/" +verses;
					  addExtraUrl(values);
				} catch (Exception e) {
				}
		}
		
	}
	private void scanScript(HtmlTag tag) {

		// The field url is restored at the end whatever happens inside, because the local url
		// shadows it.
		URL oldUrl = url;
		try {
			URL url = requestUrl;
			String pageUrl = (url==null)?"":url.toString();
			String value = tag.getContent();
			// For one specific script URL, replaces a fixed snippet with itself plus the extra
			// argument ,"text". This happens only when the snippet is found past index 0.
			if(jwOrgSite && pageUrl.contains("wol.desktop.min")){
				int pos = value.indexOf("{t+=\"?snip=yes\",n.get(t,function(n){r.html(n)}");
				if(pos > 0){
					Log.d("OffLine","FIX JW.org: trovato snip: " + pos);
					Entry entry = new Entry(tag.getStart()+pos,"{t+=\"?snip=yes\",n.get(t,function(n){r.html(n)}");
					entry.replacement = "{t+=\"?snip=yes\",n.get(t,function(n){r.html(n)}" + ",\"text\"";
					insertEdit(entry);
				}
			}
			// Every occurrence of navigator.onLine after index 0 is replaced by the literal false.
			// The player call removal runs only inside this branch.
			int pos = value.indexOf("navigator.onLine");
			if(pos>0){
				while (pos>0){
					Log.d("OffLine","FIX navigator.onLine: trovato snip: " + pos);
					Entry entry = new Entry(tag.getStart()+pos,"navigator.onLine");
					entry.replacement = "false";
					insertEdit(entry);
					pos = value.indexOf("navigator.onLine", pos+16);
				}
				// remove player autoplay/pause calls
				int playerPos = 0;
				// Looks for player.play(), then player1.play() through player4.play(), each search
				// starting at the previous hit, and stops at the first one missing.
				for(int i=0; i<5; i++){
					String text = "player"+ ((i==0)?"":i) + ".play();";
					playerPos = value.indexOf(text,playerPos);
					if(playerPos<0)
						break;
					Entry entry = new Entry(tag.getStart()+playerPos,text);
					entry.replacement = "";
					insertEdit(entry);
				}
				// Pause searches continue from where the play searches stopped; String.indexOf
				// treats a negative start as 0.
				for(int i=0; i<5; i++){
					String text = "player"+ ((i==0)?"":i) + ".pause();";
					playerPos = value.indexOf(text,playerPos);
					if(playerPos<0)
						break;
					Entry entry = new Entry(tag.getStart()+playerPos,text);
					entry.replacement = "";
					insertEdit(entry);
				}
			}
			
			// For each marker, skips spaces and '=' and accepts only a quoted string. Example:
			// location.href = "page2.html" matches "href" (followed by '='), then the quote,
			// giving page2.html, which is enqueued with forceEnqueue true.
			pos = indexOfMarker(value, 0);
			while (pos>=0) {
				while (StringUtils.isWhitespace(value.charAt(pos)) || (value.charAt(pos)=='='))
					pos++;
				if(value.charAt(pos)!='\'' && value.charAt(pos)!='"') {
					pos = indexOfMarker(value, pos+1);
					continue;
				}
				char quote = value.charAt(pos);
				
				pos++;

				// A missing closing quote makes substring throw; the catch below ends the scan of
				// this block.
				int linkEnd = value.indexOf(quote, pos);

				String link = value.substring(pos, linkEnd);
				// Rejects expressions and fragments: text containing quotes, '+', ',' or ')', or
				// starting with #, {, ; or :.
				if(link.indexOf('\'')<0 && link.indexOf('+')<0 && link.indexOf(',')<0 && link.indexOf(')')<0 && 
						link.indexOf('"')<0 && link.trim().length()>0 && 
						!link.startsWith("#") && !link.startsWith("{") && !link.startsWith(";") && !link.startsWith(":") ){
					addPageLink(new Entry(tag.getStart()+pos, link),true);
				}
				pos = indexOfMarker(value, pos+1);
			}
		} catch (Throwable t) {
			Log.e("OffLine", t.toString());
		}
		url = oldUrl;
	}

	/**
	 * Queues an edit that blanks the entry's value text; null entries or values are ignored.
	 */
	private void clearReplacement(Entry entry) {
		if(entry==null || entry.value==null)
			return;
		entry.replacement = "";
		insertEdit(entry);
	}

	/**
	 * Returns the earliest qualifying marker match at or after start, or -1. On equal positions
	 * the marker earlier in the array wins, because the comparison is strict.
	 */
	private int indexOfMarker(String value, int start) {
		int minPos = -1;
		int markerIdx = 0;
		int maxVar = 5;
		for (int i=0; i<scriptMarkers.length; i++) {
			String marker = scriptMarkers[i];
			int pos = value.indexOf(marker, start);
			if(pos>=0 && (minPos<0 || pos<minPos)) {
				boolean ok = true;
				if(i<3)
					ok = false;
				for (int p = pos + marker.length(); p < value.length() && (StringUtils.isWhitespace(value.charAt(p)) || (value.charAt(p)=='=')); p++) {
					if(value.charAt(p)=='=')
						ok=true;
				}
				if(ok) {
					minPos = pos;
					markerIdx = i;
				}
			}
		}
		if(minPos>=0 && markerIdx<maxVar)
			return minPos + scriptMarkers[markerIdx].length();
		if(minPos>=0 && markerIdx>=maxVar)
			return minPos;
		return -1;
	}

	private URL resolveUrl(URL baseUrl, String link) {
		if(link==null)
			return null;
		try {
			link = link.replace("\\", "");
			if(link.startsWith("?")){
				return new URL(baseUrl.toString()+link);
				}
			if(link.startsWith("//")){
				String http=(baseUrl!=null)?baseUrl.toString():"";
				if(http.startsWith("https:"))
					link ="https:"+link;
				else
					link ="https:"+link;
			}
			return new URL(baseUrl, link);
		} catch (MalformedURLException e) {
		}
		return null;
	}

	/**
	 * Picks the movie value of a param tag, or the src of an embed (plus its flashvars
	 * configFilename), or the data of an object, and records it as media.
	 */
	private void handleFlash(HtmlTag tag, String name) {
		// <param name="movie" value="/mht/loc/menu.swf"/>
		// <object data="Misc/Flash/atlas-e.swf" id="swItem" type="application/x-shockwave-flash" 
		// 	  style="width:100%; height:100%;"><param name="movie" value="Misc/Flash/atlas-e.swf" />
		String content = tag.getLowerContent();
		Entry entry = null;
		if(name.equals("param") && content.contains("movie")) {
			entry = tag.findAttribute("value");
		} else if(name.equals("embed") && content.contains("src")) {
			entry = tag.findAttribute("src");
			Entry e2 = tag.getAmpersandParam("flashvars", "configFilename");
			if(e2!=null){
				Log.d("OffLine", "Flash configFileName =  " + e2.value);
				addMediaLink(e2);
			}	
		} else if(name.equals("object") && content.contains("data")) {
			Log.d("OffLine", "Flash object data!!!");
			entry = tag.findAttribute("data");
		}
		if(!StringUtils.isEmptyField(entry)) {
			Log.d("OffLine", "Flash: " + entry.value);
			addMediaLink(entry);
		}

	}

	/**
	 * Builds a local file name: "f", then a hash of the cleaned path, then the last path segment.
	 * Because the hash is taken before the query is cut, "/p.php?id=1" and "/p.php?id=2" share a
	 * segment but get different prefixes.
	 */
	public static String fileNameFor(URL url) {
		String file = url.getFile();
		// An empty or root path uses the host with its dots turned into underscores.
		file = ContentTypes.normalizeUrl((file.length()==0 || file.equals("/"))?url.getHost().replace(".", "_"):file);
		int pos = file.indexOf(";jsessionid");
		if(pos>0){ // toglie il ';jsessionid=XXDGRETHBDF'
			int end = file.indexOf("**");
			if(end>pos){
				// Removes the text from ";jsessionid" up to and including "**", keeping whatever
				// follows.
				file = file.substring(0, pos) + ((end+2<file.length()? file.substring(end+2):""));
			}
		}
		// wiki file pages
		if (file.contains("wiki/File:") && file.contains(".png"))
			file += ".htm";
		// drop the wiki image size
		pos = file.indexOf("?width=");
		if (pos > 0) {
			file = file.substring(0, pos);
		}
		// in mode 5 the host is part of the name hash
		int hash = file.hashCode();
		if (OffLine.isMode(5))
			hash += url.getHost().hashCode();

		// handle query
		int idx = file.indexOf("?");
		if(idx>0)
			file = file.substring(0, idx);
		String fn = FileUtils.sanitizeName(file);
		fn = fn.replace(".xml", ".htm");
		String name = new File(fn).getName();
		// hashCode may be negative, giving names such as "f-42...". Segments longer than 108
		// characters keep their first 100 and last 8 characters, so a 120-character name becomes
		// 108 and keeps its extension.
		name = ("f" + hash + (name.length() > 108 ? (name.substring(0, 100) + name.substring(name.length() - 8)): name));
		return name;
	}

	/**
	 * Edits without a replacement are ignored. Scanning backward from the end finds the insertion
	 * point quickly, since most positions arrive in increasing order. A second edit at a position
	 * already taken is dropped, so the first one wins.
	 */
	private void insertEdit(Entry entry) {
		if(entry.replacement==null)
			return;
		int pos = entry.position;
		int n = pendingEdits.size();
		int i;
		for(i=n; i>0; i--) {
			// skip replacing the same block multiple times
			if(((Entry) pendingEdits.get(i - 1)).position==pos)
				return;
			if(((Entry) pendingEdits.get(i - 1)).position<pos)
				break;
		}
		// i is never negative here. Example: with positions [10,40], a new 25 stops at i=1, giving
		// [10,25,40].
		if(i>=0 && i<pendingEdits.size())
			pendingEdits.add(i, entry);
		else
			pendingEdits.add(entry);
	}

	/**
	 * Decodes entities, resolves against the current url (which a base tag may have changed), and
	 * keys the styles map by the decoded text.
	 */
	private void addStylesheetLink(Entry entry) {
		if(entry==null||StringUtils.isBlank(entry.value))
			return;
		String decoded = StringUtils.decodeEntities(entry.value);
		URL value = resolveUrl(url, decoded);
		if(value!=null) {
			styles.put(decoded, value);
			if(online == false) {
				entry.replacement = nameFor(value);
				insertEdit(entry);
			}
		}
	}

	/**
	 * Records a URL that does not appear in the page text, so no edit is queued; the key is the
	 * decoded name and not the resolved URL.
	 */
	private void addExtraUrl(String name) {
		if(name==null||StringUtils.isBlank(name))
			return;
		name = StringUtils.decodeEntities(name);
		URL value = resolveUrl(url, name);
		if(value!=null) {
			styles.put(name, value);
		}
	}

	
	/**
	 * Returns true when the link is recorded. forceEnqueue skips the same-domain and allowed-URL
	 * checks but not the fetchable test. Links ending in .js or .css go to styles, media or
	 * document links go to media, and all others go to pages.
	 */
	private boolean addPageLink(Entry entry, boolean forceEnqueue) {
		if(entry==null||StringUtils.isBlank(entry.value))
			return false;
		String decoded = StringUtils.decodeEntities(entry.value);
		URL value = resolveUrl(url, decoded);
		
		if(value!=null  && NetworkUtil.isFetchableLink(decoded)) {
			// Dropping the fragment merges page#a and page#b into one key.
			String link = StringUtils.substringBeforeLast(decoded, "#");
				if(forceEnqueue || ((NetworkUtil.isSameDomain(url, value, settings) || NetworkUtil.isMediaUrl(link)) && settings.isUrlAllowed(value))) { 
					if(link.toLowerCase().endsWith(".js") || link.toLowerCase().endsWith(".css"))
						styles.put(link, value);
					else
						if(NetworkUtil.isMediaUrl(link) || NetworkUtil.isDocumentUrl(link))
							media.put(link, value);
						else
							{
							pages.put(link, value);
							String strValue = value.toString();
							// scarica anche la versione lite
							if(jwOrgSite && strValue.contains(".jw.org")){
								// Under jwOrgSite, matching non-/en/ paths also enqueue a
								// "?snip=yes" variant as a separate page.
								if(!strValue.contains("/en/")
										&& (strValue.contains("/wol/lv") || strValue.contains("/wol/binav/"))
										){
									strValue += "?snip=yes";
									try {
										if(!pages.containsKey(strValue))
											pages.put(strValue,new URL(strValue));
									} catch (MalformedURLException e) {
										Log.d("OffLine","malformed url: "+ strValue);
									}
								}
							}
						}
					if(online == false) {
						entry.replacement = nameFor(value);
						insertEdit(entry);
					}
					return true;
				}
		}
		return false;
	}

	/**
	 * Nothing is recorded when images are turned off in settings; settings.shouldFollow decides
	 * the rest.
	 */
	private void addMediaLink(Entry entry) {
		if(entry==null||StringUtils.isBlank(entry.value))
			return;
		// se immagine viene cofnigurato da utente
		if(settings!=null && !settings.isImages())		
			return;
		String decoded = StringUtils.decodeEntities(entry.value);
		URL value = resolveUrl(url, decoded);
		if(value!=null && settings.shouldFollow(value)) {
			media.put(decoded, value);
			if(online == false) {
				entry.replacement = nameFor(value);
				insertEdit(entry);
			}
		}
	}

	/**
	 * Looks only at the first "background" in the tag. It prefers a url(...) value that follows it
	 * and otherwise falls back to a background attribute.
	 */
	private void handleBackground(HtmlTag tag) {
		// <BODY BACKGROUND="images/background_seagreen.jpg">
		// background-image: url(...)
		String value = tag.getContent();
		int idx = value.indexOf("background");
		if(idx<0) 
			return;
		int pos =idx+10; // "background".length
		int pos1 = value.indexOf("url(", pos);
		int pos2 = (pos1>=0)?value.indexOf(')', pos1+4):-1;
		// A value of two characters or less, such as url(''), holds no file name.
		if(pos1>0 && pos2>pos1+6) {
			pos =pos1+4;
			int end =pos2-1;
			while (StringUtils.isWhitespace(value.charAt(pos)) || (value.charAt(pos)=='\'') || 
				(value.charAt(pos)=='\"' && pos<end) )
				pos++;
			while (StringUtils.isWhitespace(value.charAt(end)) || (value.charAt(end)=='\'') || 
				(value.charAt(end)=='\"' && end>pos) )
				end--;
			end++;
			String attrValue = value.substring(pos,end).trim();
			Entry entry = new Entry(+tag.getStart()+pos,attrValue);
			addMediaLink(entry);			
		} else {
			Entry entry = tag.findAttribute("background");
			if(entry!=null)
				addMediaLink(entry);
		}
	}
	/**
	 * Adds the reference view page for reference links that have a data-target.
	 */
	private void addButzReferenceLink(HtmlTag tag) {
				// The href is used as written, without resolving it; any exception, such as one
				// from a relative URL, is logged and the tag is skipped.
				try {
						String href = tag.getAttribute("href");
						if(href!=null && href.contains("/referen") && !StringUtils.isBlank(tag.getAttribute("data-target"))){
								String textUrl = href + "/reference_view_js";
						if(!pages.containsKey(textUrl)){
							  Log.d("OffLine","Butz fix: "+ textUrl);
								pages.put(textUrl,new URL(textUrl));
						}
					}
				} catch (Exception e) {
					Log.e("OffLine","Error in Butz" + e);
				}
	}						

	

	/**
	 * Runs only when JavaScript is enabled. data-src, data-image and data-jsonurl are media;
	 * data-target containing "ajax" is a page link; any other data- value starting with http or /
	 * is media.
	 */
	private void handleDataAttributes(HtmlTag tag) {
		if(!settings.isJavascript())
			return;
		try {
			ArrayList attribs = tag.findAttributes("data-");
			if(attribs == null)
				return;
			Iterator iterator = attribs.iterator();
			while (iterator.hasNext()) {
				Entry entry = (Entry)iterator.next();
				if(entry.name.equals("data-src") || entry.name.equals("data-image")  || 
						entry.name.equals("data-jsonurl" )) //"data-jsonurl" : "wcms/data/pages/350027643.json",
					addMediaLink(entry);
				else 
					if( entry.name.equals("data-target") && entry.value.contains("ajax")){
						Log.d("OffLine","butzbach target: " + entry.value);
						addPageLink(entry,false);
						if(butzbachSite){
							addExtraUrl("/de/"+entry.value);
						}
						
					}
						
				else if (entry.value.startsWith("http") || 
						entry.value.startsWith("/"))
						addMediaLink(entry);
			}
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		}
	}

	/**
	 * The target file comes from fileForUrl in this page's item directory. The request also
	 * carries the cookies, the constructor's pageUrl and getPageUrl().
	 */
	public void enqueueDownload(String localName, URL url, DownloadSettings2 settings, int rowId) {
		if(url != null) {
			File file = fileForUrl(url);
			DownloadRequest request = new DownloadRequest(url, file, settings, rowId, null, 0, getCookies(), this.pageUrl,this.getPageUrl());
			OffLine.getDownloadManager().enqueue(request);
		}
	}

	/**
	 * Splices the sorted edits into content: it copies text up to each edit, appends the
	 * replacement and skips the original value. Example: in "<a href=x.html>", an edit at 8 for
	 * "x.html" yields "<a href=" + replacement + ">".
	 */
	public void applyEdits(boolean changeMetaContentType) {
		// add a Content-Type meta to the head if the page has none
		if(metaContentType == null && charset != null) {
			if(headTag != null) {
				headTag.replacement = ("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\" />");
				insertEdit(headTag);
			}
		}
		// do all the edits
		if(pendingEdits.size() > 0) {
			StringBuilder out = new StringBuilder(content.length());
			int start = 0;
			Iterator iterator = pendingEdits.iterator();
			while (iterator.hasNext()) {
				Entry entry = (Entry) iterator.next();
				int pos = entry.position;
				// An edit that starts inside text already replaced is skipped.
				if(pos>=start && entry.replacement!=null) { // alcune posizioni possono essere state saltate per rientranza (boxee)
					out.append(content, start, pos);
					out.append(entry.replacement);
					start = pos + entry.value.length();
				}
			}
			if(start < content.length())
				out.append(content, start, content.length());
			// Clearing means a second call changes nothing unless new edits have been queued.
			pendingEdits.clear();
			content = out;
		}
	}

	public TreeMap getStyles() {
		return styles;
	}

	public String getPageUrl() {
			if(requestUrl!=null)
				return requestUrl.toString();
			else
			return pageUrl;
	}


	public TreeMap getMedia() {
		return media;
	}

	public TreeMap getPages() {
		return pages;
	}

	/**
	 * Takes the text after "charset" and '=' up to ';' or whitespace; "text/html; charset=utf-8"
	 * gives "utf-8". The lookup is case-sensitive, and any failure falls back to the charset the
	 * parser used.
	 */
	public String getMetaCharset() {
		if(StringUtils.isBlank(metaContentType))
			return this.charset;
		try {
			String var = "charset";
			int idx = metaContentType.indexOf(var);
			if(idx<0)
				return this.charset;
			idx = metaContentType.indexOf('=', idx);
			if(idx<0)
				return this.charset;
			idx++;
			while (StringUtils.isWhitespace(metaContentType.charAt(idx)))
				idx++;
			int end = idx+1;
			int len = metaContentType.length();
			while(end<len && metaContentType.charAt(end)!=';' && !StringUtils.isWhitespace(metaContentType.charAt(end)))
				end++;
			String charset = metaContentType.substring(idx,end);
			return charset;
		} catch (Throwable e) {
			Log.d("OffLine", "meta charset not found: " + e.toString());
		}
		return this.charset;
	}

	public long getDownloadTime() {
		return downloadTime;
	}

	/**
	 * When the meta charset differs from the decode charset, the title is re-encoded with the
	 * decode charset and read back with the meta one.
	 */
	public String getTitle() {
		if (title == null)
			return null;
		 String charset = getMetaCharset();
		 
		if (!this.charset.toLowerCase().equals(charset.toLowerCase())) {
			Log.d("OffLine", "change title charset: " + this.charset + " / " + charset);
			try {
				 return new String(title.getBytes(this.charset), charset);
			} catch (UnsupportedEncodingException e) {
				Log.w("OffLine", e.toString());
			}
		}
		return title;
	}

	/**
	 * Must run before fileForUrl, which builds paths from the file directory set here.
	 */
	public void initFromDownload(DownloadRequest request) {
		downloadTime =request.rowId;
		file= NetworkUtil.getItemDir(context, downloadTime);
	}

	/**
	 * Passes the cache file's modification time to load (0 when there is none). An ISO-8859-1
	 * result is stored as a null charset, and metadata is saved only when isAllowOthers is set.
	 */
	public void saveDocument(DownloadRequest request) {
		initFromDownload(request);
		long lastModified = 0;
		if (request.cacheFile != null && request.cacheFile.exists())
			lastModified = request.cacheFile.lastModified();
		CacheResult result = super.load(request, lastModified);
		if (request.cacheFile != null && !isEmpty() && result != null) {
			
			String cs = result.charset;
			

			if ("ISO-8859-1".equals(result.charset))
				cs = null;
			if (request.settings.isAllowOthers()) {
				LinkDatabase db = new LinkDatabase(context);
				db.open();
				db.saveUrlMeta(request.rowId, request.cacheFile.getName(), result.mimeType, cs);
				db.close();
			}
		}
	}

	/**
	 * Returns null for the page's own URL. Otherwise the name's ISO-8859-1 bytes are reread as
	 * UTF-8 and joined to the item directory.
	 */
	public File fileForUrl(URL url) {
		String fn = nameFor(url);
		if (fn != null && fn.equals("_h_.html")) {
			Log.w("OffLine", "ATTENTION: return home in transformFileIMage");
			return null;
		}
		// revert any bad conversion
		try {
			fn = new String(fn.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w("OffLine", e.toString());
		}
		return new File(file.getAbsolutePath() + "/" + fn);

	}

	/**
	 * The page's own URL (compared ignoring case) maps to "_h_.html"; every other URL goes through
	 * fileNameFor.
	 */
	public String nameFor(URL url) {
		try {
			if (pageUrl != null  && pageUrl.equalsIgnoreCase(url.toString())) 
				return "_h_.html";
		} catch (Exception e) {
			return fileNameFor(url);
		}
		return fileNameFor(url);
	}
	@Override
	public void handleText(HtmlTag tag) {
		if (tag.isEmptyRange()) 
			return;
		
		if(inTitle && title==null) {
			title = tag.getContent().trim();
			try {
				title =StringEscapeUtils.unescapeHtml4(title);
			} catch (Throwable e) {
				Log.e("OffLine", "err: " + e); 
			}
		} else if(inScript) {
			try {
				scanScript(tag);
			} catch (Exception e) {
				Log.e("OffLine", "Error in script " + requestUrl, e);
			}
		} else try {
			// <style>...... @import url("pd/0fbd8f43.css");
			scanCssUrls(tag);
		} catch (Exception e) {
			Log.e("OffLine", "Error in import " + requestUrl, e);
		}
	}

	

	@Override
	public void handleEndTag(HtmlTag tag) {
		if(tag==null)
			return;
		String name = tag.readWord(true);
		if(name==null)
			return;
		if (name.equals("title")) {
			inTitle = false;
		} else if(name.equals("script")) {
			inScript = false;
		}
	}

	/**
	 * handleBackground runs for every tag before the dispatch by name.
	 */
	@Override
	public void handleStartTag(HtmlTag tag) {
		if(tag == null)
			return;
		String name = tag.readWord(true);
		if(name == null) {
			Log.w("OffLine", "tag null: " + tag);
			return;
		}

		// Start of a tag
		handleBackground(tag);
		// Anchor links are collected only while the pages map is below getMaxPages().
		if((name.equals("a") || name.equals("area")) && pages.size() < settings.getMaxPages()) {
			addPageLink(tag.findAttribute("href"), false);
			if(tag.getAttribute("url") != null)
				addPageLink(tag.findAttribute("url"), false);
			handleDataAttributes(tag);
			if(jwOrgSite)
				addVerseJsonLink(tag);
			if(butzbachSite)
				addButzReferenceLink(tag);
		}
		else if (name.equals("div") || name.equals("span")) {
			Entry entry = tag.getSingleQuotedParam("onclick", "location.href");
			if(entry != null)
				addPageLink(entry, false);
			else {
				entry = tag.getSingleQuotedParam("onclick", "location");
				if(entry != null)
					addPageLink(entry, false);
			}
			handleDataAttributes(tag);

			// When pageUrl contains a fixed site name, the value of an id="subscription-content"
			// attribute is blanked.
			if (pageUrl.contains("thenational")){
				String idAttr = tag.getAttribute("id");
 				if (idAttr!=null && idAttr.equals("subscription-content"))  {
					// o meglio <div id="subscription-content" style=" height: 291px; overflow-y: hidden">
					Entry idEntry = tag.findAttribute("id");
					idEntry.replacement = "";
					insertEdit(idEntry);
				}	
			}
			if (OffLine.currentMode==1){
				Entry idEntry = tag.findAttribute("id");
				if (idEntry !=null) {
							  if(idEntry.value.equalsIgnoreCase("g_F4B3A0364BFC408586E7EEC043DAF2FF")) {
									  // Moving back 4 characters assumes the attribute is written
									  // exactly as id="value". The edit then covers the whole
									  // attribute and replaces it with a hidden style; for
									  // "header" it spans 11 characters.
									  idEntry.position -= 4;
										idEntry.value ="id=\"g_F4B3A0364BFC408586E7EEC043DAF2FF\"";
										idEntry.replacement ="style=\"visibility:hidden\"";
										insertEdit(idEntry);
									} else if (idEntry.value.equalsIgnoreCase("header")) {
										 idEntry.position -= 4;
										 idEntry.value ="id=\"header\"";
										 idEntry.replacement ="style=\"visibility:hidden\"";
										 insertEdit(idEntry);
									} else if (idEntry.value.equalsIgnoreCase("footer")) {
										 idEntry.position -= 4;
										 idEntry.value ="id=\"footer\"";
										 idEntry.replacement ="style=\"visibility:hidden\"";
										 insertEdit(idEntry);
									}
							}
			}
			
		} else if(name.equals("img") || name.equals("amp-img") || name.equals("amp-list")) {
			addMediaLink(tag.findAttribute("src"));
			clearReplacement(tag.findAttribute("srcset"));
			handleDataAttributes(tag);
		} else if(name.equals("source")) {
			addMediaLink(tag.findAttribute("src"));
		}	else if(name.equals("video")) {
			addMediaLink(tag.findAttribute("poster"));
			if (pageUrl.contains("champ-children") ){
				Log.d("OffLine","Add custom per VIDEO");
				addExtraUrl("https://video-site.example/wp-includes/js/wp-emoji-release.min.js?ver=4.9.9");
				addExtraUrl("https://f.vimeocdn.com/p/3.8.30/js/player.js");
				addExtraUrl("https://f.vimeocdn.com/p/3.8.30/js/player.js");
				addExtraUrl("https://f.vimeocdn.com/p/3.8.30/css/player.css");
				addExtraUrl("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
				addExtraUrl("https://f.vimeocdn.com/p/3.8.30/css/player.css");
				addExtraUrl("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
				addExtraUrl("https://f.vimeocdn.com/p/external/sentry.min.js");
				
			}
		} else if (name.equals("style"))
			pendingText = true;
		else if(name.equals("base")) {
			Entry baseHrefEntry = tag.findAttribute("href");
			if(baseHrefEntry != null && baseHrefEntry.value != null) {
				try {
					// Later links resolve against the base href, and the href value is removed
					// from the output.
					url = new URL(url, baseHrefEntry.value);
				} catch (MalformedURLException ex) { }
				baseHrefEntry.replacement = "";
				insertEdit(baseHrefEntry);
			}
		}
		else if(name.equals("script") && this.settings.isJavascript()) {
			Entry entry = tag.findAttribute("src");
			if(entry != null && entry.value != null){
				addStylesheetLink(entry);
				if(jwOrgSite &&  entry.endsWithValue("/cms.js")){
					// ./assets/scripts/cms.min.js?9
					int pos= entry.value.indexOf("/assets/");
					String path = entry.value.substring(pos,entry.value.length()-6) +"templates/";
					addExtraUrl(path + "DownloadModal.html");
					addExtraUrl(path + "BibleModal.html");
					addExtraUrl(path + "VideoModal.html");
					addExtraUrl(path + "VideoBibleModal.html");
					addExtraUrl(path + "ImageModal.html");
					addExtraUrl(path + "ScriptureDialog.html");
					// https://wol.jw.org/assets/templates/BibleModal.html
					// https://wol.jw.org/assets/templates/DownloadModal.html
					// https://wol.jw.org/assets/templates/VideoModal.html
				}
			} else {
				pendingText = true;
				inScript = true;
			}
		} else if(name.equals("link")) {
			String rel = tag.getAttribute("rel");
			if(rel == null)
				rel = ""; 
			if(rel.contains("icon") || rel.contains("image"))
				addMediaLink(tag.findAttribute("href"));
			else if(rel.equalsIgnoreCase("next") || rel.startsWith("prev") || 
					rel.startsWith("next") || rel.startsWith("pingback") || rel.startsWith("canonical") ||
					rel.startsWith("shortlink") || rel.startsWith("prefetch"))
				addPageLink(tag.findAttribute("href"), true);
			else if(rel.contains("stylesheet")) {
				addStylesheetLink(tag.findAttribute("href"));
			} else if(rel.equalsIgnoreCase("alternate")) {
			}
			else
				addMediaLink(tag.findAttribute("href"));
		} else if(name.equals("frame")) {
			addPageLink(tag.findAttribute("src"), true);
		} else if(name.equals("iframe")) {
			addPageLink(tag.findAttribute("src"), true);
		} else if(name.equals("head")) {
			this.headTag = tag.getNameToken();
		} else if(name.equals("title")) {
			pendingText = true;
			inTitle = true;
		} else if(name.equals("meta")) {
			Entry e = tag.findAttribute("http-equiv");
			if(e!=null && e.value!=null) {
				if(e.value.equalsIgnoreCase("content-type"))
					metaContentType = tag.getAttribute("content");
				else if(e.value.equalsIgnoreCase("refresh")) {
					//<meta http-equiv="refresh" content="0; URL=002W1webhome.htm">
					// 0 URL=002W1webhome.htm
					e = tag.findAttribute("content");
					if(e==null||e.value==null)
						return;
					String str = e.value.toLowerCase();
					// The URL starts after the first '='; the position is offset by the same
					// amount so the edit lands on the URL alone.
					int idx = e.value.indexOf("=");
					if(str.indexOf("url")>=0 && idx>= 0) {
						String content = e.value.substring(idx+1);
						addPageLink(new Entry(e.position+idx+1, content), true);
					}
				}
			}
			else {
				// Without http-equiv, a meta may give a charset, an image or url property, audio
				// or video when Flash is enabled, or a logo with an absolute content URL.
				e = tag.findAttribute("charset");
				Entry propertyEntry = tag.findAttribute("property");
				Entry nameEntry = tag.findAttribute("name");
				// <meta charset="utf-8"/>
				if(e!=null && e.value!=null) {
					// Stored in content-type form so getMetaCharset parses both meta styles alike.
					metaContentType = "charset=" + tag.getAttribute("charset"); 
				} else {
					if(propertyEntry!=null && (propertyEntry.hasValue("image")||propertyEntry.hasValue("url")))
						addMediaLink(tag.findAttribute("content"));
					else if(settings.isFlashEnabled() && propertyEntry!=null && (propertyEntry.hasValue("audio")||propertyEntry.hasValue("video")))
						addMediaLink(tag.findAttribute("content"));
					else if(nameEntry!=null && nameEntry.hasValue("logo")) {
						Entry content = tag.findAttribute("content");
						if(content!=null && content.startsWithValue("http")) {
							addMediaLink(content);
						}
					}
				}
			}
		} else if(settings.isFlashEnabled())
			handleFlash(tag, name);
	}

}
