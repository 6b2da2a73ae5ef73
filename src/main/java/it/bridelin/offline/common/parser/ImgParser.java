/*
 * Parses one HTML page token by token and collects the URLs it references into three sorted maps:
 * page links, images and media, and scripts and stylesheets. When isAllowDeferred is false, it
 * also records position-based replacements that rewrite each reference to a local file name.
 * processTag dispatches on the tag type, and the flags inTitle and inScript carry state from a
 * start tag to the content and end tag that follow it. After parsing,
 * fastTransformLocalImagesAndPage applies the collected replacements to the output buffer in
 * ascending position order. transformUrlImage and transformUrlGeneric derive local file names, and
 * downloadImage and downloadPage queue a URL with its target file in the shared download pool.
 */
package it.bridelin.offline.common.parser;

import android.content.Context;
import android.util.Log;

import org.apache.commons.text.StringEscapeUtils;

import it.bridelin.offline.common.DownloadThread;
import it.bridelin.offline.common.LinkOptions;
import it.bridelin.offline.common.PoolLink;
import it.bridelin.offline.common.list.NotesDbAdapter;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.DiskUtil;
import it.bridelin.offline.common.util.Formatta;
import it.bridelin.offline.common.util.MyUrlEncoder;
import it.bridelin.offline.common.util.WebContentRet;
import it.bridelin.offline.common.util.WebUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeMap;

public class ImgParser extends FastHtmlParser {


	/**
	 * Position of the head start tag, used later to insert a Content-Type meta tag when the page
	 * declares no charset.
	 */
	private LinkPos headPos;
	private String title;
	/**
	 * Set by the title start tag and cleared by its end tag; only the first non-empty content is
	 * kept, because title must still be null.
	 */
	private boolean inTitle;

	/**
	 * Keyed by the normalized reference text, so repeated references collapse to one entry; the
	 * values are the URLs resolved against baseUrl.
	 */
	private TreeMap<String, URL> links = new TreeMap<String, URL>();

	private TreeMap<String, URL> images = new TreeMap<String, URL>();

	private TreeMap<String, URL> css = new TreeMap<String, URL>();

	private Context ctx;

	private LinkOptions lo;

	public String mainLink; // indirizzo principale della pagina

	protected String baseTag;

	protected long rowId;

	/**
	 * Content of the first http-equiv Content-Type meta, or "charset=" plus a meta charset
	 * attribute; the first one seen wins, and a non-null value stops the charset meta from being
	 * injected into head.
	 */
	protected String metaContent;

	/**
	 * Pending replacements, kept sorted by ascending posizione with at most one entry per
	 * position; each replaces text.length() characters at posizione with changeTo.
	 */
	private ArrayList<LinkPos> aSostituzioni;

	/**
	 * Copied once at construction; when true, references are only collected and the page text is
	 * not rewritten.
	 */
	protected boolean isAllowDeferred;

	/**
	 * Site-specific flags derived from substrings of mainLink; both are false when mainLink is
	 * null.
	 */
	protected boolean isJwOrg, isButzbach;

	/**
	 * The options argument must be non-null, since isAllowDeferred is read from it here.
	 */
	public ImgParser(Context ctx, LinkOptions lo, String mainLink) {
		super();

		this.ctx = ctx;
		this.lo = lo;

		baseTag = null;

		rowId = -1;
		metaContent = null;
		inScript = false;

		aSostituzioni = new ArrayList<LinkPos>();

		this.mainLink = mainLink;
		isAllowDeferred = lo.isAllowDeferred();
		isJwOrg = mainLink != null && mainLink.contains("jw.org");
		isButzbach = mainLink != null && mainLink.contains(".butzbach");
	}

	/**
	 * Inserts a replacement while keeping the list sorted; entries with a null changeTo are
	 * ignored, and if an entry already holds the same position, the one registered first wins.
	 */
	private void addASostituzioni(LinkPos lpos) {
		if (lpos.changeTo != null) {
			int posId = lpos.posizione;

			// Scans backwards to the first entry with a lower position. Example: with positions
			// [10, 50], adding 30 passes 50, stops at 10 with i=1 and inserts, giving [10, 30,
			// 50]; adding 60 stops at once with i equal to the size and is appended.
			int i = aSostituzioni.size();
			for (; i > 0; i--) {
				if (aSostituzioni.get(i - 1).posizione == posId)
					return;
				if (aSostituzioni.get(i - 1).posizione < posId)
					break;
			}

			if (i >= 0 && i < aSostituzioni.size())
				aSostituzioni.add(i, lpos);
			else
				aSostituzioni.add(lpos);
		}

	}


	/**
	 * Normalizes the text with Formatta.sistemaURL and resolves it against baseUrl; text that
	 * cannot be resolved is dropped without any record.
	 */
	private void addCssLinkPos(LinkPos lpos) {
		if (lpos == null || Formatta.isEmpty(lpos.text))
			return;

		String text = Formatta.sistemaURL(lpos.text);
		URL u2 = getUrl(baseUrl, text);
		if (u2 != null) {
			css.put(text, u2);

			// In non-deferred mode the reference in the page is rewritten to its local file name.
			if (!isAllowDeferred) {
				lpos.changeTo = transformUrlImage(u2);
				addASostituzioni(lpos);
			}
		}
	}

