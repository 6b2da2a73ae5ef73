/*
 * Shows a saved copy of a web page in a WebView and serves each requested URL from a cache file
 * under storageBase; the page can also run online or record what it loads. onCreate reads the
 * intent extras (book id, start link, serialized options, last page). It then loads one of these:
 * the stored last page, an unpacked zip archive, an online link or the cached start page.
 * OfflineWebViewClient handles every navigation and sub-resource: links whose file exists are
 * served from disk, and missing ones follow navMode, which showOfflineMenu asks the user for.
 * historyDepth, lastPage and localPage are shared by the clients and the back and forward logic.
 * The deferred link list is written to deferred.txt in onPause and read back in onResume.
 */
package it.bridelin.offline.common;

import app.download.AnimIds;
import app.download.DimenIds;
import app.download.DownloadRequest;
import app.download.DownloadSettings2;
import app.download.OfflineClasses;
import app.download.ProUpgradeHelper;
import app.download.StringIds;
import app.download.ViewIds;

import app.offline.page.PageRewriter;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.ContentTypes;
import offline.net.FileUtils;
import offline.net.NetworkUtil;
import offline.net.OfflineWebView;
import offline.net.ResultListener;
import offline.net.StringUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.bridelin.offline.common.list.OffLine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements ResultListener so the prompt for a recording name can report back through onResult.
 */
public class ViewLink extends Activity implements ResultListener {
	static final FrameLayout.LayoutParams matchParentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	private static final FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	static final FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
	/**
	 * Set to bookId by downloadNow, or to the new row id in onResult; shouldInterceptRequest
	 * captures resources only while this is non-null and downloading is true.
	 */
	protected Long downloadId;  // null: no download
	public boolean downloading;
	protected long bookId;
	protected String link = null;
	protected DownloadSettings2 pageOptions=null;
	protected URL baseUrl;
	/**
	 * Counts steps away from the start page: new page loads raise it and goBackPage lowers it. At
	 * 1, onPageFinished clears WebView history and goBackPage reloads localPage instead of calling
	 * goBack; the last page is written to the database only above 1.
	 */
	protected int historyDepth;
	protected ProgressDialog progressDialog=null;
	/**
	 * True when the extras carried online_link; the web client then lets WebView load from the
	 * network and skips the scroll, zoom and loading bookkeeping.
	 */
	public boolean onlineMode = false;
	Menu optionsMenu;
	/**
	 * Maps a page URL to int[]{scrollX, scrollY, scale percent}; saveScroll fills it and
	 * restoreZoom and restoreScroll read it, all only when rememberScroll is on.
	 */
	private HashMap scrollPositions;
    /**
     * Decides what happens to a link whose cache file is missing: 0 asks through showOfflineMenu,
     * 1 loads it online, 3 queues it in deferredLinks, 4 loads and captures it, and any other
     * value refuses it with a toast.
     */
    protected int navMode=0;
	/**
	 * 0 follows the device, 1 locks portrait, 2 locks landscape; read from preferences in
	 * onCreate.
	 */
	private int orientationPref=0;
	protected String title;
	/**
	 * File path from the extras or from an ACTION_VIEW intent; when set, loadLocalPage loads it
	 * instead of the cache, and a .zip path is unpacked by loadArchive.
	 */
	protected String externalLink = null;
	protected String onlineLink = null;
	/**
	 * "S" makes the volume keys page up and down, "L" scrolls 20 pixels, and any other value
	 * leaves the keys to the system.
	 */
	private String scrollKeysMode = "N";
	/**
	 * Link waiting for the user's choice in showOfflineMenu.
	 */
	protected String pendingUrl;
	/**
	 * Normalised URLs to fetch later; addDeferred and the deferred.txt save and load all lock on
	 * this activity while touching it.
	 */
	protected ArrayList deferredLinks;
	/**
	 * Copied from pageOptions.isAllowOthers(); when true, http links are mapped to cache files
	 * through toLocalUrl and network loads are not blocked.
	 */
	public boolean allowDeferred;
	private boolean rememberScroll=false;
	private boolean unzipping=false;
	boolean fullscreen = false;
	/**
	 * State for the full-screen view shown by OfflineChromeClient; customView is non-null while
	 * such a view is on screen.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View customView;
	private OfflineChromeClient chromeClient;
	private FrameLayout customViewContainer;
	/**
	 * Opened in onCreate and onResume, closed and set to null in onPause; the web client reads
	 * mime types through it and writes the last page to it.
	 */
	private LinkDatabase database;
	protected ProUpgradeHelper lifecycleListener;
	/**
	 * Cache URL prefix for the current item, made from its _h_.html start-page URL with that name
	 * removed; toLocalUrl appends file names to it.
	 */
	protected String storageBase;
	/**
	 * Set by onPageStarted and loadOnline; the Download menu item passes it to the note editor.
	 */
	private String currentUrl;
	private EditText searchField = null;
	
	/**
	 * Highlights every match; the call sits in a try because findAllAsync may be missing on older
	 * platform levels, and then only a debug line is logged.
	 */
	protected void findAllText(String searchText) {
		try {
			webView.findAllAsync(searchText);
		} catch (Throwable e) {
			Log.d("OffLine", "findAllAsync: " + e);
		}
	}

	/**
	 * Pressing next or previous again with the same text steps through matches with findNext; a
	 * changed text starts a fresh findAllText. Blank input does nothing. For example, typing "cat"
	 * and pressing next highlights all matches, and pressing next again moves to the following
	 * one.
	 */
	protected void findInPage(boolean forward) {
		String search = searchField.getText().toString();
		if (!StringUtils.isBlank(search)) {				
			if (lastSearch != null && search.equals(lastSearch)){
				webView.findNext(forward);
			} else {
				findAllText(search);
			}
			lastSearch = search;
		}
	} 

	/**
	 * Installs OfflineChromeClient and looks up the container that will hold full-screen views; a
	 * failure is only logged and the default chrome client stays.
	 */
	private void setupChromeClient(final WebView w) {
		try {
			customViewContainer = (FrameLayout) findViewById(ViewIds.customViewContainer);
			chromeClient = new OfflineChromeClient();
			w.setWebChromeClient(chromeClient);
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
		}
	}
	/**
	 * Custom web view client for load management
	 */
	private class OfflineWebViewClient extends WebViewClient {

