/*
 * A web view for the link viewer that reports back to its owning ViewLink. configure applies file,
 * content, mixed-content and third-party cookie settings. Two reflective helpers try to register
 * http and https as local schemes, each for a different internal layout of the view. A long press
 * on a link or image builds a context menu whose items call back into ViewLink, and ViewLink
 * decides whether it offers opening or downloading by whether it already has a local file for the
 * pressed URL.
 */
package offline.net;

import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import it.bridelin.offline.common.ViewLink;
import it.bridelin.offline.common.util.Formatta;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OfflineWebView extends WebView {

	/**
	 * These item ids tell the menu choices apart in the one shared click handler, so they must
	 * stay distinct from one another.
	 */
	private static final int MENU_ID_DOWNLOAD_NOW = 1; // Download network resource now
	private static final int MENU_ID_DOWNLOAD_NEXT = 2; // Download network resource next time
	private static final int MENU_ID_DOWNLOAD_NOW_NEW_TAB = 3; // Download now and open in a new tab
	private static final int MENU_ID_OPEN = 4; // open network resource
	private static final int MENU_ID_NEW_TAB = 5;

	private ViewLink viewLink;
	
	/**
	 * The ViewLink itself serves as the context, so menu actions can call its methods directly.
	 */
	public OfflineWebView(ViewLink context) {
		super(context);
		viewLink = context;
	}

	/**
	 * The settings the viewer expects before it sets its own: pages are read from the cache
	 * folder and content URIs, may mix http and https resources, and keep third-party cookies.
	 */
	public void configure() {
		WebSettings webSettings = getSettings();
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
	}

	public void enablecrossdomain() {
		// Enable Cross Domain XMLHttpRequest
		try {
			// Reads the private field that holds the internal core object by reflection. If a
			// platform lacks it, the exception is caught below and only logged, and the view keeps
			// working without the change.
			Field webViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
			webViewCoreField.setAccessible(true);
			Object webViewCoreObject = webViewCoreField.get(this);
			Class<?> cls = webViewCoreObject.getClass();
			Method registerUrlSchemeAsLocalMethod = cls.getDeclaredMethod("nativeRegisterURLSchemeAsLocal", String.class);
			registerUrlSchemeAsLocalMethod.setAccessible(true);
			registerUrlSchemeAsLocalMethod.invoke(webViewCoreObject, "http");
			registerUrlSchemeAsLocalMethod.invoke(webViewCoreObject, "https");
		} catch (Exception e) {
			Log.d("OffLine", "enablecrossdomain error: " + e.toString());
		}
	}

	public void enablecrossdomain41() {
		try {
			// The same registration for a layout where the core sits behind the provider field,
			// and where the native method also takes the provider's native handle as its first
			// argument.
			Field chromeClientExtensionField = WebView.class.getDeclaredField("mProvider");
			chromeClientExtensionField.setAccessible(true);
			Object chrome = chromeClientExtensionField.get(this);

			Field webViewCoreField = chrome.getClass().getDeclaredField("mWebViewCore");
			webViewCoreField.setAccessible(true);
			Object webViewCoreObject = webViewCoreField.get(chrome);

			Field nativeClassField = chrome.getClass().getDeclaredField("mNativeClass");
			nativeClassField.setAccessible(true);
			Object nativeClassObject = nativeClassField.get(chrome);

			Class<?> cls = webViewCoreObject.getClass();
			Method registerUrlSchemeAsLocalMethod = cls.getDeclaredMethod("nativeRegisterURLSchemeAsLocal", int.class, String.class);
			registerUrlSchemeAsLocalMethod.setAccessible(true);
			registerUrlSchemeAsLocalMethod.invoke(webViewCoreObject, nativeClassObject, "http");
			registerUrlSchemeAsLocalMethod.invoke(webViewCoreObject, nativeClassObject, "https");
		} catch (Exception e) {
			Log.d("OffLine", "enablecrossdomain error: " + e.toString());
		}
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		super.onCreateContextMenu(menu);
		Log.d("OffLine", "WebView.onCreateContextMenu: ");
		HitTestResult result = getHitTestResult();
		// The URL is captured once here, because the click handler runs later, after the hit test
		// result could have changed.
		final String selectedUrl = result.getExtra();
		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d("OffLine", "WebView.onCreateContextMenu selected: " + item.getItemId() + " - url: " + selectedUrl);
				switch (item.getItemId()) {
				case MENU_ID_DOWNLOAD_NEXT:
					viewLink.addDeferred(selectedUrl);
					break;
				case MENU_ID_DOWNLOAD_NOW:
					viewLink.downloadNow(selectedUrl, false);
					break;
				case MENU_ID_DOWNLOAD_NOW_NEW_TAB:
					viewLink.downloadNow(selectedUrl, true);
					break;
				case MENU_ID_NEW_TAB:
					viewLink.openUrl(selectedUrl, true);
					break;

				case MENU_ID_OPEN:
					viewLink.openUrl(selectedUrl, false);
					break;
				}
				// An unknown item id falls through the switch but still reports the click as
				// handled.
				return true;
			}
		};

		int type = result.getType();
		// Only images and links get items, and any other hit type leaves the menu as the
		// superclass built it.
		if (type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
				|| type == HitTestResult.ANCHOR_TYPE || type == HitTestResult.SRC_ANCHOR_TYPE) {
			menu.setHeaderTitle(Formatta.truncate(result.getExtra(), 30));
			File fileToOpen = viewLink.localFileFor(result.getExtra());
			if (fileToOpen.exists()) { // Already downloaded - open
				menu.add(0, MENU_ID_OPEN, 0, "Open Link").setOnMenuItemClickListener(handler);
				menu.add(0, MENU_ID_NEW_TAB, 0, "Open in new tab").setOnMenuItemClickListener(handler);
			} else { // Download
				// When allowDeferred is false and the file is missing, no items are added at all.
				if (viewLink.allowDeferred) {
					menu.add(0, MENU_ID_DOWNLOAD_NOW, 0, "Download now").setOnMenuItemClickListener(handler);
					menu.add(0, MENU_ID_DOWNLOAD_NEXT, 0, "Download next time").setOnMenuItemClickListener(handler);
					menu.add(0, MENU_ID_DOWNLOAD_NOW_NEW_TAB, 0, "Dwnl & open new tab").setOnMenuItemClickListener(handler);
				} 
			}
		}
	}
}