	/**
	 * Like addCssLinkPos, but it has no position, so the URL is only queued for download and
	 * nothing in the page is rewritten.
	 */
	private void addCssSimple(String str) {
		if (str == null || Formatta.isEmpty(str))
			return;

		str = Formatta.sistemaURL(str);
		URL u2 = getUrl(baseUrl, str);
		if (u2 != null) {
			css.put(str, u2);
		}
	}


	/**
	 * Returns true only when the reference was accepted. isForce skips the host and isValidLink
	 * checks but not isValidHtmlLink. Accepted URLs go to css when they end in .js or .css, to
	 * images when multimedia, and otherwise to links.
	 */
	private boolean addHtmlLinkPos(LinkPos lpos, boolean isForce) {
		if (lpos == null || Formatta.isEmpty(lpos.text))
			return false;

		String text = Formatta.sistemaURL(lpos.text);
		URL u2 = getUrl(baseUrl, text);
		if (u2 != null)
			if (WebUtil.isValidHtmlLink(text)) {
				text = Formatta.filtraChar(text, "#");

				if (isForce || ((WebUtil.isHostOk(baseUrl, u2, lo) || WebUtil
						.isMultimedia(text)) && lo.isValidLink(u2))) {

					boolean isScript = false;
					String tmpStr = text;
					// The extension test is case-insensitive, so "/A.JS" is filed under css.
					tmpStr = tmpStr.toLowerCase();
					if (tmpStr.endsWith(".js") || tmpStr.endsWith(".css"))
						isScript = true;

					if (!isScript

							&& !WebUtil.isMultimedia(text)

							&& !WebUtil.isOtherMultimedia(text)) {
						links.put(text, u2);

						// For the first site-specific host, matching non-English paths also queue
						// a variant with the "?snip=yes" query, unless that key is already
						// present.
						if (isJwOrg) {
							String url = u2.toString();
							if (url.contains(".jw.org") && !url.contains("/en/") &&
									(url.contains("/wol/lv") || url.contains("/wol/binav/"))) {
								url += "?snip=yes";
								try {
									if(!links.containsKey(url))
										links.put(url, new URL(url));
								} catch (MalformedURLException e) {
									Log.d("OffLine", "malformed url: " + url);
								}
							}
						}
					} else {
						if (isScript)
							css.put(text, u2);
						else
							images.put(text, u2);
					}

					// The rewrite applies whichever map the URL was filed in.
					if (!isAllowDeferred) {
						lpos.changeTo = transformUrlImage(u2);
						addASostituzioni(lpos);
					}

					return true;
				}
			}
		return false;
	}

	private void addImgLinkPos(LinkPos lpos) {
		if (lpos == null || Formatta.isEmpty(lpos.text))
			return;

		// When image download is off, no image reference is collected or rewritten.
		if (lo != null && !lo.isDownloadImages())
			return;

		String text = Formatta.sistemaURL(lpos.text);
		URL u2 = getUrl(baseUrl, text);
		if (u2 != null)
			if (lo.isValidLinkForImg(u2)) {
				images.put(text, u2);

				if (!this.isAllowDeferred) {
					lpos.changeTo = transformUrlImage(u2);
					addASostituzioni(lpos);
				}
			}
	}

	/**
	 * Finds "background" in the token text and extracts the URL inside a following url(...),
	 * trimming spaces and quotes. If there is no url(...), it falls back to a background
	 * attribute. Any exception is logged and the token is skipped.
	 */
	private void checkBackgroud(BaseHtmlToken token) {
		try {
			String str = token.getContent();

			int posId = str.indexOf("background");
			if (posId >= 0) {
				int posIdUrl = str.indexOf("url(", posId + 10);

				int posEnd = -1;
				if (posIdUrl >= 0) {
					posEnd = str.indexOf(')', posIdUrl + 4);
				}

				// Example: for "background: url('a.png')", the start moves past the quote to 'a'
				// and the end moves back to 'g', so "a.png" is registered at getContentStart()
				// plus its offset. Values shorter than four characters are skipped.
				if (posIdUrl > 0 && posEnd > 0) {
					posIdUrl += 4;
					posEnd--;

					while (Formatta.isSpaceEquivalent(str.charAt(posIdUrl))
							|| str.charAt(posIdUrl) == '\''
							|| str.charAt(posIdUrl) == '"'
							&& posIdUrl < posEnd)
						posIdUrl++;

					while (Formatta.isSpaceEquivalent(str.charAt(posEnd))
							|| str.charAt(posEnd) == '\''
							|| str.charAt(posEnd) == '"'
							&& posEnd > posIdUrl)
						posEnd--;

					if (posEnd > posIdUrl + 2) {
						posEnd++;
						String url = str.substring(posIdUrl, posEnd).trim();

						addImgLinkPos(new LinkPos(token.getContentStart()
								+ posIdUrl, url));
					}
				} else {
					LinkPos lpos = token.getAttributePos("background");
					if (lpos != null)
						addImgLinkPos(lpos);
				}
			}
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		}
	}

	/**
	 * An anchor with an href containing "/referen" and a non-empty data-target queues href plus
	 * "/reference_view_js" as a page link. Failures, such as an href that new URL cannot parse,
	 * are logged and ignored.
	 */
	private void checkButzbach(BaseHtmlToken token) {
		try {
			String href = token.getAttribute("href");


			if (href != null && href.contains("/referen")) {
				if(!Formatta.isEmpty(token.getAttribute("data-target"))) {
					href +=  "/reference_view_js";
					if(!links.containsKey(href)) {
						Log.d("OffLine", "Butz fix: " + href);
						links.put(href, new URL(href));
					}
				}
			}
		} catch (Exception e) {
			Log.e("OffLine", "Error in Butz" + e);
		}
	}