		/**
		 * Returning true cancels WebView's own load and false lets it go ahead. mailto: and tel:
		 * links go to another app. In online mode every link proceeds and fetchable ones become
		 * lastPage. Offline, baseUrl moves to the target, and a click that arrives while a page is
		 * still loading passes through with no bookkeeping.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("mailto:")||url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					Log.e("OffLine", "No app for " + url);
				}
				return true;
			}
			if (onlineMode) {
				if (NetworkUtil.isFetchableLink(url)) {
					lastPage=url;
				}
				return false;
			}
			try {
				// baseUrl follows the clicked link so that later relative links and toLocalUrl
				// resolve against the page being opened.
				baseUrl=NetworkUtil.normalizeBaseUrl(new URL(baseUrl,url));
			} catch (Exception e) {
				Log.e("OffLine","error getting baseUrl: "+e.toString());
			}
			// loading is set in onPageStarted and cleared in onPageFinished, so navigations fired
			// during a load skip the history and scroll bookkeeping below.
			if (loading) {
				Log.d("OffLine", "   lo salto...");
				return false;
			} else {
				try {
					// Remembers the scroll of the page being left, keyed by its URL, so
					// restoreScroll can return there later.
					if (lastPage!=null)saveScroll(lastPage);

					// A file: link is tried as it is and then without its query, because the saved
					// file name may or may not contain the query.
					if (url.startsWith("file:")) {
						String nomeFile=stripFilePrefix(url);
						File f = new File(nomeFile);
						if (f.exists()) {
							handleLocalLoad(view, url, nomeFile);
						}else{ 
							String nomeFileNoQuery = StringUtils.substringBeforeLast(nomeFile, "?");
							Log.d("OffLine","  > " + url);
							// urls like file:///host/path carry the query in the file name
							if (! new File(nomeFileNoQuery).exists()) {
								Toast.makeText(ViewLink.this, StringIds.fileNotFound, Toast.LENGTH_SHORT).show();
								return true;
							}else{ 
								handleLocalLoad(view, url, nomeFileNoQuery);
							}
						}
					} else {
						
						// An http link can only be mapped to a cache file when other links were
						// allowed at download time; otherwise the user just gets "file not found".
						if (allowDeferred) {
							Log.d("OffLine", " Open allowDeferred: "+url);
							String newUrl = toLocalUrl(url);
							
							File f = new File(stripFilePrefix(newUrl)); 
							if (f.exists()) {
								// PDF, audio and video go to another app and the WebView load is
								// cancelled.
								String mime = mimeTypeFor(newUrl, f);
								if (openByType(newUrl, mime))return true;
								
								// A repeated URL does not deepen history: at depth 1, clicking a
								// new link gives 2, and clicking the same link again keeps 2.
								if (!url.equals(lastPage)) {
									historyDepth++;
								}
								lastPage=url;
								Log.d("OffLine", " Update last page: "+lastPage);
								// Only pages past the start page are stored as the item's last
								// page.
								if (!onlineMode && historyDepth>1) {
									database.updateLastPage(bookId,lastPage);
								}
								// Lets WebView load the http URL; shouldInterceptRequest then
								// serves the cached file for it.
								return false;

							}else {
								// file non trovato
								Log.d("OffLine", " file non trovato: "+ f);
								// Mode 0 cancels the click and asks; the chosen option later loads
								// pendingUrl.
								if (navMode==0) {									
									pendingUrl=url;
									showOfflineMenu();
									
								}else if (navMode==1) {
									// Online mode lets the network load go ahead, and the page
									// becomes lastPage.
									Log.d("OffLine", " Open online: "+url);
									if (!url.equals(lastPage)) {
										historyDepth++;
									}
									lastPage=url;
									return false;
									
								}else if (navMode==3) {
									// Mode 3 queues the link for a later download and stays on the
									// current page.
									addDeferred(url);
									Toast.makeText(ViewLink.this, StringIds.linkDeferred, Toast.LENGTH_SHORT).show();
									
								}else if (navMode==4) {
									// Mode 4 lets the load go ahead; while downloading,
									// shouldInterceptRequest stores what is fetched.
									Log.d("OffLine", " Download: "+url);
									if (!url.equals(lastPage)) {
										historyDepth++;
									}
									lastPage=url;
									return false;
								
								}else {									
									// Every other mode refuses the link; the URL appears in the
									// message only when OffLine.currentMode is 4.
									if (OffLine.currentMode==4) {
										Toast.makeText(ViewLink.this, getString(StringIds.linkNotDownloaded, url), Toast.LENGTH_SHORT).show();
									}else {									
										Toast.makeText(ViewLink.this, getString(StringIds.linkNotDownloaded, ""), Toast.LENGTH_SHORT).show();
									}
									return true;
								}
								
							}
						}else {
							Toast.makeText(ViewLink.this, StringIds.fileNotFound, Toast.LENGTH_SHORT).show();
						}
					}
					// Reached after handleLocalLoad has started a local load, and after a refusal,
					// so WebView does not load the URL itself.
					return true;
				} catch (Exception e) {
					Log.e("OffLine", e.toString());
				}
			}
			// An exception above also cancels the navigation.
			return true;
		}

		/**
		 * Loads a local page and records it as the last page.
		 * 
		 * @param view WebView instance
		 * @param filePath url to load
		 * @param nomeFile local file stored as last page
		 */
		private void handleLocalLoad(WebView view, String filePath, String nomeFile) {
			// PDF, audio and video open elsewhere and leave depth and lastPage unchanged; other
			// files load with the headers from NetworkUtil.mimeHeaders.
			if (openByType(filePath, null)) return;
			view.loadUrl(filePath, NetworkUtil.mimeHeaders(filePath));
			// ritardo max di mezzo secondo
			if (!filePath.equals(lastPage) && System.currentTimeMillis() - lastNavTime > 500) {
				// Depth grows only for a new page and only more than 500 ms after onCreate or the
				// last goBackPage navigation; a load inside that window keeps the depth.
				historyDepth++;
			}
			lastPage = filePath; 
			if (!onlineMode && historyDepth > 1) {
				database.updateLastPage(bookId,nomeFile);
			}
		}

		/**
		 * Serves a resource while recording: the cached file if it exists, otherwise the file is
		 * first downloaded into the cache by NetworkUtil.downloadToFile. Rejected URLs and failed
		 * downloads get an empty body, and URLs that are not fetchable return null so WebView
		 * loads them itself.
		 */
		private WebResourceResponse interceptLocal(WebView view, String url) {
			if (!NetworkUtil.isNotAdUrl(url)) {
				return emptyResponse();
			}
			String nomeFile = toLocalUrl(url);
			try {
				boolean fetchable = NetworkUtil.isFetchableLink(url);
				String encoding = null;
				if (!fetchable) {
					return null;
				}
				File f = new File(stripFilePrefix(nomeFile));
				if (!f.exists() && !NetworkUtil.downloadToFile(new DownloadRequest(new URL(url), f, pageOptions, downloadId.intValue(),
						null, 1, null, localPage, lastPage), ViewLink.this)) {
					return emptyResponse();
				}
				Uri fileUri = Uri.parse(nomeFile);
				String mime = NetworkUtil.getMimeType(nomeFile);
				// The mime type comes from the extension first. Host-only .com URLs and .html or
				// .htm are then treated as HTML, and last comes the type stored in the database
				// for this file name.
				if (mime == null && (NetworkUtil.stripQuery(url).endsWith(".com")||url.endsWith(".html")||url.endsWith(".htm"))) {
					mime = "text/html";
				}
				if (mime == null) {
					Cursor cu = database.queryUrl(bookId, f.getName());
					if (cu!=null) {
						// Column 1 of the row holds the mime type and column 0 the encoding.
						mime = cu.getString(1);
						encoding = cu.getString(0);
						cu.close();
					}
				}
				return new WebResourceResponse(mime, encoding, view.getContext().getContentResolver().openInputStream(fileUri));
			} catch (Exception e) {
				Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
				return emptyResponse();
			}
		}