	/**
	 * Runs only when JavaScript is enabled. data-src, data-image and data-jsonurl are treated as
	 * images, and a data-target containing "ajax" is treated as a page link. Any other data-*
	 * value starting with "http" or "/" is treated as an image.
	 */
	private void checkDataExtension(BaseHtmlToken token) {
		if (lo.isEnableJavascript())
			try {
				ArrayList<LinkPos> lInner = token.getAttributesPos("data-");
				if (lInner != null) {
					LinkPos lpos;
					for (Object pos : lInner) {
						lpos = (LinkPos) pos;

						if (lpos.attrName.equals("data-src") || lpos.attrName.equals("data-image")
								|| lpos.attrName.equals("data-jsonurl"))
							addImgLinkPos(lpos);

						else if(lpos.attrName.equals("data-target") && lpos.text.contains("ajax")) {
							Log.d("OffLine", "butzbach target: " + lpos.text);
							addHtmlLinkPos(lpos, false);
							if(isButzbach) {
								addCssSimple("/de/" + lpos.text);
							}

						} else if(lpos.text.startsWith("http") || lpos.text.startsWith("/"))
							addImgLinkPos(lpos);
					}
				}
			} catch (Throwable e) {
				Log.e("OffLine", e.toString());
			}

	}

	private void checkImport(BaseHtmlToken token) {
		try {
			String str = token.getContent();

			int posId = str.indexOf("@import");
			while (posId >= 0) {
				int posIdEnd = str.indexOf(';', posId + 7);
				// Stops the whole @import pass when no ';' follows or when it is more than 300
				// characters away.
				if (posIdEnd < 0 || posIdEnd - (posId + 7) > 300)
					return; // NO url

				String url = str.substring(posId + 7, posIdEnd);
				int posIdStart = url.indexOf('"');
				int posIdClose = -1;
				if (posIdStart >= 0)
					posIdClose = url.indexOf('"', posIdStart + 1);

				if (posIdStart <= 0 || posIdClose <= 0) {
					// provo 'url'
					posIdStart = url.indexOf('\'');
					if (posIdStart >= 0)
						posIdClose = url.indexOf('\'', posIdStart + 1);
				}

				if (posIdStart <= 0 || posIdClose <= 0) {
					posIdStart = url.indexOf('(');
					if (posIdStart >= 0)
						posIdClose = url.indexOf(')', posIdStart + 1);
				}

				if (posIdStart >= 0 && posIdClose >= 0) {
					url = url.substring(posIdStart + 1, posIdClose).trim();

					// Example: in "@import \"a.css\";" the slice after "@import" is " \"a.css\"",
					// so the quotes sit at 1 and 7, url becomes "a.css", and its position is the
					// content start plus posId + 7 + 2.
					if (!Formatta.isEmpty(url))
						addCssLinkPos(new LinkPos(token.getContentStart()
								+ posId + 7 + posIdStart + 1, url));
				}

				posId = str.indexOf("@import", posIdEnd);
			}


			// Second pass: a missing ')' ends the scan. Values of 300 characters or more are
			// skipped, and the rest are filed as css when they contain ".js" or "css", otherwise
			// as images. For example, "url(img/bg.png)" becomes an image.
			posId = str.indexOf("url(");
			while (posId >= 0) {
				int posIdStart = posId + 4;
				int posIdEnd = str.indexOf(')', posIdStart) - 1;

				if (posIdEnd <= posIdStart)
					return; // not found

				if (posIdEnd - posIdStart < 300) {

					while (Formatta.isSpaceEquivalent(str.charAt(posIdStart))
							|| str.charAt(posIdStart) == '\''
							|| str.charAt(posIdStart) == '"'
							&& posIdStart < posIdEnd)
						posIdStart++;

					while (Formatta.isSpaceEquivalent(str.charAt(posIdEnd))
							|| str.charAt(posIdEnd) == '\''
							|| str.charAt(posIdEnd) == '"'
							&& posIdEnd > posIdStart)
						posIdEnd--;

					if (posIdEnd <= posIdStart)
						return;

					String url = str.substring(posIdStart, posIdEnd + 1)
							.trim();

					LinkPos link = new LinkPos(token.getContentStart()
							+ posIdStart, url);

					if (url.contains(".js") || url.contains("css"))
						addCssLinkPos(link);
					else
						addImgLinkPos(link);
				}

				// Searching on from the previous end keeps the registered positions increasing.
				posId = str.indexOf("url(", posIdEnd);
			}
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		}
	}

	/**
	 * Both attributes must be present. The href is cut before its third-to-last '/' and
	 * "/json/html/" plus data-targetverses is appended. Example: href "/a/b/c/d/e" with value "x"
	 * gives "/a/b/json/html/x". Any exception is ignored.
	 */
	private void checkJwOrg(BaseHtmlToken token) {
		String sAll = token.getAttribute("data-targetverses");
		String href = token.getAttribute("href");

		if (sAll != null && href != null) {
			// htpps://wol.jw.org/wol/binav/r14/lp-t/1001088540
			// https://wol.jw.org/wol/json/html/r14/lp-t/10110635
			try {
				int first = href.lastIndexOf("/");
				for (int i = 0; i < 2 && first > 0; i++) {
					first = href.lastIndexOf("/", first - 1);
				}
				String url = href.substring(0, first) + "/json/html/" + sAll;
				addCssSimple(url);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Scans inline script text for references and for fixed text patterns to replace. baseUrl is
	 * saved and restored in finally, so later tokens resolve against the base that was in effect
	 * before this scan.
	 */
	private void checkScript(BaseHtmlToken token) {
		URL bUrl = baseUrl;
		try {
			URL cUrl = currentUrl;
			String currentUrlStr = "";
			if (cUrl != null)
				currentUrlStr = cUrl.toString();

			String str = token.getContent();

			if (isJwOrg) {
				// FIX per download JW.org (bug snip=yes e scorrimento interno)
				if (currentUrlStr.contains("wol.desktop.min")) {
					// textSnip.push(["<p>"],(t+="?snip=yes"),n.get(t,function(n){r.html(n)})
					String findStr = "{t+=\"?snip=yes\",n.get(t,function(n){r.html(n)}";

					// For the first site-specific host's script, the snippet found is rewritten
					// with ,"text" appended after it; a match at offset 0 is not used.
					int spos = str.indexOf(findStr);
					if (spos > 0) {
						Log.d("OffLine", "FIX JW.org: trovato snip: " + spos);

						LinkPos lpos = new LinkPos(token.getContentStart() + spos, findStr);
						lpos.changeTo = findStr + ",\"text\"";
						addASostituzioni(lpos);
					}
				}
			}

			// FIX per Navigator.onLine false
			int posId = str.indexOf("navigator.onLine");
			if (posId > 0) {
				while (posId > 0) {
					Log.d("OffLine", "FIX navigator.onLine: trovato snip: "
							+ posId);

					LinkPos lpos = new LinkPos(token.getContentStart() + posId,
							"navigator.onLine");
					lpos.changeTo = "false";
					addASostituzioni(lpos);

					posId = str.indexOf("navigator.onLine", posId + 16);
				}

				// player.play e pause per i nascosti
				posId = 0;
				for (int j = 0; j < 5; j++) {
					String findStr = "player"
							+ (j == 0 ? "" : j) + ".play();";
					posId = str.indexOf(findStr, posId);
					if(posId < 0)
						break;
					LinkPos lpos = new LinkPos(token.getContentStart() + posId,
							findStr);
					lpos.changeTo = "";
					addASostituzioni(lpos);
				}
				for (int j = 0; j < 5; j++) {
					String findStr = "player"
							+ (j == 0 ? "" : j) + ".pause();";
					posId = str.indexOf(findStr, posId);
					if(posId < 0)
						break;
					LinkPos lpos = new LinkPos(token.getContentStart() + posId,
							findStr);
					lpos.changeTo = "";
					addASostituzioni(lpos);
				}
			}

			// Example: in "x.href = \"next.html\";" the match returns the index after "href", then
			// the spaces and '=' are skipped, and the quoted text is added as a forced page link.
			posId = getLocationAndHref(str, 0);
			while (posId >= 0) { // posId contiene il punto da analizzare
				char car = str.charAt(posId);
				while (Formatta.isSpaceEquivalent(car) || car == '=') {
					posId++;
					car = str.charAt(posId);
				}

				if (car == '\'' || car == '"') {
					int posEnd = str.indexOf(car, ++posId);

					String url = str.substring(posId, posEnd);

					// Quoted text is rejected when it contains quote, plus, comma or parenthesis
					// characters, which would indicate a built expression, or when it starts with
					// #, {, ; or :.
					if (url.indexOf('\'') < 0 && url.indexOf('+') < 0
							&& url.indexOf(',') < 0 && url.indexOf(')') < 0
							&& url.indexOf('"') < 0 && url.trim().length() > 0
							&& !url.startsWith("#") && !url.startsWith("{")
							&& !url.startsWith(";") && !url.startsWith(":")) {

						LinkPos lpos = new LinkPos(
								token.getContentStart() + posId, url);

						addHtmlLinkPos(lpos, true);
					}
				}

				posId = getLocationAndHref(str, posId + 1);
			}
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		} finally {
			baseUrl = bUrl;
		}
	}

	/**
	 * Blanks the whole srcset value, whatever the deferred setting; only src candidates are
	 * collected.
	 */
	private void checkSrcSet(LinkPos lpos) {
		if(lpos != null && lpos.text != null) {
			lpos.changeTo = "";
			addASostituzioni(lpos);
		}
	}

	/**
	 * Needles for getLocationAndHref: the first three count only when followed by optional
	 * whitespace and '='; the last two begin with a double quote.
	 */
	private static final String[] cerca = new String[] { "location",
			"href", "sURL ", "SWFObject(", "location.replace(", "\"http:",
			"\"//static.squarespace" };

	/**
	 * Returns the earliest qualifying match at or after posReal, or -1. Indices 0 to 4 return the
	 * position just after the needle, and indices 5 and 6 return the opening quote. At equal
	 * positions the earlier array entry wins. Example: in "x.href= ..." from 0, "href" at 2 passes
	 * the '=' test and 6 is returned.
	 */
	private int getLocationAndHref(String searchIn, int posReal) {
		int minPos = -1;
		int minInd = 0;
		for (int i = 0; i < cerca.length; i++) {
			int posTmp = searchIn.indexOf(cerca[i], posReal);

			if (posTmp >= 0 && (minPos < 0 || posTmp < minPos)) {
				// check =, altrimenti e un falso

				boolean isOk = true;
				if (i < 3) {
					isOk = false;
					int cur = posTmp + cerca[i].length();
					while (cur < searchIn.length()) {
						char car = searchIn.charAt(cur);
						if (car == '=')
							isOk = true;
						else if (!Formatta.isSpaceEquivalent(car))
							break;
						cur++;
					}
				}

				// ok allora registro
				if (isOk) {
					minPos = posTmp;
					minInd = i;
				}
			}
		}
		if (minPos >= 0 && minInd < 5) {
			minPos += cerca[minInd].length();
		} else if (minPos >= 0 && minInd >= 5) {
			// the match starts at the quote: keep its position
		} else
			minPos = -1;
		return minPos;
	}

	private URL getUrl(URL base, String fileRel) {
		if (fileRel == null)
			return null;
		try {
			fileRel = fileRel.replace("\\", "");

			if (fileRel.startsWith("?")) {
				String url = base.toString() + fileRel;

				base = new URL(url);
				return base;
			} else {

				// Protocol-relative references get an explicit "https:" scheme before resolution.
				if (fileRel.startsWith("//")) {
					String tmp = base != null ? base.toString() : "";
					if (tmp.startsWith("https:"))
						fileRel = "https:" + fileRel;
					else
						fileRel = "https:" + fileRel;
				}

				URL url2 = new URL(base, fileRel);
				return url2;
			}
		} catch (MalformedURLException e) {
		}
		return null;
	}

	/**
	 * Reached only for tag types not handled earlier, with flash download on: param uses its value
	 * when the tag mentions "movie", embed uses src plus configFilename from flashvars, and object
	 * uses data. All are filed as images.
	 */
	private void processFlash(BaseHtmlToken token, String typeTag) {
		LinkPos lpos = null;
		String contetLow = token.getContentLowercase();

		if (typeTag.equals("param") && contetLow.contains("movie")) {
			lpos = token.getAttributePos("value");
		} else if (typeTag.equals("embed") && contetLow.contains("src")) {
			lpos = token.getAttributePos("src");

			LinkPos lpos2 = token.getSubAttributeUrlParamPos("flashvars",
					"configFilename");
			if (lpos2 != null) {
				Log.d("OffLine", "Flash configFileName =  " + lpos2.text);
				addImgLinkPos(lpos2);
			}
		} else if (typeTag.equals("object") && contetLow.contains("data")) {
			Log.d("OffLine", "Flash object data!!!");
			lpos = token.getAttributePos("data");
		}

		if (!Formatta.isEmpty(lpos)) {
			Log.d("OffLine", "Flash: " + lpos.text);
			addImgLinkPos(lpos);
		}
	}


	static public String transformUrlGeneric(URL u) {
		String file = u.getFile();

		if(file.length() == 0 || file.equals("/"))
			file = u.getHost().replace(".", "_"); // rinomino con _


		file = MyUrlEncoder.urlDecode(file);

		// Cuts a ";jsessionid" segment up to and including a later "**", keeping what follows.
		int pos = file.indexOf(";jsessionid");
		if (pos > 0) {
			int pos2 = file.indexOf("**");
			if (pos2 > pos) {
				file = file.substring(0, pos)
						+ (pos2 + 2 < file.length() ? file.substring(pos2 + 2) : "");
			}
		}

		if (file.contains("wiki/File:") && file.contains(".png"))
			file += ".htm";

		pos = file.indexOf("?width=");
		// via il parametro per la width
		if (pos > 0)
			file = file.substring(0, pos);

		String sFinal = "";

		int hash = file.hashCode();
		// With custom option 5, the host's hash is added so equal paths on different hosts do not
		// collide.
		if (OffLine.isCustom(5))
			hash += u.getHost().hashCode();

		pos = file.indexOf("?");

		if(pos > 0)
			file = file.substring(0, pos);

		file = DiskUtil.pulisciSpeciali(file);
		file = file.replace(".xml", ".htm");

		File pIn = new File(file);
		file = pIn.getName();

		// Example: a 120-character name keeps its first 100 and last 8 characters, 108 in total,
		// so the extension survives.
		if (file.length() > 108)
		{
			file = file.substring(0, 100) + file.substring(file.length() - 8); // accodo
			// gli
			// ultimi
			// 8
			// caratteri
		}

		sFinal = "f" + (hash) + file;

		return sFinal;
	}

	/**
	 * Queues the URL with no thread and zero tries, together with cookies, mainLink and the
	 * current URL; the target file is null when the URL is the main link.
	 */
	public void downloadImage(String mainLink, URL u2, LinkOptions lo2, int livello) {
		if(u2 != null) {
			File f = transformFileImage(u2);

			PoolLink pl2 = new PoolLink(u2, f, lo2, livello, null, 0, getCookies(), this.mainLink,
					getCurrentUrlString());

			OffLine.getDownloadPool().addDownload(pl2);
		}
	}

	/**
	 * Like downloadImage, but passes the calling thread and the try count on to the queued entry.
	 */
	public void downloadPage(String mainLink, URL u2, LinkOptions lo2, int livello, DownloadThread downloadThread, int numTry) {
		if(u2 != null) {
			File f = transformFileImage(u2);

			PoolLink pl2 = new PoolLink(u2, f, lo2, livello, downloadThread, numTry, getCookies(), this.mainLink,
					getCurrentUrlString());

			OffLine.getDownloadPool().addDownload(pl2);
		}
	}

	/**
	 * Injects the charset meta when none was declared, then rebuilds output by copying the text
	 * between the sorted replacements. A replacement that starts inside the previous one is
	 * skipped. Example: "abcdef" with (1, "bc"→"X") and (4, "e"→"") becomes "aXdf".
	 */
	public void fastTransformLocalImagesAndPage(boolean isSave2) {

		if (metaContent == null && charset != null && headPos != null) {
			headPos.changeTo = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset="
					+ charset + "\" />";
			addASostituzioni(headPos);
		}

		if (aSostituzioni.size() > 0) {

			// revisiono le sostituzioni ed eseguo
			StringBuilder newSb = new StringBuilder(output.length());
			int pos = 0;
			for (LinkPos lpos : aSostituzioni) {
				if (lpos.posizione >= pos && lpos.changeTo != null) {

					newSb.append(output, pos, lpos.posizione);
					newSb.append(lpos.changeTo);

					pos = lpos.posizione + lpos.text.length();
				}
			}
			if (pos < output.length()) {
				newSb.append(output, pos, output.length());
			}


			// Positions refer to the old buffer, so clearing them stops a second call from
			// applying them to the rewritten text.
			aSostituzioni.clear();

			output = newSb;
		}
	}


	public TreeMap<String, URL> getCss() {
		return css;
	}

	public String getCurrentUrlString() {
		if (currentUrl != null)
			return currentUrl.toString();
		else
			return mainLink;
	}


	public TreeMap<String, URL> getImages() {
		return images;
	}

	public TreeMap<String, URL> getLinks() {
		return links;
	}

	/**
	 * Example: "text/html; charset=utf-8" yields "utf-8", with the value ending at ';', whitespace
	 * or the end of the string. Any failure falls back to charset.
	 */
	public String getMetaCharset() {
		if (Formatta.isEmpty(metaContent))
			return charset;

		try {
			int pos = metaContent.indexOf("charset");
			if (pos < 0)
				return charset;
			pos = metaContent.indexOf('=', pos);
			if (pos < 0)
				return charset;

			pos++;

			while (Formatta.isSpaceEquivalent(metaContent.charAt(pos))) {
				pos++;
			}

			int pos2 = pos + 1;

			int max = metaContent.length();
			while (pos2 < max && metaContent.charAt(pos2) != ';'
					&& !Formatta.isSpaceEquivalent(metaContent.charAt(pos2))) {
				pos2++;
			}

			return metaContent.substring(pos, pos2);

		} catch (Throwable e) {
			Log.d("OffLine", "meta charset not found: " + e.toString());
			return charset;
		}
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * When the declared charset differs from charset (ignoring case), the title is re-decoded: its
	 * bytes are taken in charset and read as the declared one. An unsupported name keeps the title
	 * as it is.
	 */
	public String getTitle() {
		if (title == null)
			return null;

		String sCh = getMetaCharset();
		String sChE = charset;

		if(!sChE.toLowerCase().equals(sCh.toLowerCase())) {
			Log.d("OffLine", "change title charset: " + sChE + " / " + sCh);
			try {
				return new String(title.getBytes(sChE), sCh);
			} catch (UnsupportedEncodingException e) {
				Log.w("OffLine", e.toString());
			}
		}

		return title;
	}

	/**
	 * Must run before any file name is built, since transformFileImage places files under root.
	 */
	public void initParse(PoolLink poolLink) {
		rowId = poolLink.rowId;
		root = WebUtil.getLocalHomeDir(ctx, rowId);
	}

	/**
	 * Passes the existing file's modification time, or 0 when it is absent. In deferred mode, a
	 * successful parse records the file name, MIME type and charset for the row, with ISO-8859-1
	 * passed as null.
	 */
	public void parse(PoolLink poolLink) {
		this.initParse(poolLink);

		long lastModified = 0;
		if(poolLink.f != null && poolLink.f.exists())
			lastModified = poolLink.f.lastModified();

		WebContentRet wcr = super.parse(poolLink, lastModified);

		if(poolLink.f != null && !this.isEmpty() && wcr != null) {
			if(poolLink.lo.isAllowDeferred()) {
				String charset = wcr.charset;
				if("ISO-8859-1".equals(charset))
					charset = null;

				NotesDbAdapter mDbHelper = new NotesDbAdapter(ctx);
				mDbHelper.open();
				mDbHelper.updateUrl(poolLink.rowId, poolLink.f.getName(), wcr.mimeType, charset);
				mDbHelper.close();
			}

		}
	}

	/**
	 * Content after a title start tag is taken as the title once, with HTML entities unescaped.
	 * Script text goes to checkScript, and any other content to checkImport.
	 */
	@Override
	public void processContent(BaseHtmlToken token) {
		if (!token.isEmpty()) {
			if (inTitle && title == null) {
				title = token.getContent().trim();
				try {
					title =  StringEscapeUtils.unescapeHtml4(title);
				} catch (Throwable e) {
					Log.e("OffLine", "err: " + e);
				}
			} else if (inScript) {
				try {
					checkScript(token);
				} catch (Exception e) {
					Log.e("OffLine", "Error in script " + currentUrl, e);
				}
			} else {
				try {
					checkImport(token);
				} catch (Exception e) {
					Log.e("OffLine", "Error in import " + currentUrl, e);
				}
			}
		}
	}

	@Override
	public void processEndTag(BaseHtmlToken token) {
		if (token != null) {
			String typeTag = token.getTagType(true);

			if (typeTag != null
					&& typeTag.equals("title")) {
				inTitle = false;
			} else if (typeTag != null
					&& typeTag.equals("script")) {
				inScript = false;
			}
		}
	}

	/**
	 * checkBackgroud runs on every tag before the type-specific handling.
	 */
	@Override
	public void processTag(BaseHtmlToken token) {
		if (token != null) {
			String typeTag = token.getTagType(true);

			if(typeTag == null) {
				Log.w("OffLine", "tag null: " + token);
				return;
			}

			checkBackgroud(token);

			if (typeTag.equals("a") || typeTag.equals("area")) {
				// Only anchors and areas are capped: once links reaches getMaxLinks(), they are
				// ignored.
				if (links.size() < lo.getMaxLinks()) {
					addHtmlLinkPos(token.getAttributePos("href"), false);

					if(token.getAttribute("url") != null) {
						addHtmlLinkPos(token.getAttributePos("url"), false);
					}
					
					checkDataExtension(token);

					if (isJwOrg) {
						checkJwOrg(token); // snippet di jw.org
					}
					if (isButzbach) {
						checkButzbach(token);
					}
				}
			} else if (typeTag.equals("div") || typeTag.equals("span")) {
				LinkPos lpos = token.getSubAttributePos("onclick",
						"location.href");
				if (lpos != null) {
					addHtmlLinkPos(lpos, false);
				} else {
					lpos = token.getSubAttributePos("onclick", "location");
					if (lpos != null) {
						addHtmlLinkPos(lpos, false);
					}
				}

				checkDataExtension(token);

				// For one main link, the value of an id attribute equal to "subscription-content"
				// is blanked.
				if(mainLink.contains("thenational")) {
					String id = token.getAttribute("id");
					if(id != null && id.equals("subscription-content")) {
						lpos = token.getAttributePos("id");
						lpos.changeTo = "";
						addASostituzioni(lpos);
					}
				}

				// Moving the position back 4 characters assumes the attribute is written exactly
				// as id=" with no spaces, so the whole attribute is replaced by a hidden style.
				if(OffLine.CUSTOM_TYPE == 1) {
					lpos = token.getAttributePos("id");
					if(lpos != null) {
						if(lpos.text.equalsIgnoreCase("g_F4B3A0364BFC408586E7EEC043DAF2FF")) {
							lpos.posizione -= 4;
							lpos.text = "id=\"g_F4B3A0364BFC408586E7EEC043DAF2FF\"";
							lpos.changeTo = "style=\"visibility:hidden\"";
							addASostituzioni(lpos);
						}

						else if(lpos.text.equalsIgnoreCase("header")) {
							lpos.posizione -= 4;
							lpos.text = "id=\"header\"";
							lpos.changeTo = "style=\"visibility:hidden\"";
							addASostituzioni(lpos);
						}

						else if(lpos.text.equalsIgnoreCase("footer")) {
							lpos.posizione -= 4;
							lpos.text = "id=\"footer\"";
							lpos.changeTo = "style=\"visibility:hidden\"";
							addASostituzioni(lpos);
						}
					}
				}

			} else if (typeTag.equals("img") || typeTag.equals("amp-img") || typeTag.equals("amp-list")) {
				addImgLinkPos(token.getAttributePos("src"));

				checkSrcSet(token.getAttributePos("srcset"));

				checkDataExtension(token);

			} else if (typeTag.equals("source")) {
				addImgLinkPos(token.getAttributePos("src"));
			} else if (typeTag.equals("video")) {
				addImgLinkPos(token.getAttributePos("poster"));

				// For one main link, a fixed list of script and style URLs is queued; the repeated
				// entries collapse in the map.
				if(mainLink.contains("champ-children")) {
					Log.d("OffLine", "Add custom per VIDEO");

					addCssSimple("https://video-site.example/wp-includes/js/wp-emoji-release.min.js?ver=4.9.9");
					addCssSimple("https://f.vimeocdn.com/p/3.8.30/js/player.js");
					addCssSimple("https://f.vimeocdn.com/p/3.8.30/js/player.js");
					addCssSimple("https://f.vimeocdn.com/p/3.8.30/css/player.css");
					addCssSimple("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
					addCssSimple("https://f.vimeocdn.com/p/3.8.30/css/player.css");
					addCssSimple("https://f.vimeocdn.com/js_opt/modules/utils/vuid.min.js");
					addCssSimple("https://f.vimeocdn.com/p/external/sentry.min.js");
				}

			} else if (typeTag.equals("style")) {
				// prossimo in inner
				this.processNextContent = true;
			} else if (typeTag.equals("base")) {
				LinkPos lpos = token.getAttributePos("href");
				if (lpos != null && lpos.text != null) {
					// over riding su baseUrl correnet
					try {
						// A base tag changes the resolution base for all later references; its
						// href value is then blanked in the output.
						baseUrl = new URL(baseUrl, lpos.text);
					} catch (MalformedURLException e) {
					}
					lpos.changeTo = "";
					addASostituzioni(lpos);
				}
			} else if (typeTag.equals("script")) {
				// A script with src is filed under css, while an inline script sets inScript so
				// that its text reaches checkScript.
				if (lo.isEnableJavascript()) {
					LinkPos lpos = token.getAttributePos("src");
					if (lpos != null && lpos.text != null) {
						addCssLinkPos(lpos);
						
						if(isJwOrg && lpos.endsWith("/cms.js")) {
							// The slice runs from "/assets/" up to just before the six-character
							// "cms.js". Example: ".../assets/js/cms.js" gives
							// "/assets/js/templates/", and six template pages are queued.
							int pos = lpos.text.indexOf("/assets/");
							final String prxUrl =
									lpos.text.substring(pos, lpos.text.length()- 6) + "templates/";
							// /assets/templates/BibleModal.html
							addCssSimple(prxUrl + "DownloadModal.html");
							addCssSimple(prxUrl + "BibleModal.html");
							addCssSimple(prxUrl + "VideoModal.html");
							addCssSimple(prxUrl + "VideoBibleModal.html");
							addCssSimple(prxUrl + "ImageModal.html");
							addCssSimple(prxUrl + "ScriptureDialog.html");
						}
					} else {
						// may be inScript
						processNextContent = true;
						inScript = true;
					}

				}
			} else if (typeTag.equals("link")) {
				String rel = token.getAttribute("rel");
				if (rel == null)
					rel = "";
				// The rel value is tested in order: icon or image, then navigation-type values
				// (forced page links), then stylesheet, then alternate (ignored); anything else is
				// filed as an image.
				if (rel.contains("icon") || rel.contains("image")) {
					addImgLinkPos(token.getAttributePos("href"));
				} else if (rel.equalsIgnoreCase("next")
						|| rel.startsWith("prev") || rel.startsWith("next")
						|| rel.startsWith("pingback")
						|| rel.startsWith("canonical")
						|| rel.startsWith("shortlink") ||
						rel.startsWith("prefetch")
				) {
					addHtmlLinkPos(token.getAttributePos("href"), true);
				} else if (rel.contains("stylesheet")) {
					addCssLinkPos(token.getAttributePos("href"));
				} else if (rel.equalsIgnoreCase("alternate")) {
					// alternate links are ignored
				} else
					addImgLinkPos(token.getAttributePos("href"));
			} else if (typeTag.equals("frame")) {
				addHtmlLinkPos(token.getAttributePos("src"), true);

			} else if (typeTag.equals("iframe")) {
				addHtmlLinkPos(token.getAttributePos("src"), true);

			}
			else if (typeTag.equals("head")) {
				headPos = token.getTagPos();
			} else if (typeTag.equals("title")) {
				// prossimo in inner
				this.processNextContent = true;
				inTitle = true;
			} else if (typeTag.equals("meta")) {
				LinkPos lpos = token.getAttributePos("http-equiv");
				if (lpos != null && lpos.text != null) {
					if (lpos.text.equalsIgnoreCase("content-type")) {

						if (metaContent == null) {
							metaContent = token.getAttribute("content");
						}
					} else if (lpos.text.equalsIgnoreCase("refresh")) {
						lpos = token.getAttributePos("content");
						if (lpos != null && lpos.text != null) {
							String tmpStr = lpos.text.toLowerCase();

							// Example: "5; url=next.html" has '=' at 6, so "next.html" is added as
							// a forced link at posizione + 7.
							int posA = lpos.text.indexOf("=");

							if (tmpStr.indexOf("url") >= 0 && posA >= 0) {
								tmpStr = lpos.text.substring(posA + 1);

								lpos = new LinkPos(lpos.posizione + posA + 1, tmpStr);

								addHtmlLinkPos(lpos, true);
							}
						}
					}
				} else {
				// Without http-equiv: a charset attribute sets metaContent once, a property
				// mentioning image or url (or audio or video when flash download is on) files
				// content as an image, and a name containing "logo" with an http content value is
				// also an image.
				LinkPos lpos2 = token.getAttributePos("charset");
				LinkPos lpos3 = token.getAttributePos("property");
				LinkPos lpos4 = token.getAttributePos("name");
				// set original charset ...
				if (lpos2 != null && lpos2.text != null && metaContent == null) {
					metaContent = "charset=" + token.getAttribute("charset");
				} else if (lpos3 != null
						&& (lpos3.contains("image") || lpos3.contains("url"))) {
					addImgLinkPos(token.getAttributePos("content"));
				} else if (lo.isDownloadFlash() && lpos3 != null
						&& (lpos3.contains("audio") || lpos3.contains("video"))) {
					addImgLinkPos(token.getAttributePos("content"));
				} else if(lpos4 != null && lpos4.contains("logo")) {
					LinkPos lpos5 = token.getAttributePos("content");
					if(lpos5 != null && lpos5.startsWith("http"))
						addImgLinkPos(lpos5);
				}
				}
			} else if (lo.isDownloadFlash()) {
				processFlash(token, typeTag);
			}
		}
	}

	/**
	 * Returns null for the main link. Otherwise it takes the generic name's characters as
	 * ISO-8859-1 bytes, decodes them as UTF-8, and places the file under root.
	 */
	public File transformFileImage(URL u) {
		String fF = transformUrlImage(u);
		if (fF != null && fF.equals("_h_.html")) {
			Log.w("OffLine", "ATTENTION: return home in transformFileIMage");
			return null;
		}
		try {
			fF = new String(fF.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.w("OffLine", e.toString());
		}
		File f = new File(root.getAbsolutePath() + "/" + fF);
		return f;
	}

	/**
	 * A URL equal to mainLink, ignoring case, maps to "_h_.html"; all others use
	 * transformUrlGeneric.
	 */
	public String transformUrlImage(URL u) {
		try {
			// se è l'url homepage !!!
			if (mainLink != null && mainLink.equalsIgnoreCase(u.toString()))
				return "_h_.html";
		} catch (Exception e) {
		}

		return transformUrlGeneric(u);
	}


}