		/**
		 * Offline, marks a load as running, which makes shouldOverrideUrlLoading pass nested
		 * navigations through. It also applies any saved zoom before the page is shown.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap fav) {
			super.onPageStarted(view, url, fav);  
			currentUrl = url;
			Log.d("OffLine", "viewLink.onPageStarted: " + url);
			if (onlineMode) {
				return;
			}
			loading = true;
			restoreZoom(url);			
		}

		/**
		 * Updates the Back and Forward items in every mode. Offline it also restores the saved
		 * scroll, closes the progress dialog and clears loading; at depth 1 it clears history so
		 * that goBackPage handles leaving the start page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("OffLine", "viewLink.onPageFinished: " + url);
			super.onPageFinished(view, url);
			refreshNavMenu();

			if (onlineMode) {
				return;
			}
			restoreScroll(url);
			hideProgress();
			loading = false;
			if (historyDepth==1 && !onlineMode) {
				view.clearHistory();
			}
		}
		/**
		 * A blank text/plain body, used to drop a request without a network error.
		 */
		WebResourceResponse emptyResponse() {
			InputStream empty = new ByteArrayInputStream("".getBytes());
			return new WebResourceResponse("text/plain", "utf-8", empty);
		}
		/**
		 * Returns the cached file's raw text with the type "text" and UTF-8.
		 */
		WebResourceResponse snippetResponse(String nomeFile) {

			String snipText = FileUtils.readFileText(new File(stripFilePrefix(nomeFile)));

			InputStream snip = new ByteArrayInputStream(snipText.getBytes());
			return new WebResourceResponse("text", "utf-8", snip);
		}
		/**
		 * Supplies resources from the cache. While recording they go through interceptLocal, but
		 * mode 4 first drops those outside pageOptions' filters. Otherwise online, file: and data:
		 * requests load normally, and an http request gets its cached file or an empty body, with
		 * the URL queued when that is allowed.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(
				WebView view, String url) {

			// URLs that NetworkUtil.isNotAdUrl rejects get an empty body and never reach the cache or
			// the network.
			if (!NetworkUtil.isNotAdUrl(url)) {
				return emptyResponse();
			}
			if (url.endsWith("@2x.jpg")){
				// strip the @2x suffix
				url=url.substring(0, url.length()-7)+".jpg";
			}

			try	{

				// data: URIs are never captured.
				if (downloading && downloadId != null && ! url.startsWith("data:")) {

					if (navMode==4 && !pageOptions.matchesFilters(url)) {
						return  emptyResponse();
					}

					return interceptLocal(view, url);

				} else {
					if (onlineMode||url.startsWith("file:")||url.startsWith("data:")) {
						// Keeps the query of a search result request so onResult can rebuild a
						// search URL for the recording.
						if (onlineMode && url.contains("google") && url.contains("&q=")) {
							recordGoogleQuery(url);
						}
						return super.shouldInterceptRequest(view, url);
					}
					String nomeFile=toLocalUrl(url);
					File cachedFile = new File(stripFilePrefix(nomeFile));

					if (cachedFile.exists()) {
						Uri fileUri = Uri.parse(nomeFile);

						String mime = NetworkUtil.getMimeType(nomeFile);
						if (mime == null && (NetworkUtil.stripQuery(url).endsWith(".com")||url.endsWith(".html")||url.endsWith(".htm") )) {
							mime = "text/html";
						}
						// A "?snip=yes" page returns the raw file text and counts as one history
						// step.
						if (url.contains("?snip=yes")) {
							historyDepth++;
							return snippetResponse(nomeFile);
						}
						String encoding = null;
						if (mime == null) {
							Cursor cu = database.queryUrl(bookId, cachedFile.getName());
							if (cu!=null) {
								mime = cu.getString(1);
								encoding = cu.getString(0);	
								cu.close();
							}
						}
						// In mode 4, text resources with no known encoding are read as UTF-8.
						if (OffLine.currentMode==4 && mime!=null && mime.startsWith("text") && encoding == null) {
							encoding = "UTF-8";
						}
						return new WebResourceResponse(mime, encoding,
								view.getContext().getContentResolver().openInputStream(
										fileUri));
					} else {
						Log.d("OffLine", "  NOT FOUND: " + nomeFile);
						// In online navigation mode, returning null makes WebView fetch the
						// missing resource.
						if (navMode==1) return null;
						
						if (allowDeferred) {
							URL u=new URL(url);
							// && binds tighter than ||, so navMode 3 alone is enough to queue the
							// URL; otherwise the options must allow it and it must be on the same
							// domain as baseUrl.
							if (navMode==3
									|| pageOptions.isUrlAllowed(u)
									&& NetworkUtil.isSameDomain(baseUrl, u, pageOptions)
									) {
								// In mode 4 nothing is queued, and the resource still gets an
								// empty body.
								if (OffLine.currentMode!=4)addDeferred(url);
							}
						}
						return emptyResponse();
					}

				}

			} catch (Exception e) {
				Log.e("OffLine", "error shouldInterceptRequest " + e.toString());
			}
			return emptyResponse();
		}
		/**
		 * Stores the q parameter in lastQuery; a parse failure is logged and leaves lastQuery as
		 * it was.
		 */
		private void recordGoogleQuery(String url) {
			try {
				Uri u = Uri.parse(url);
				lastQuery = u.getQueryParameter("q");
				Log.d("OffLine", "- google query: "+lastQuery);
			} catch (Exception e) {
				Log.e("OffLine", e.toString());
			}
		}

		/**
		 * Only logs the event; neither dontResend nor resend is sent here.
		 */
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			Log.d("OffLine", "onFormResubmission: " + dontResend);

		}

	}
	/**
	 * Shows full-screen views, such as HTML5 video, in customViewContainer in place of the
	 * WebView.
	 */
	private class OfflineChromeClient extends WebChromeClient {

		/**
		 * Only FrameLayout views are handled; if one is already showing, the new request is ended
		 * at once through its callback.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			Log.d("OffLine","here in on ShowCustomView");
			if (view instanceof FrameLayout) {
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				} else{
					Log.d("OffLine","   frameLayut");
					customViewCallback = callback;
					webView.setVisibility(View.GONE);
					customViewContainer.addView(view, centerParams );
					customView = view;				
					customViewContainer.setVisibility(View.VISIBLE);
					customViewContainer.bringToFront();
				}	
			}

		}
		/**
		 * Returning true marks console messages as handled.
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			return true;
		}
		/**
		 * Reverses onShowCustomView and reloads the page; does nothing when no view is shown.
		 */
		@Override
		public void onHideCustomView() {
			try			{
				if (customView ==  null) return;
				Log.d("OffLine", "onCustomViewHidden");
				customViewCallback.onCustomViewHidden();
				customView.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
				customView = null;
				customViewContainer.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				webView.reload();
			} catch (Throwable e) {
				Log.e("OffLine", "onHideCustomView: " + e);
			}
		}
	}



	/**
	 * Calls WebView.selectText through reflection; when that fails, a left-Shift key-down is
	 * dispatched to the activity instead.
	 */
	public void selectText(){
		try {
			Method m = WebView.class.getMethod("selectText");
			m.invoke(webView);
		} catch (Exception e) {
			Log.d("OffLine", "4.0.x - provo con invio key...");
			KeyEvent k = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
			k.dispatch(this);
		}
	}
	/**
	 * Opens the start page. With no external link it loads the cache file for url, or the http url
	 * itself when allowDeferred (so that interception maps it). It stores that page as last page
	 * and shows a progress dialog for files over 100000 bytes. An external path loads directly and
	 * clears storageBase. Either way depth grows by one and lastPage becomes filePath.
	 */
	private void loadLocalPage(String url) {
		try {
			localPage=url;
			String filePath;
			if (externalLink == null) {
				filePath = NetworkUtil.getCacheFileUrl(this, bookId, url);
				File f=NetworkUtil.getCacheFile(this, bookId, url);
				// A PDF, audio or video start page opens in another app and changes neither depth
				// nor lastPage.
				if (openByType(filePath, null))return;
				
				if (f!=null&&f.length()>100000) {
					showProgress("Loading big file...");
				}
				Log.d("OffLine", "load File: " + filePath);
				if (allowDeferred && !NetworkUtil.isMediaUrl(localPage)) {
					webView.loadUrl(localPage);	
				}else {
					
					webView.loadUrl(filePath, NetworkUtil.mimeHeaders(filePath));
				}
				database.updateLastPage(bookId,filePath);
			} else {
				filePath = !externalLink.startsWith("file:") ? "file://" + externalLink : externalLink;
				Log.d("OffLine", "Load external File: " + filePath);
				storageBase="";
				webView.loadUrl(filePath, NetworkUtil.mimeHeaders(filePath));
			}

			historyDepth++;
			lastPage=filePath;
		} catch (Exception e) {
			Log.e("OffLine", e.toString());
		}
	}

	/**
	 * Returns true when the URL went to a PDF, audio or video app, which tells callers to skip the
	 * WebView load. Documents are also sent to another app, but false is still returned, so the
	 * caller goes on loading. PDF is detected by a .pdf ending or by a mime type containing "pdf".
	 */
	private boolean openByType(String url, String mime) {
		String type = mime == null ? "" : mime;
		if (url != null && (url.toLowerCase().endsWith(".pdf") || type.toLowerCase().contains("pdf"))) {
			openPdf(url);
			return true;
		}
		if (NetworkUtil.isAudioFile(url)) {
			playAudio(url);
			return true;
		}
		if (NetworkUtil.isVideoFile(url)) {
			playVideo(url);
			return true;
		}
		if (NetworkUtil.isDocumentUrl(url)) {
			openDocument(url);
		}
		return false;
	}

	private void playAudio(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "audio/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No Mp3 player Installed", Toast.LENGTH_LONG).show();
		}
	}

	private void playVideo(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "No Video Viewer Installed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the URL to a PDF viewer; if there is none, the error is logged and shown in a toast.
	 */
	private void openPdf(String url) {
		try {
			Log.d("OffLine", "opening PDF: " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("OffLine", "Error opening PDF: " + e);
			Toast.makeText(this, "No PDF Viewer Installed: " + e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	public void openDocument(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (url.contains(".doc") || url.contains(".docx")) {
				intent.setDataAndType(uri, "application/msword");
			} else if (url.contains(".ppt") || url.contains(".pptx")) {
				intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
			} else if (url.contains(".xls") || url.contains(".xlsx")) {
				intent.setDataAndType(uri, "application/vnd.ms-excel");
			} else if (url.contains(".zip") || url.contains(".rar")) {
				intent.setDataAndType(uri, "application/zip");
			} else if (url.contains(".rtf")) {
				intent.setDataAndType(uri, "application/rtf");
			} else if (url.contains(".apk")) {
				intent.setDataAndType(uri, "application/vnd.android.package-archive");
			} else {
				intent.setDataAndType(uri, "*/*");
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Error opening: " + url, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the existing file for a file: URL, tried with and then without its query. For an
	 * http URL with allowDeferred it returns the mapped cache file without checking that it
	 * exists. Otherwise, or on error, it returns null.
	 */
	public File localFileFor(String page) {
		try {
			if (page.startsWith("file:")) {
				String filePath = stripFilePrefix(page);
				File f = new File(filePath);
				if (f.exists()) return f;
				filePath=StringUtils.substringBeforeLast(filePath, "?");
				f = new File(filePath);
				if (f.exists()) return f;
			}else {
				if (allowDeferred) {
					
					page = toLocalUrl(page);
					File f = new File(stripFilePrefix(page));
					return f;
				}
			}
		} catch (Exception e) {
			Log.e("OffLine", e.toString());
		}
		return null;
	}

	private String stripFilePrefix(String page) {
		if (page==null) return null;
		String filePath = page.substring(7);
		if (!filePath.contains("google")) filePath=StringUtils.substringBeforeLast(filePath, "#");
		return filePath;
	}
	private String lastSearch=null;
	/**
	 * True between onPageStarted and onPageFinished in offline mode; onPause resets it.
	 */
	private boolean loading=false;
	private OfflineWebView webView = null;
	/**
	 * Start page of the current view; toLocalUrl maps it to _h_.html and goBackPage reloads it at
	 * depth 1.
	 */
	private String localPage=null;
	/**
	 * True when onCreate reopened the stored last page, which lets Back at depth 1 return to the
	 * start page without WebView history.
	 */
	private boolean restoredLast=false;
	/**
	 * Time of creation or of the last back navigation; handleLocalLoad uses it for its 500 ms
	 * window.
	 */
	private long lastNavTime=0;
	private String lastQuery = null;
	/**
	 * The page last opened, as a file: URL, a bare path or an http URL depending on how it was
	 * opened. It starts empty, not null, so contains and equals can be called on it before any
	 * load.
	 */
	private String lastPage="";

	/**
	 * Checks that a bare path exists; null gives false.
	 */
	private boolean fileExists(String lastPageBak) {
		if (lastPageBak==null) return false;
		return (new File(lastPageBak)).exists();
	}

	/**
	 * Checks whether an http page has a cache file, by mapping it with toLocalUrl.
	 */
	private boolean localFileExists(String lastPageBak) {
		if (lastPageBak==null)return false;
		String newUrl = toLocalUrl(lastPageBak);
		Log.d("OffLine", " existDefFile newUrl: " + newUrl);
		return (new File(stripFilePrefix(newUrl))).exists();
	}

	/**
	 * Loads a network URL directly and counts it as one history step.
	 */
	protected void loadOnline(String url) {
		try {
			currentUrl = url;
			localPage=url;
			Log.d("OffLine", "Load online: " + localPage);
			webView.loadUrl(localPage);
			historyDepth++;
			lastPage=url;
		} catch (Exception e) {
			Log.e("OffLine", e.toString());
		}
	}

	private void readIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		Log.d("OffLine", "Action ViewLink: " + intent.getAction() + " - type: " + intent.getType());

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String link = intent.getDataString();
			Log.d("OffLine", "DateString:" + link);
			if (link != null && link.startsWith("content://")) {
				int pos = link.indexOf('/', 10);
				if (pos > 0) link = link.substring(pos);
			}
			Log.d("OffLine", "Link: " + link);
			externalLink = link;
		}
	}

	/**
	 * Restores the WebView history from the bundle written by saveWebView; the OFFLINE_ values are
	 * only logged here.
	 */
	private void restoreWebView(final Bundle state) {
		Log.d("OffLine", "restoreWebView - s:" + state.getInt("OFFLINE_SCALE", 0) + " x:" + state.getInt("OFFLINE_X",0) + " y:" + state.getInt("OFFLINE_Y",0));
		if (webView != null) {
			webView.restoreState(state);
		}
	}

	/**
	 * Saves the scale as a percent (1.5 is stored as 150) and the scroll offsets next to the
	 * WebView state.
	 */
	private void saveWebView(final Bundle bundle) {
		if (webView != null) {
			int scale = Math.round(100*webView.getScale());
			int x = webView.getScrollX();
			int y = webView.getScrollY();			
			Log.d("OffLine", "saveeWebView - s:" + scale + " x:" + x + " y:" + y);
			bundle.putInt("OFFLINE_SCALE", scale);
			bundle.putInt("OFFLINE_X", x);
			bundle.putInt("OFFLINE_Y", y);
			webView.saveState(bundle);
		}
	}

	/**
	 * Hides the action bar and the status bar; false leaves the window as it is.
	 */
	private void setFullscreen(boolean enabled) {
		if (enabled) {
			try {
				getActionBar().hide();
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			} catch (Throwable e) {
				Log.e("OffLine", e.toString());
			}
		}
	}

	/**
	 * Replaces the orientation with the user's locked choice before
	 * ActivityUtils.applyConfiguration and the superclass see it, then calls
	 * lifecycleListener.onResume.
	 */
	@Override	
	public void onConfigurationChanged(final Configuration newConfig) {
		Log.d("OffLine", "confChanged - orient: " + newConfig.orientation + " pref Orient" + orientationPref);
		if (orientationPref == 1) {
			newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		} else if (orientationPref == 2) {
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		ActivityUtils.applyConfiguration(this, newConfig);
		super.onConfigurationChanged(newConfig);
		if (lifecycleListener != null) {
			lifecycleListener.onResume();
		}
	}
	/**
	 * The order matters: preferences and extras set navMode, allowDeferred, pageOptions and
	 * storageBase before the WebView is set up, because network blocking, JavaScript and the user
	 * agent depend on them. The database is opened before the first load because loadLocalPage and
	 * the client write to it.
	 */
	@Override
	public void onCreate(final Bundle state) {
		Log.d("OffLine", "ViewLink.onCreate");
		
		unzipping = false;
		onlineMode = false;
		allowDeferred = false;
		downloading=false;
		downloadId=null;
		title="";
		pendingUrl=null;
		deferredLinks=new ArrayList();
		orientationPref = FileUtils.getPrefInt(this,getString(StringIds.prefOrientation),0);
		try {
			scrollKeysMode = FileUtils.getPrefString(this,getString(StringIds.prefScrollKeys), "N");
		} catch (Exception e) {
			scrollKeysMode = "N";
		}
		rememberScroll = FileUtils.getPrefBoolean(this,getString(StringIds.prefRememberScroll), false);
		
		int minFontSize = FileUtils.getPrefInt(this,getString(StringIds.prefMinFontSize), 8);

		// Locks the orientation when the preference asks for it; 0 leaves it to the device.
		if (orientationPref != 0) {
			setRequestedOrientation(orientationPref == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		lastNavTime=System.currentTimeMillis();
		scrollPositions = new HashMap();		
		fullscreen = FileUtils.getPrefBoolean(this,getString(StringIds.prefFullscreen), false);
		ActionBar actionBar=null;
		try {			
			actionBar=getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setIcon(null);
		} catch (Throwable e) {
			Log.e("OffLine", "Error in action bar:" + e.toString());
		}
		// With no action bar, the title bar is removed instead.
		if (actionBar==null)
			try {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			} catch (Throwable e) {
				Log.e("error in action bar",e.toString());
			}
		setFullscreen(fullscreen);
		setContentView(DimenIds.viewLink);
		findViewById(ViewIds.extraPanel).setVisibility(View.GONE);
		navMode= 0;
		// When OffLine.currentMode is 4, the view starts in mode 2, which refuses missing links
		// without asking.
		if (OffLine.currentMode==4) {
			navMode= 2;
		}			
		Bundle extras = null;
		String lastpage=null;

        // Extras are read only for the OFFLINE_ACTION_VIEW action, which openUrl also uses for new
        // tasks; other intents open with the defaults set above.
        if ("OFFLINE_ACTION_VIEW".equals(getIntent().getAction())){ 
        	extras = getIntent().getExtras();
        }
		if (extras != null) {
				bookId = extras.getLong(BaseColumns._ID);
				link = extras.getString("link");
				try {
					if (link!=null && !link.toLowerCase().startsWith("http") && !link.toLowerCase().startsWith("file:")) link="http://"+link;
					baseUrl=NetworkUtil.normalizeBaseUrl(new URL(link));
				} catch (Exception e) {
					Log.e("OffLine","Error getting base url: "+e.toString());
				}
				externalLink = extras.getString("external_link");
				onlineLink = extras.getString("online_link");
				
				title = extras.getString("title");
				if (title==null)title="";
				// An online link switches to online mode and navMode 1.
				if (onlineLink!=null){
					onlineMode=true;
					navMode=1;
				}
				pageOptions=new DownloadSettings2(extras.getString("options"));
				lastpage = extras.getString("lastpage");
				// A blank last page, or one that is the start page itself (_h_.html), is dropped
				// so the normal start path is taken.
				if (StringUtils.isBlank(lastpage)|| lastpage.contains("_h_.html") ) lastpage=null;
				
				allowDeferred=pageOptions.isAllowOthers();
				updateStoragePath(bookId);
		}

		webView = new OfflineWebView(this);
		final WebSettings settings = webView.getSettings();
		webView.configure();
		// Scripts in file pages may not reach other files or origins.
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		LinearLayout tabContent = (LinearLayout) findViewById(ViewIds.webViewContainer);
		tabContent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		if (actionBar!=null) setTitle(" " + title);
		webView.setWebViewClient(new OfflineWebViewClient());
		setupChromeClient(webView);
		final WebSettings viewSettings = webView.getSettings();
		viewSettings.setBuiltInZoomControls(true);
		boolean overlay = FileUtils.getPrefBoolean(this,getString(StringIds.prefHideZoomControls), false);
		if (overlay) {
			disableZoomControls(webView);
		}

		viewSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		viewSettings.setUseWideViewPort(true);
		viewSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		if (minFontSize !=8){
			viewSettings.setMinimumFontSize(minFontSize);
			viewSettings.setMinimumLogicalFontSize(minFontSize);
		}
		viewSettings.setDatabaseEnabled(true);
		viewSettings.setDomStorageEnabled(true);
		viewSettings.setLoadWithOverviewMode(true);
		// Network loads are blocked unless online navigation is chosen or other links were
		// allowed.
		if (navMode!=1 && !allowDeferred) viewSettings.setBlockNetworkLoads(true);
		// JavaScript follows the saved options; without options it is on.
		if (pageOptions != null) {
			webView.getSettings().setJavaScriptEnabled(
					pageOptions.isJavascript());
		} else {
			webView.getSettings().setJavaScriptEnabled(true);
		}

		registerForContextMenu(webView);
		searchField = (EditText) findViewById(ViewIds.searchText);
		findViewById(ViewIds.searchClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setToolbarVisible(false);
			}
		});
		findViewById(ViewIds.searchNext).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findInPage(true);
			}
		});
		findViewById(ViewIds.searchPrevious).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findInPage(false);
			}
		});
		CookieSyncManager.createInstance(this);
		historyDepth=0;
		// For a plain ACTION_VIEW intent no extras were read, so this is where externalLink comes
		// from.
		readIntent(getIntent());
		if (pageOptions!=null && pageOptions.getBrowserUserAgent()!=null) {
			viewSettings.setUserAgentString(pageOptions.getBrowserUserAgent());
		}
		if (database == null) {
			database = new LinkDatabase(this);
			database.open();
		}
		// Only a fresh start loads a page; after recreation onRestoreInstanceState restores the
		// WebView history instead.
		if (state == null) {
			// The last page counts as two steps, so Back from it reaches depth 1 with restoredLast
			// set, and goBackPage then reloads the start page.
			if (!allowDeferred && fileExists(lastpage)){
				historyDepth++;
				Log.d("OffLine", "Load last page: " + lastpage);
				webView.loadUrl("file://"+lastpage, NetworkUtil.mimeHeaders(lastpage));
				historyDepth++;
				lastPage=lastpage;
				restoredLast = true;
			} else if (allowDeferred && localFileExists(lastpage)){
				historyDepth++;
				Log.d("OffLine", "Load last def page: " + lastpage);
				webView.loadUrl(lastpage);
				historyDepth++;
				lastPage=lastpage;
				restoredLast = true;
			} else {
				// A .zip external link is unpacked first; otherwise the online link is loaded, and
				// failing that the cached start page.
				if (externalLink != null && externalLink.endsWith(".zip")) {
					unzipping = true;
					loadArchive(externalLink);
				} else if (onlineLink!=null){ 		
					loadOnline(onlineLink);
				} else {
					loadLocalPage(link);
				}
				restoredLast = false;
			}

		}
		super.onCreate(state);
	}

	/**
	 * Shows Download (and Record, when online) in online mode or for an external file. In
	 * fullscreen, every item moves to the overflow menu. The menu is kept in optionsMenu for
	 * refreshNavMenu and the record toggles.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(AnimIds.viewLink, menu);
		if (onlineMode && menu.findItem(ViewIds.menuDownload)!=null) {
			menu.findItem(ViewIds.menuDownload).setVisible(true);
			menu.findItem(ViewIds.menuRecord).setVisible(true);
		} else if (externalLink != null && menu.findItem(ViewIds.menuDownload)!=null) {
			menu.findItem(ViewIds.menuDownload).setVisible(true);
		}
		optionsMenu = menu;
		if (fullscreen) {
			for (int i=0; i< optionsMenu.size(); i++) {
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		return true;
	}
	/**
	 * Offers every app that handles text/html through a chooser; a failure shows a toast.
	 */
	private void openInBrowserChooser(String url) {
		try
		{
			Log.d("OffLine", "url: " + url);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "text/html");
			startActivity(Intent.createChooser(intent, "Open link"));

		} catch (Exception e) {   
			Log.e("OffLine", "error: " + e.toString());
			Toast.makeText(this, StringIds.errorOpenLink, Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * Handled items return true. Download, Record, Stop and unknown items set result to false and
	 * are then also passed to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		Log.d("OffLine", "viewLink.onMenuItemSelected: " + item.getItemId());
		webView.getSettings().getDefaultZoom();
		final WebSettings.TextSize textSize = webView.getSettings().getTextSize();
		float currentScale;
		boolean result = true;
		if (item.getItemId() == ViewIds.menuZoomIn)
		{
			// Zoom changes by 10 percentage points, capped at 500 and floored at 0: a scale of 1.0
			// gives 100, so Zoom in sets an initial scale of 110.
			currentScale = webView.getScale() * 100.0F;
			currentScale += 10.0F;
			currentScale = Math.min(currentScale, 500.0F);
			webView.setInitialScale((int) currentScale);
		} else if (item.getItemId() == ViewIds.menuZoomOut) {
			currentScale = webView.getScale() * 100.0F;
			currentScale -= 10.0F;
			currentScale = Math.max(currentScale, 0.0F);
			webView.setInitialScale((int) currentScale);
			
		} else if (item.getItemId() == ViewIds.menuSearch)
		{
			setToolbarVisible(true);
		} else if (item.getItemId() == ViewIds.menuTextBigger)
		{
			 // Text size moves one step through the enum and stops at LARGEST or SMALLEST.
			 if (textSize != WebSettings.TextSize.LARGEST) 
			 webView.getSettings().setTextSize(WebSettings.TextSize.values()[textSize.ordinal()+1]);
		} else if (item.getItemId() == ViewIds.menuTextSmaller) {
			 if (textSize != WebSettings.TextSize.SMALLEST) 
			 webView.getSettings().setTextSize(WebSettings.TextSize.values()[textSize.ordinal()-1]);
			 
		} else if (item.getItemId() == ViewIds.menuClose) {
			Log.d("OffLine", "menu_close");
			ViewLink.this.finish();
		} else if (item.getItemId() == ViewIds.menuBack) {
			Log.d("OffLine", "menu_back");
			goBackPage();
		} else if (item.getItemId() == ViewIds.menuForward) {
			Log.d("OffLine", "menu_forward");
			goForwardPage();
		} else if (item.getItemId() == ViewIds.menuSelectText) {
			selectText();			
		} else if (item.getItemId() == ViewIds.menuOpenBrowser) {
			openInBrowserChooser(lastPage);			
		} else if (item.getItemId() == ViewIds.menuDownload) {
			try {
				// startActivityForResult also puts request code 4 into the intent as
				// "requestcode".
				String url = currentUrl;
				Log.d("OffLine", "viewLink.download: " + url);
				Intent intent = new Intent(this, OfflineClasses.getNoteEditClass());
				intent.putExtra("link", url);
				startActivityForResult(intent, 4);
			} catch (Exception ex)
			{
				Log.e("OffLine", "add download error: " + ex.toString());
			}
			result = false;
		} else if (item.getItemId() == ViewIds.menuRecord) {
			// With no download entry yet, the user is asked for a name. The answer arrives in
			// onResult with DIALOG_RET_RECORDING_NAME, which creates the entry.
			if (downloadId == null) {												
				ActivityUtils.showPromptDialog(this, getString(StringIds.recordTitle), getString(StringIds.recordMessage), "REC_", ActivityUtils.DIALOG_RET_RECORDING_NAME);
			} else {
				// An existing download entry only restarts capture and swaps the Record and Stop
				// items.
				downloading=true;
				optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(true);
				optionsMenu.findItem(ViewIds.menuRecord).setVisible(false);	
				Toast.makeText(this, StringIds.recordingStarted,Toast.LENGTH_SHORT).show();
			}
			result = false;

		} else if (item.getItemId() == ViewIds.menuStopRecord) {
			optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(false);
			optionsMenu.findItem(ViewIds.menuRecord).setVisible(true);
			downloading=false;
			Toast.makeText(this, StringIds.recordingStopped, Toast.LENGTH_SHORT).show();
			// Stopping goes back to asking about missing links.
			navMode=0;		
			result = false;
		} 
		else {
			result = false;
		}
		if (!result) return super.onMenuItemSelected(featureId, item);
		return result;
	}

	/**
	 * Back goes through goBackPage and falls through to the default handling when it has nowhere
	 * to go. In mode S the volume keys page up and down; in mode L they scroll 20 pixels, and up
	 * stops at the top.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (goBackPage()) {
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if ("S".equals(scrollKeysMode)) {
				webView.pageUp(false);
				return true;
			}
			if ("L".equals(scrollKeysMode)) {
				if (webView.getScrollY() > 0) {
					webView.scrollBy(0, -20);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if ("S".equals(scrollKeysMode)) {
				webView.pageDown(false);
				return true;
			}
			if ("L".equals(scrollKeysMode)) {
				webView.scrollBy(0, 20);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Consumes the matching volume key releases, so the system does not also change the volume.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if ("S".equals(scrollKeysMode)||"L".equals(scrollKeysMode)) {
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if ("S".equals(scrollKeysMode)||"L".equals(scrollKeysMode)) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	

	/**
	 * Makes storageBase from the cache URL of the item's start page by removing "_h_.html"; a
	 * failure is logged and leaves storageBase as it was.
	 */
	protected void updateStoragePath(long downloadId) {
		try {
			storageBase=NetworkUtil.getCacheFileUrl(this, downloadId, null);
			storageBase=storageBase.replace("_h_.html", "");	
		} catch (Exception e) {
			Log.e("OffLine", "Error: "+e.toString());
		}
	}

	/**
	 * Locks on this activity like the save and load of deferredLinks in onPause and onResume.
	 */
	public synchronized void addDeferred(String url) {
		url=ContentTypes.normalizeUrl(url);
		// The link is normalised first, so duplicates are caught after normalising. Blank or
		// isNotAdUrl-rejected links are skipped.
		if (!StringUtils.isBlank(url) && !deferredLinks.contains(url) && NetworkUtil.isNotAdUrl(url)) {
			Log.d("OffLine", "add deferred: "+url);
			deferredLinks.add(url);
		}
	}

	/**
	 * Unzips on a worker thread, then loads _h_.html from the temp directory on the UI thread.
	 * localPage and externalLink point to that file at once, and depth grows by one before the
	 * unzip finishes.
	 */
	private void loadArchive(final String url) {
		final String path = url.replace("file://", "");
		Log.d("OffLine", "Load archive File: " + path);
		showProgress("Unzipping");		
		localPage = FileUtils.getTmpDir(this) + "/_h_.html";
		final Thread worker = new Thread(new Runnable() {

			@Override
			public void run() {
				FileUtils.unzipToTmp(ViewLink.this,new File(path));
				Log.d("OffLine", "Load archive File: " + "file://" + new File(FileUtils.getTmpDir(ViewLink.this), "_h_.html").toString());
				Log.d("OffLine", "FirstUrl: " + "file://" + ViewLink.this.localPage);
				// the web view may only be touched on the UI thread
				ViewLink.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ViewLink.this.hideProgress();
						ViewLink.this.webView.loadUrl("file://" + ViewLink.this.localPage, NetworkUtil.mimeHeaders(ViewLink.this.localPage));
					}
				});
			}
		});
		worker.start();

		historyDepth++;

		externalLink = localPage;
	}
	/**
	 * Asks what to do with pendingUrl; the chosen navMode also applies to later missing links.
	 * When OffLine.currentMode is 5 the Go online option is left out, so only choices 0 to 2 can
	 * occur.
	 */
	private void showOfflineMenu() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(StringIds.offlineMenuTitle);

		final CharSequence[] items = { 
				getString(StringIds.menuNoAction), getString(StringIds.menuDownloadNextTime),
				getString(StringIds.menuDownloadNow), getString(StringIds.menuGoOnline) };
		final CharSequence[] itemsDEF = {"No action","Download next time","Download now" };

		builder.setItems(OffLine.currentMode == 5 ? itemsDEF : items,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int itemId) {
				switch (itemId) {
				case 0:
					Toast.makeText(ViewLink.this, "No action" , Toast.LENGTH_SHORT).show();
					// No action: later missing links are refused without asking.
					navMode=2;
					dialog.cancel();
					break;
				case 1:
					Toast.makeText(ViewLink.this, "Download next time" , Toast.LENGTH_SHORT).show();
					// Later missing links are also queued without asking.
					navMode=3;
					addDeferred(pendingUrl);
					break;

				case 2:
					// Download now captures into this item's cache and loads the link.
					navMode=4;
					setTitle(" ONLINE - Download");
					downloadNow(pendingUrl, false);
					break;
				case 3:
					Toast.makeText(ViewLink.this, "Go online" , Toast.LENGTH_SHORT).show();
					// Go online: this and later missing links load from the network.
					navMode=1;
					setTitle(" ONLINE");
					loadTracked(pendingUrl);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(this);
		alert.show();
	}
	/**
	 * Turns on capture into the current book's cache (downloadId becomes bookId) and loads the URL
	 * as a tracked page.
	 */
	public void downloadNow(final String downloadUrl, boolean allLinks) {
		downloading=true;
		downloadId=bookId;
		Toast.makeText(this, "Downloading Now...", Toast.LENGTH_SHORT).show();
		loadTracked(downloadUrl);
	}
	/**
	 * Loads url and advances history only for a new URL; null is ignored.
	 */
	protected void loadTracked(String url) {
		if (url!=null) {
			if (!url.equals(lastPage)) {
				historyDepth++;
			}
			lastPage=url;
			webView.loadUrl(url);
		}
	}

	/**
	 * Shows or hides the search bar and focuses the search field when showing it.
	 */
	protected void setToolbarVisible(boolean set) {
		findViewById(ViewIds.searchBar).setVisibility(set ? View.VISIBLE : View.GONE);
		if (set) findViewById(ViewIds.searchText).requestFocus();
	}

	public void hideCustomView() {
	    this.chromeClient.onHideCustomView();
	  }
	
	/**
	 * Uses the same guessing as shouldInterceptRequest but returns no encoding; any error gives
	 * null.
	 */
	public String mimeTypeFor(String nomeFile, File f) { 
		String mtype = null;
		try {
			mtype = NetworkUtil.getMimeType(nomeFile);
			if (mtype == null && (NetworkUtil.stripQuery(nomeFile).endsWith(".com")||nomeFile.endsWith(".html")||nomeFile.endsWith(".htm"))) {
				mtype = "text/html";
			}
			if (mtype == null) {
								
				Cursor cu = database.queryUrl(bookId, f.getName());
				if (cu!=null) {
					mtype = cu.getString(1);
				}
			}
		} catch (Exception e) {
		}
		return mtype;
	}
	/**
	 * Moves forward in WebView history when it can, counting one more step and updating the menu.
	 */
	private boolean goForwardPage(){
		if (webView.canGoForward()) {
			historyDepth++;								
			Log.d("OffLine", "-FORWARD deep: " + historyDepth);
			webView.goForward();
			refreshNavMenu();
			return true;
		}
		return false;
	}
	/**
	 * Returns true when Back was handled, and a custom view on screen is closed first. Depth is
	 * lowered even when nothing else happens. Offline, going back needs WebView history or a
	 * restored last page at depth 1, and never leaves an _h_.html page. At depth 1 the start page
	 * is reloaded, so depth goes to 0 and back to 1, instead of calling goBack.
	 */
	private boolean goBackPage(){
		if (customView != null) {    
		    hideCustomView();
		    return true;
		  }
		historyDepth--;	
		Log.d("OffLine", "-back: can go:" + webView.canGoBack() + " deep: " + historyDepth);
		if (onlineMode) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}			
		} else if ((webView.canGoBack() || restoredLast && historyDepth == 1)
				&& historyDepth >= 0 && !lastPage.contains("_h_.html") ){
			lastNavTime=System.currentTimeMillis();			
			if (historyDepth == 1) {
				historyDepth--;
				loadLocalPage(localPage);
			} else {
				webView.goBack();
			}
			return true;
		}
		refreshNavMenu();
		return false;
	}
	/**
	 * Runs on the UI thread and shows the Back and Forward items only when WebView history allows
	 * them.
	 */
	private void refreshNavMenu() {
		if (webView!=null && optionsMenu!=null){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					boolean canBack = webView.canGoBack();		
					boolean canForward = webView.canGoForward();
					Log.d("OffLine", "setBackForwardMenu: back:"+canBack+" - fwd:"+canForward);
					optionsMenu.findItem(ViewIds.menuBack).setVisible(canBack);
					optionsMenu.findItem(ViewIds.menuForward).setVisible(canForward);
				}
			});
		}
	}

	/**
	 * Stops loading and replaces the page with empty data, then releases the progress dialog, the
	 * database and the listener.
	 */
	@Override
	protected void onDestroy() {
		Log.d("OffLine", "ViewLink.onDestroy");
		webView.stopLoading();
		webView.loadData("", "text/html", "utf-8");
        hideProgress();
		if (database!=null && database.isOpen()) {
			database.close();
		}
		if (lifecycleListener != null)
		lifecycleListener.detach();
		super.onDestroy();
		
	}
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		Log.d("OffLine", "onRestoreInstanceState init");
		super.onRestoreInstanceState(state);
		restoreWebView(state);
		Log.d("OffLine", "onRestoreInstanceState end");
	}
	/**
	 * Closes the database and drops it for onResume to reopen, then writes deferredLinks to
	 * deferred.txt in the item directory when deferring is on.
	 */
	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		hideProgress();
		loading=false;
		database.close();
		database=null;
		if (lifecycleListener != null) {
			lifecycleListener.onPause();
		}
		super.onPause();	
		if (allowDeferred) {
			try {
				synchronized (this) {
					FileUtils.writeLines(new File(NetworkUtil.getItemDir(this, bookId),"deferred.txt"),deferredLinks);
				}
			} catch (Exception e) {
				Log.e("OffLine",e.toString(),e);
			}
		}
	}

	/**
	 * Reopens the database and, when deferring is on and deferred.txt exists, replaces
	 * deferredLinks with its lines.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();

		if (database == null) {
			database = new LinkDatabase(this);
			database.open();	
		}
		if (lifecycleListener != null) {
			lifecycleListener.onResume();
		}
		
		
		if (allowDeferred) {
			try {
				File f=new File(NetworkUtil.getItemDir(this, bookId),"deferred.txt");
				if (f.exists()) {
					synchronized (this) {
						deferredLinks=FileUtils.readLines(f);
					}
				}
			} catch (Exception e) {
				Log.e("OffLine",e.toString(),e);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle state) {
		Log.d("OffLine", "onSaveInstanceState...");
		super.onSaveInstanceState(state);
		saveWebView(state);
		Log.d("OffLine", "onSaveInstanceState end");
	}

	@Override
	public void onStop() {	
		super.onStop();
		hideProgress();
		if (database!=null && database.isOpen()) database.close();
		webView.stopLoading();
	}
	/**
	 * Copies the request code into the intent as "requestcode" so the started activity can read
	 * it.
	 */
	@Override
	public void startActivityForResult(final Intent intent, final int requestcode) {
		intent.putExtra("requestcode", requestcode);
		super.startActivityForResult(intent, requestcode);
	}
	
	/**
	 * Only one dialog at a time: a call while one exists does nothing. The user can cancel it.
	 */
	private void showProgress(String title) {
		if (progressDialog == null) {
			Log.d("OffLine", "Start progress Bar");
			progressDialog = ProgressDialog.show(ViewLink.this, title, "please wait", true, true);

		}		
	}
	/**
	 * Dismisses the dialog if it is showing and clears the field so showProgress can open a new
	 * one.
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			Log.d("OffLine", "Stop progress Bar");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog=null;

		}
	}

	/**
	 * Scrolls to the saved position 250 ms later, then removes the entry so each position is used
	 * once.
	 */
	public void restoreScroll(String url){
		if (!rememberScroll) return;
		try {
			int[] pos = (int[])scrollPositions.get(url);
			if (pos != null) {
				Log.d("OffLine", "creo post delayed...");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("OffLine", "posiziono scroll: x: "+pos[0]+" - y: "+pos[1]);
							webView.scrollTo(pos[0], pos[1]);
							scrollPositions.remove(url);
					}
				}, 250);
			}
		} catch (Throwable e) {
		}		
	}
	
	/**
	 * Applies the saved scale percent as the initial scale when the page starts; the entry stays
	 * for restoreScroll.
	 */
	public void restoreZoom(String url){
		if (!rememberScroll) return;
		try {
			int[] pos = (int[])scrollPositions.get(url);
			if (pos != null) {
				Log.d("OffLine", "reset zoom:  scale:"+pos[2]);
				webView.setInitialScale(pos[2]);
			}
		} catch (Throwable e) {
		}		
	}
	/**
	 * A scale of 1.25 with scroll (0, 800) stores {0, 800, 125} under the page URL.
	 */
	public void saveScroll(String url){
		if (!rememberScroll) return;
		int[] pos = new int[3];
		int scale = Math.round(100*webView.getScale());
		int x = pos[0] = webView.getScrollX();
		int y = pos[1] = webView.getScrollY();
		pos[2] = scale;
		scrollPositions.put(url, pos);
		Log.d("OffLine", "Salvo Posizioni x: " + x + " - y:"+y + "scale:"+scale +" - url:"+url);
		
	}

	/**
	 * Removes every view from the decor view before finishing.
	 */
	@Override
	public void finish() {
		View dv = getWindow().getDecorView();
		((ViewGroup) dv).removeAllViews();
		super.finish();
	}

	/**
	 * When the recording-name prompt returns, creates a download entry for lastPage with recursive
	 * options that allow other links, images and JavaScript; the prompt's answer, passed as url,
	 * goes to addLink too. On success capture starts, storageBase points at the new entry, and the
	 * page is reloaded so that its resources pass through interceptLocal.
	 */
	@Override
	public void onResult(int what, Long id, String url) {
		if (what==ActivityUtils.DIALOG_RET_RECORDING_NAME){
			DownloadSettings2 s=new DownloadSettings2();
			s.setAllowOthers(true);
			s.setExternalLinks(false);
			s.setCheckEnabled(false);
			s.setCookieBlocking(false);
			s.setDepth(0);
			s.setFlashEnabled(false);
			s.setImages(true);
			s.setJavascript(true);
			s.setUpdateEnabled(false);
			s.setMaxImages(1000);
			s.setMaxPages(500);
			s.setMaxAssets(1000);
			s.setRecursive(true);
			
			if (lastPage.contains("www.google.com?complete=0") && lastQuery !=null) {
				try {
					lastPage="https://www.google.com/search?q="+URLEncoder.encode(lastQuery,"UTF-8");
				} catch (Throwable e) {
					Log.e("OffLine",e.toString());
				}
			}
			long newId = database.addLink(lastPage, s.serialize(), url, null);
			// addLink gives a positive id on success; otherwise nothing changes.
			if (newId > 0) {
				downloadId = newId;
				downloading = true;
				optionsMenu.findItem(ViewIds.menuStopRecord).setVisible(true);
				optionsMenu.findItem(ViewIds.menuRecord).setVisible(false);
				Toast.makeText(this, StringIds.recordingStarted,
						Toast.LENGTH_SHORT).show();
				localPage = lastPage;
				updateStoragePath(downloadId);
				webView.loadUrl(lastPage);
				webView.requestFocus();
			}
		}
	}

	/**
	 * Hides the on-screen zoom buttons while pinch zoom stays on; a failure is only logged.
	 */
	public void disableZoomControls(WebView wb) {
		try {
			WebSettings settings = wb.getSettings();
			settings.setDisplayZoomControls(false);
		} catch (Throwable e) {
			Log.e("OffLine", "setZoomControlGone: " + e.toString());
		}
	}
	
	public void openUrl(String url,boolean newTask) {
		// Depth and lastPage are updated in both branches.
		historyDepth++;	
		lastPage=url;
		Log.d("OffLine", "Open url: "+url+" - deep:: "+historyDepth);
		// newTask opens the page in a new task. "lastpage" makes the new instance reopen url, and
		// pageOptions must be set.
		if (newTask) {
			Intent intent = new Intent(this, OfflineClasses.getViewLinkContainerClass());
			intent.putExtra(BaseColumns._ID,bookId);
			intent.putExtra("link", link);
			intent.putExtra("title",title);
			intent.putExtra("options",pageOptions.serialize());
			intent.putExtra("lastpage",url);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("OFFLINE_ACTION_VIEW");
			Log.d("OffLine", "Start new task activity: "+url);
			startActivity(intent);
		}else {
			webView.loadUrl(url);
		}
	}
	/**
	 * Maps a web URL to its cached file URL. The start page (compared without its query and
	 * trailing slash) maps to storageBase + "_h_.html". Any other page is resolved against baseUrl
	 * and named by PageRewriter.fileNameFor. If resolution throws, the input is returned unchanged.
	 * Null gives null.
	 */
	private String toLocalUrl(String page) {		
		if (page==null)return page;
		String startUrl = NetworkUtil.stripTrailingSlash(NetworkUtil.stripQuery(localPage));
		String trimmedUrl = NetworkUtil.stripTrailingSlash(NetworkUtil.stripQuery(page));
		// In mode 4, a URL ending with the host literal checked here maps to the start page.
		if (OffLine.isMode(4) && trimmedUrl.endsWith("sample-shop.example")) {
			if (startUrl!=null) trimmedUrl=startUrl;
		}
		if (trimmedUrl.equalsIgnoreCase(startUrl)) {
			page = storageBase + "_h_.html";
		} else {
			try {
				// Relative links resolve against baseUrl, which follows the page being opened.
				URL pageUrl = new URL(baseUrl, page);
				page = storageBase + PageRewriter.fileNameFor(pageUrl);
			} catch (Exception e) {
				Log.e("OffLine", "error fromHttpToFile "+e.toString()+"uso: "+page);
			}
		}
		return page;
	}
}
