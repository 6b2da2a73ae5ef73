/*
 * Provides networking and local-cache helpers: connectivity checks and waits, HTTP fetching with
 * retries and hand-made redirect handling, cookie merging, charset and content-encoding decoding,
 * file-type tests and cache paths. getStringWebContent and getConnectionIfModified follow the same
 * path: getValidURL cleans the URL, openConnection rewrites it with patchBild, sets headers and
 * retries on statuses chosen by checkRetry, then cookiesMng collects cookies and a loop follows
 * Location headers, with isSameSite deciding whether cookies and credentials go along.
 * MAX_RETRY_5xx is shared mutable state, loaded by setupMaxRetry. openConnection also turns off
 * automatic redirects for every HttpURLConnection in the process.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.bridelin.offline.common.LinkOptions;
import it.bridelin.offline.common.PoolLink;
import it.bridelin.offline.common.R;
import it.bridelin.offline.common.list.NotesDbAdapter;
import it.bridelin.offline.common.list.OffLine;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class WebUtil {

	/**
	 * Extra attempts openConnection makes after a retryable status, and extra tries
	 * downloadCachedImage gets after a timeout. It is public and mutable, and setupMaxRetry
	 * replaces it from preferences, so until that call the default of 3 applies.
	 */
	public static int MAX_RETRY_5xx = 3;
	/**
	 * Number of 3-second polls per waiting phase in waitForConnectivity. Because the test is
	 * retry-- < 0, a phase sleeps 31 times (about 93 seconds) before throwing.
	 */
	private static int RETRY_COUNTER = 30;
	/**
	 * Cache for getOriginHeader, created on the first call.
	 */
	private static Map<String, String> originHeader = null;
	
	/**
	 * Fallback charset used by getContentEncoding when Content-Type names none.
	 */
	public static final String DEF_CHARSET = "ISO-8859-1";
	public static final String CONFIG_FILENAME = "_h_.cfg";
	/**
	 * Name of the cached home page inside each per-id directory; getLocalHomeFile may append an
	 * extension to it.
	 */
	public static final String HOME_FILENAME = "_h_.html";
	public static final String DEFERRED_FILENAME = "deferred.txt";
	
	/**
	 * A stored preference wins; when none is stored, the current MAX_RETRY_5xx serves as the
	 * default. Call it before downloading so that openConnection and downloadCachedImage see the
	 * value.
	 */
	public static void setupMaxRetry(Context context) {
		
		MAX_RETRY_5xx = DiskUtil.getSharedPreferenceIntValue(context, context.getString(R.string.pref_retry_key), MAX_RETRY_5xx);
	}

	/**
	 * Returns normally only when a network is usable and it is either WiFi-like or any type is
	 * allowed. Otherwise it throws a LocalizedException whose resource names the failed condition.
	 * For example, on mobile data with anyConnectivityOk false it throws error_no_wifi.
	 */
	public static void checkConnectivity(Context context, boolean anyConnectivityOk) {
		Log.d("OffLine", "CheckConnectivity, onlyWiFi:" + !anyConnectivityOk);
		ConnectivityManager connectivityManager = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
			throw new LocalizedException(R.string.error_no_network);
		}
		
		if (!isLikeWiFi(activeNetInfo.getType())) {
			
			if (!anyConnectivityOk) {
				throw new LocalizedException(R.string.error_no_wifi);
			}			
		}
	}
	
	/**
	 * Unlike checkConnectivity this never throws: any Throwable from the system service is logged
	 * and reported as false.
	 */
	public static boolean checkWiFi(Context context) { 

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				return isLikeWiFi(activeNetInfo.getType());
			}
			else {
				return false;
			}

		}
		catch (Throwable t) {
			Log.e("OffLine", t.toString());
			return false;
		}
		
	}
	
	public static boolean checkUrlExists(String url) {

		if (Formatta.isEmpty(url)) {
			return false;
		}
		
		String ul = url.toLowerCase();
		if (!ul.startsWith("http")) {
			url = "http://" + url;
		}
		
		URLConnection con = null;
		int responseCode = -1;
		
		try {
			URL validUrl = getValidURL(new URL(url));
			con = WebUtil.openConnection(validUrl, "", new LinkOptions(), "", "", null);
			if (con != null) {
				responseCode = WebUtil.getResponseCode(con);	
				disconnect(con);
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			Log.d("OffLine", "checkUrlExists:" + e);
			return false;	
		}
		
		
		// Status/100 <= 3 accepts any 1xx to 3xx code, e.g. 302/100 = 3. Redirects are not
		// followed here because openConnection disables that. 401, 403 and 503 also count, since
		// the server did answer.
		return responseCode/100 <= 3 || responseCode == 401 || responseCode == 403 || responseCode == 503;  
	}
	
	/**
	 * True whenever any network is active and available, whatever its type; errors give false.
	 */
	public static boolean checkOkAds(Context context) { 

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)
			context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetInfo != null && activeNetInfo.isAvailable()) {
				return true;
			}
			else {
				return false;
			}

		}
		catch (Throwable t) {
			Log.e("OffLine", t.toString());
			return false;
		}
		
	}
	
	/**
	 * WiFi, WiMAX and Ethernet all count as WiFi for the only-WiFi rule in checkConnectivity and
	 * checkWiFi.
	 */
	private static boolean isLikeWiFi(int type) {
		return ConnectivityManager.TYPE_WIFI == type || 
				ConnectivityManager.TYPE_WIMAX == type || 
				ConnectivityManager.TYPE_ETHERNET == type;		
	}
	
	private static boolean isLikeMobile(int type) {
		return ConnectivityManager.TYPE_MOBILE == type || 
				ConnectivityManager.TYPE_MOBILE_DUN == type || 
				ConnectivityManager.TYPE_MOBILE_HIPRI == type;		
	}	
		
	/**
	 * Same test as checkOkAds, but exceptions from the system service propagate to the caller.
	 */
	public static boolean isAnyConnectivityAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		return activeNetInfo != null && activeNetInfo.isAvailable(); 
	}	
	
	/**
	 * Sleeps for tt milliseconds. An interrupt or a negative value ends it early with no exception
	 * for the caller, and the interrupt status is not restored.
	 */
	public static void aspetta(long tt) {
		try {
			Thread.sleep(tt);
		}catch (Exception e) {
		}		
	}

	/**
	 * With onlyWiFi it first turns WiFi on, asks for a scan and sleeps 4 seconds before polling.
	 * It then delegates with the flag inverted: onlyWiFi true means anyConnectivityOk false.
	 */
	public static void waitForConnectivityForNotification(Context context, boolean onlyWiFi) {
		Log.d("OffLine", "waitForConnectivityForNotification...");
		if (onlyWiFi) {
			Log.d("OffLine", " Only WiFi");
			WifiManager wim = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (wim != null) {
				Log.d("OffLine", " wifimanager!=null");
				wim.setWifiEnabled(true);
				wim.startScan();
				aspetta(4000);
			}
			else {
				Log.d("OffLine", " wifimanager = null");				
			}
		}
		
		waitForConnectivity(context, !onlyWiFi);
	}
	
	/**
	 * Blocks the calling thread for up to minutes, so it must not run on the UI thread. The WiFi
	 * path polls in two phases, first until the WiFi interface is available and then until it is
	 * connected. The other path polls the active network until it is available and connected. A
	 * LocalizedException is thrown when a phase runs out of polls.
	 */
	public static void waitForConnectivity(Context context, boolean anyConnectivityOk) {
		ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfoWiFi = null;
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        
        int retry = RETRY_COUNTER;
        if (!anyConnectivityOk) {
            netInfoWiFi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            while (netInfoWiFi == null || !netInfoWiFi.isAvailable()) {
                if (retry-- < 0) {
                    throw new LocalizedException(R.string.error_no_wifi);
                }
                
                aspetta(3000);
    			netInfoWiFi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } 
            // Reset so that the connect phase gets its own 31 polls instead of what is left over
            // from the availability phase.
            retry = RETRY_COUNTER;
            netInfoWiFi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            while (netInfoWiFi == null || !netInfoWiFi.isConnected()) {
                if (retry-- < 0) {
                    throw new LocalizedException(R.string.error_no_wifi);
                }
                
                aspetta(3000);
    			netInfoWiFi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }        	
        }
        else {
	        netInfo = conMan.getActiveNetworkInfo();
	        while (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
	            if (retry-- < 0) {
	                throw new LocalizedException(R.string.error_no_network);
	            }
	            
	            aspetta(3000);
				netInfo = conMan.getActiveNetworkInfo();
	        } 
        }
		
	}

	/**
	 * Null and non-HTTP connections, such as file: URLs, are reported as 200, so callers treat
	 * them as success.
	 */
	static int getResponseCode(URLConnection con) throws IOException {

		if (con == null || !(con instanceof HttpURLConnection)) {
			return 200;
		}
		return ((HttpURLConnection)con).getResponseCode();
	}	

	/**
	 * Decides whether openConnection tries again. 200 never retries. The listed server errors, 408
	 * and 429 do retry. Other statuses, including 3xx and 404, do not, so redirects reach the
	 * caller. A 500 from URLs containing one specific text fragment is not retried.
	 */
	private static boolean checkRetry(int respCode, URL url) {
		if (respCode == HttpURLConnection.HTTP_OK) {
			return false;
		}
		
		if (respCode == 500) {
			
			try {
				String urlS = url.toString();
				
				if (urlS.contains("translationnations")) {
					return false;
				}
			}catch (Exception e) {
			}
			
		}
		
		
		return respCode == 500 || respCode == 503 || respCode == 504 || 
		respCode == 506 || respCode == 507 || respCode == 509 || respCode == 510 

		|| respCode == 598 || respCode == 599 || respCode == 408 || respCode == 429;
		
	}
	
	/**
	 * Null and non-HTTP connections are ignored, so finally blocks may call this unconditionally.
	 */
	private static void disconnect(URLConnection con) {

		if (con == null) {
			return;
		}
		
		if (con instanceof HttpURLConnection) {
			HttpURLConnection h = (HttpURLConnection) con;
			h.disconnect();
		}
	}
	
	/**
	 * Opens and connects, retrying statuses chosen by checkRetry up to MAX_RETRY_5xx extra times
	 * with growing waits. It returns the last connection whatever its status, and the caller must
	 * disconnect it. An IOException from connect is thrown without a retry.
	 */
	private static URLConnection openConnection(URL url, String cookies, 
			LinkOptions lo, String userInfo, String referer, String httpMethod) throws IOException {
		
		// Applies to every HttpURLConnection in the process. Redirects are not followed
		// automatically, so callers see the 3xx, resolve Location and decide about cookies for
		// each hop in their own loops.
		HttpURLConnection.setFollowRedirects(false);
		
		int numTentativi = MAX_RETRY_5xx;
		// patchBild may rewrite the URL; the rewritten one is used for every attempt and for the
		// retry decision.
		URL validUrl = patchBild(url);
		
		URLConnection con;
		int respCode;
		
		do {

			con = validUrl.openConnection();
			// A method other than GET must be set before connecting
			if (httpMethod != null && !"GET".equals(httpMethod) && con instanceof HttpURLConnection) {
				((HttpURLConnection) con).setRequestMethod(httpMethod);
			}
			setConnectionProperties(con, cookies, lo, userInfo, referer);
			con.connect();				

			respCode = getResponseCode(con);
			
			// With MAX_RETRY_5xx = 3 the loop makes at most 4 requests.
			if (checkRetry(respCode, validUrl) && numTentativi > 0) {
				--numTentativi;
				
				disconnect(con);
				con = null;

				// The wait grows by 500 ms per attempt: with MAX_RETRY_5xx = 3 the waits are 3000,
				// 3500 and 4000 ms.
				WebUtil.aspetta((MAX_RETRY_5xx - numTentativi) * 500 + 2500L);
			}
			else {
				break;
			}


		} while(true);
			
		return con;
		
	}	    
	
	/**
	 * Decides whether credentials and cookies may follow a redirect. Hosts must match ignoring
	 * case, and a move from https to any other scheme is refused. Ports are not compared, and http
	 * to https on the same host is allowed. Null URLs or hosts give false.
	 */
	private static boolean isSameSite(URL origin, URL target) {
		if (origin == null || target == null || origin.getHost() == null || target.getHost() == null) {
			return false;
		}
		if ("https".equalsIgnoreCase(origin.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
			return false;
		}
		return origin.getHost().equalsIgnoreCase(target.getHost());
	}

	/**
	 * Encodes with the platform default charset through getBytes(); the result becomes the Basic
	 * Authorization value.
	 */
	private static String getBase64EncodedString(String source) {
		return new String (Base64Coder.encode(source.getBytes()));	
	}
	
	/**
	 * Sets the same headers on every request. Accept-Encoding advertises gzip and deflate, which
	 * is why the readers wrap the stream according to Content-Encoding. Without a user agent from
	 * LinkOptions, a fixed mobile browser string is sent.
	 */
	private static void setConnectionProperties(URLConnection con, String cookies, 
			LinkOptions lo, String userInfo, String referer) {
		
		
		con.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
		con.setRequestProperty("Accept-Encoding", "gzip, deflate");
		con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		con.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

		if (referer != null) {
			con.setRequestProperty("Referer", referer);
		}
		
		if (lo != null && lo.getUserAgentString() != null) {
			con.setRequestProperty("User-Agent", lo.getUserAgentString());
		}
		else {
			con.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; U; Android 2.1; en-us; sdk Build/ERD79) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		}
		
		// userInfo is sent as HTTP Basic authentication, which expects the user:password form,
		// encoded in Base64.
		if (userInfo != null) {	                
	        String authentication = getBase64EncodedString(userInfo);
	        con.setRequestProperty("Authorization", "Basic " + authentication);		            			
		}	
		
		// Allows 10 s to connect and 30 s between reads. A timeout surfaces as
		// SocketTimeoutException, an InterruptedIOException, which downloadCachedImage retries.
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		
		if (cookies != null) {
			con.setRequestProperty("Cookie", cookies);
		}
	}

	/**
	 * Merges two "name=value;name=value" strings. On a duplicate name the value from cookies
	 * replaces the existing one, and the TreeMap sorts the result by name. For example, "b=2;a=1"
	 * plus "b=3" gives "a=1;b=3". A null existing string returns cookies, and a null cookies
	 * returns the existing string.
	 */
	public static String concatenaCookies(String cooxistente, String cookies) {

		if (cooxistente == null) {
			return cookies;
		}
		
		// If the new text already occurs inside the existing string, nothing is merged.
		if (cookies == null || cooxistente.contains(cookies)) {
			return cooxistente;
		}

		StringTokenizer cookieStok = new StringTokenizer(cooxistente, ";");
		TreeMap<String, String> cook = new TreeMap<String, String>(); 
		
		while (cookieStok.hasMoreTokens()) {
			String cf = cookieStok.nextToken();
			int separ = cf.indexOf("=");
			// Splits at the first '=', so "k=a=b" keeps name k and value "a=b".
			String nome = cf.substring(0, separ);
			String valore = cf.substring(separ + 1);
			cook.put(nome, valore);
		}
		
		
		cookieStok = new StringTokenizer(cookies, ";");
		
		while (cookieStok.hasMoreTokens()) {
			String cf = cookieStok.nextToken();
			int separ = cf.indexOf("=");
			String nome = cf.substring(0, separ);
			String valore = cf.substring(separ + 1);
			cook.put(nome, valore);
		}
		
		StringBuffer cooRis = new StringBuffer();
		Set<Map.Entry<String, String>> entries = cook.entrySet();
		for (Map.Entry<String, String> e : entries) {
			if (cooRis.length() > 0) {
				cooRis.append(";");
			}
			cooRis.append(e.getKey() + "=" + e.getValue());
		}
		
		return cooRis.toString();
	}
	
    /**
     * Reads the Set-Cookie headers of a response and folds them into wcr.cookies. Two key
     * spellings are tried because the case of the header-map keys depends on the connection
     * implementation.
     */
    private static void cookiesMng(WebContentRet wcr, URLConnection can, URL validUrl) {
		
		Map<String, List<String>> headerFields = can.getHeaderFields();
		
		List<String> cook = null;
		if (headerFields == null || headerFields.size() == 0) {
			return;
		}
		
		cook = headerFields.get("set-cookie");
		if (cook == null) {
			cook = headerFields.get("Set-Cookie");
			if (cook == null) {
				return;
			}
		}
		
		for (String cc : cook) {
			
			if (cc == null) {
				continue;
			}
			
			// Keeps only name=value and drops the attributes: "id=7; Path=/; HttpOnly" becomes
			// "id=7".
			if (cc.indexOf(';') > 0) {
				cc = cc.substring(0, cc.indexOf(';'));
			}
			wcr.cookies = concatenaCookies(wcr.cookies, cc);
		}
    }    
	
	// scarica un testo di pagina web. controlla di dovere scaricare o meno in base alla data
	// tiene conto di eventuali redirect
	public static WebContentRet getStringWebContent(URL url, final long dataVecchia,
			StringBuilder pag, File cacheFile, String cookies, LinkOptions lo, String userInfo, String referer) {

		// Appends the decoded page text to pag and returns wcr with cookies, the last redirect
		// URL, the MIME type and the charset. It returns null when Last-Modified is not newer than
		// dataVecchia, leaving pag untouched. Failures are raised as LocalizedException, while an
		// EOF is logged and the partial text kept.
		WebContentRet wcr = new WebContentRet();
		wcr.cookies = cookies;
			
		
		URLConnection con = null;
		InputStream is = null;
		
		try {

			url = getValidURL(url);
			// The starting URL is kept for isSameSite, so each redirect is compared with the first
			// host, not with the previous hop.
			final URL firstUrl = url;
			
			con = openConnection(url, wcr.cookies, lo, userInfo, referer, null);
		
			int respCode = getResponseCode(con);
			
			cookiesMng(wcr, con, url);
			
			// Follows at most 7 redirects; a 3xx still returned after that is rejected by the
			// status check below.
			int ricorsione = 7;
			
			
			while (respCode/100 == 3 && ricorsione-- > 0) {
				String loc = con.getHeaderField("Location");
				URL newUrl = new URL(url, loc);
				wcr.redirectUrl = newUrl;
				URL validRedirectUrl = getValidURL(wcr.redirectUrl);
				final boolean sameSite = isSameSite(firstUrl, validRedirectUrl);
				disconnect(con);
				// Cookies and credentials go only to same-site targets; cross-site hops get
				// neither, while the referer is always sent.
				con = openConnection(validRedirectUrl, sameSite ? wcr.cookies : null, lo, sameSite ? userInfo : null, referer, null);
				respCode = getResponseCode(con);
				
				cookiesMng(wcr, con, validRedirectUrl);
				
				url = wcr.redirectUrl;
			}
			
			wcr.mimeType = WebUtil.getMimeType(con);	
			
			// A final status of 300 or more stops the download with an error, except for URLs
			// containing one specific text fragment, whose error pages are read as content.
			if (respCode >= HttpURLConnection.HTTP_MULT_CHOICE
					&& !url.toString().contains("translationnations")) {
				Log.e("OffLine", "- " + url.toString() + " HTTP response: " + respCode);
				throw new LocalizedException(R.string.error_no_url, url.toString());
			}

			final long dataStamped = con.getLastModified();
			
			// A stamp of 0 means no Last-Modified header, so such pages are always downloaded. A
			// stamp equal to dataVecchia counts as unchanged and returns null.
			if (dataStamped > 0 && dataStamped <= dataVecchia) {
				return null;
			}
			
			is = con.getInputStream();
			final String enc = con.getContentEncoding();

			boolean moreByteToRead = true;
			
			
			// Wraps the stream according to Content-Encoding. "deflate" is read as raw deflate
			// data through a nowrap Inflater, and other encodings are read as is.
			if (enc != null && ("gzip".equals(enc) || "zip".equals(enc))) {
				is = new GZIPInputStream(is);
			}
			else {
				if (enc != null && ("deflate".equals(enc))) {
					is = new InflaterInputStream(is, new Inflater(true));
				}
			}	
			
			// The charset for decoding comes from Content-Type and defaults to ISO-8859-1.
			wcr.charset = getContentEncoding(con);
			
			InputStreamReader isr = new InputStreamReader(is, wcr.charset);
			char bytesWork[] = new char[2048];
			int readBytes = 0;
			
			while (moreByteToRead) {
				readBytes = isr.read(bytesWork, 0, bytesWork.length);

				// Text is read in chunks of 2048 chars; read returns -1 at the end of the stream.
				if (readBytes <= 0) {
					moreByteToRead = false;
					break;
				}				
				
				pag.append(bytesWork, 0, readBytes);
			}				
			
		}
		catch (EOFException eo) {
			// EOF is treated as the end of the data, so wcr is returned with whatever was read.
			Log.w("OffLine", "- GTWC - Eof: " + url.toString() + " : " + eo.toString());
		}
		catch (IOException e) {
			Log.e("OffLine", "- GTWC - io : " + url.toString() + " : " + e.toString());
			throw new LocalizedException(R.string.error_no_url, url.toString());
		}
		catch (Exception e) {
			throw new LocalizedException(R.string.error_generic, url.toString());
		}
		finally {

			// Closes the stream and disconnects on every path, including the early null return.
			if (is != null) {
				try {
					is.close();
				} 
				catch (IOException e) {
				}
			}

			if (con != null) {
				disconnect(con);
				con = null;
			}

		}

		return wcr;
	}
		
	/**
	 * Cuts the host to its last two labels with a leading dot, so "a.b.example.com" gives
	 * ".example.com". A host without a dot, such as "localhost", is returned unchanged, and an
	 * empty host gives "".
	 */
	public static String getLastHost(URL url) {

		String host = url.getHost();
		if (Formatta.isEmpty(host)) {
			return "";
		}

		int sepPos = host.lastIndexOf(".");
		if (sepPos > 0) {
			sepPos = host.lastIndexOf(".", sepPos - 1);
			if (sepPos >= 0) {
				host = host.substring(sepPos);					
			}
		}

		return host;
	} 	
	
	/**
	 * A link is accepted when LinkOptions allows external links or both URLs end in the same two
	 * host labels, ignoring case.
	 */
	public static boolean isHostOk(URL urlHome, URL urlLink, LinkOptions lo) {
	
		final String hostHome = getLastHost(urlHome);
		final String hostLink = getLastHost(urlLink);
		
		return lo.isAlsoExternal() || hostHome.equalsIgnoreCase(hostLink);			
	}	

	/**
	 * Rejects empty values, fragment-only anchors, values starting with a quote, and mailto: and
	 * about: links. Any other scheme passes.
	 */
	public static boolean isValidHtmlLink(String url) {

		return !Formatta.isEmpty(url) &&
				!url.startsWith("#") && 
				!url.startsWith("'") && 
				!url.startsWith("mailto:") &&
				!url.startsWith("about:");
	}
	
	/**
	 * The query is dropped and case is ignored, so "Pic.PNG?s=1" counts as an image; data:image
	 * URIs count as well.
	 */
	public static boolean isImage(String filename) {
		
		if (Formatta.isEmpty(filename)) {
			return false;
		}
		
		filename = pulisciPerEstensione(filename);
		
		final String lowerFileName = filename.toLowerCase();
		
		return lowerFileName.startsWith("data:image") || lowerFileName.endsWith(".gif") || lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg") ||
				lowerFileName.endsWith(".png");
	}
	
	/**
	 * The match is case-sensitive, so "song.MP3" gives false; null input also gives false.
	 */
	public static boolean isAudio(String filename) {
		filename = pulisciPerEstensione(filename);
		
		return filename != null && (filename.endsWith(".mp3") || filename.endsWith(".wav") || 
				filename.endsWith(".mid") || filename.endsWith(".midi") || 
				filename.endsWith(".ogg"));		
	}

	public static boolean isVideo(String filename) {
		filename = pulisciPerEstensione(filename);
		
		return filename != null && (filename.endsWith(".mp4") || filename.endsWith(".3gp") || 
				filename.endsWith(".wmv") || filename.endsWith(".m4a") || 
				filename.endsWith(".mkv") || filename.endsWith(".acc") ||
				filename.endsWith(".mpg") || filename.endsWith(".mpeg") || 
				filename.endsWith(".mpe") || filename.endsWith(".avi"));		
	}
	
	
	/**
	 * Matches office documents, archives, RTF and APK files by extension, after the query is
	 * removed.
	 */
	public static boolean isOtherMultimedia(String filename) {
		filename = pulisciPerEstensione(filename);
		
		return filename != null && (filename.endsWith(".doc") || filename.endsWith(".docx") || 
				filename.endsWith(".ppt") || filename.endsWith(".pptx") || 
				filename.endsWith(".xls") || filename.endsWith(".xlsx") ||
				filename.endsWith(".zip") || 
				filename.endsWith(".rar") || filename.endsWith(".rtf") || filename.endsWith(".apk"));		
	}	
	
	/**
	 * Adds .avi, .wmf, .flv, .swf and .pdf, ignoring case, to the image, audio and video tests.
	 */
	public static boolean isMultimedia(String filename) {
		
		if (Formatta.isEmpty(filename)) {
			return false;
		}
		
		filename = pulisciPerEstensione(filename);
		
		final String lowerFileName = filename.toLowerCase();
		
		return isImage(filename) || lowerFileName.endsWith(".avi") || lowerFileName.endsWith(".wmf") || 
				lowerFileName.endsWith(".flv") || lowerFileName.endsWith(".swf") ||
				lowerFileName.endsWith(".pdf") || 
				isAudio(filename) || isVideo(filename);
	}

	/**
	 * Checks the path from getLocalHomeFile; the call creates the per-id directory as a side
	 * effect.
	 */
	public static boolean existsLocalHomeFile(Context context, long id, String mimeType) {
		File localFile = WebUtil.getLocalHomeFile(context, id, mimeType);
		
		return localFile != null && localFile.exists();
	}
	
	/**
	 * Builds the path of a cached home page as <cache root>/<id>/_h_.html. When mimeType passes
	 * isMultimedia, its text from the last dot is appended, so "clip.mp4" gives "_h_.html.mp4".
	 */
	public static File getLocalHomeFile(Context context, long id, String mimeType) {
		File distroRoot = DiskUtil.getRootCache(context);
		
		File dir = WebUtil.getLocalHomeDir(context, id);
		
		File localFile = new File(dir, HOME_FILENAME);
		
		if (isMultimedia(mimeType)) {
			localFile = new File(dir, HOME_FILENAME + WebUtil.getMultimediaExt(mimeType));
		}
		
		return localFile;
	}

	/**
	 * Creates the directory when it is missing; a failed mkdirs is not reported, so the returned
	 * directory may not exist.
	 */
	public static File getLocalHomeDir(Context context, long id) {
		File distroRoot = DiskUtil.getRootCache(context);
		
		File dir = new File(distroRoot, id + "");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		return dir;
	}	
	
	public static String getLocalHomeUrl(Context context, long id, String mimeType) {
		
		return "file://" + getLocalHomeFile(context, id, mimeType).getAbsolutePath();
	}

	public static Uri getLocalHomeUriWithProvider(Context context, long id, String mimeType) {
		File localFile = getLocalHomeFile(context, id, mimeType);
		
		if (Build.VERSION.SDK_INT >= 24) {
			return FileProvider.getUriForFile(context.getApplicationContext(), context.getPackageName() + ".fileprovider", localFile);
		}
		else {
			return Uri.fromFile(localFile);
		}
	}
	
	/**
	 * Returns the text from the last dot on, e.g. "a.b.mp3" gives ".mp3"; no dot or an empty value
	 * gives "".
	 */
	public static String getMultimediaExt(String filename) {

		if (Formatta.isEmpty(filename)) {
			return "";
		}

		int dotPos = filename.lastIndexOf('.');
		if (dotPos < 0) {
			return "";
		}

		return filename.substring(dotPos);
	}
	
	/**
	 * Cuts at the first '?' so that extension tests ignore a query, e.g. "x.jpg?w=2" gives
	 * "x.jpg". A '?' at position 0 is left in place.
	 */
	public static String pulisciPerEstensione(String filename) {
		if (filename == null) {
			return filename;
		}
		
		int twoPointsPos = filename.indexOf('?');
		if (twoPointsPos > 0) {
			filename = filename.substring(0, twoPointsPos);
		}
		
		return filename;
	}
	
	/**
	 * Extracts the charset parameter from Content-Type: 'text/html; charset="utf-8"' yields
	 * "utf-8" once spaces and quotes are removed. A name the runtime does not support becomes
	 * UTF-8, and a missing parameter gives ISO-8859-1.
	 */
	public static String getContentEncoding(URLConnection conn) {
		String contentType = conn.getContentType();
		String charSet = DEF_CHARSET;

		if (contentType != null) {
			String[] contentAr = contentType.split(";");
			for (String cc : contentAr) {
				cc = cc.trim();
				cc = cc.replace(" ", "");
				if (cc.toLowerCase().startsWith("charset=")) {
					charSet = cc.substring("charset=".length());
					charSet = charSet.replace("'", "");
					charSet = charSet.replace("\"", "");
					if (charSet.startsWith("MS")) {
						charSet = "big5";
					}
					// Checks that the runtime supports the charset name by encoding a sample
					// string with it.
					try {
						"pippo".getBytes(charSet);				        	
					} catch (UnsupportedEncodingException e) {
						charSet = "UTF-8";
					}
					
					break;
				}
			}

		}

		if (!Formatta.isEmpty(charSet)) {
			charSet = charSet.trim();
		}
		else {
			charSet = DEF_CHARSET;
		}

		return charSet;		
	}
	
	public static URL getBaseUrl(URL url) {
		
		try {
			URL baseUrl = new URL(url.getProtocol() + "://" + url.getAuthority() + url.getPath());
			
			final String pathA = baseUrl.getFile();
			if (pathA != null && pathA.indexOf(".") < 0 && !pathA.endsWith("/")) {
				baseUrl = new URL(baseUrl.toString() + "/");
			}
			
			return baseUrl;
		} catch (MalformedURLException e) {
			Log.e("OffLine", "MalformedURLException" + ": " + e.toString(), e);
		}
		
		throw new LocalizedException(R.string.error_generic, "Unable to parse: " + url);
	}

	/**
	 * Looks up the lowercased text after the last dot in Android's MimeTypeMap. No extension, a
	 * trailing dot or an unknown extension gives "text/html".
	 */
	public static String getMimeType(String filename) {
		String type = null;
		final int pos = filename.lastIndexOf(".");
		if (pos >= 0 && pos < filename.length() - 1) {
			String extension = filename.substring(pos + 1).toLowerCase();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		
		if (type == null || type.length() == 0) {
			type = "text/html";
		}
		
		return type;
	}	
	
	/**
	 * Returns Content-Type without its parameters, or null when the header is absent. For
	 * octet-stream or "download" types it checks Content-Disposition: a .pdf name gives
	 * "application/pdf", and audio or video names give the bare words "audio" or "video". Any
	 * other type is returned unchanged.
	 */
	public static String getMimeType(URLConnection con) {
		String type;
		String contentType = con.getContentType();
		String fieldValue = null;

		if (contentType != null) {
			String[] cTy = contentType.split(";");
			if (cTy.length >= 1) {
				type = cTy[0].trim();
			} else {
				type = null;
			}
		} else {
			type = null;
		}

		if (type != null && (type.equals("application/octet-stream") || type.contains("download"))) {
			try {
				fieldValue = con.getHeaderField("Content-Disposition");
			} 
			catch (Exception e) {
				fieldValue = null;
			}

			if (fieldValue != null) {
				Log.d("OffLine", "Mime: " + type + "cDisp: " + fieldValue);
				
				if (fieldValue.contains(".pdf")) {
					return "application/pdf";
				}
				
				if (fieldValue.contains(".mp3") || fieldValue.contains(".ogg") || fieldValue.contains(".wav")) {
					return "audio";
				}
				
				if (fieldValue.contains(".mp4") || fieldValue.contains(".avi") || fieldValue.contains(".mpg")) {
					return "video";
				}				
			}
			
			
		}
		
		return type;
	}

	// apre la connessione solo se la risorsa remota e' piu' recente del file locale
	// tiene conto di eventuali redirect
	public static URLConnection getConnectionIfModified(PoolLink poLi) throws IOException {

		// Returns an open connection only when there is something to download, otherwise null; the
		// caller must read it and disconnect. An existing non-empty local file is skipped at once
		// unless LinkOptions asks to check images. In that case its modification time becomes the
		// threshold.
		long dataLocale = 0;
		if (poLi.f != null && poLi.f.exists() && poLi.f.length() > 0) {
			if (!poLi.lo.isCheckImages()) {
				return null;
			}
			dataLocale = poLi.f.lastModified();
		}

		URL validUrl = getValidURL(poLi.url);
		final URL firstUrl = validUrl;
		WebContentRet wcr = new WebContentRet();
		wcr.cookies = poLi.cookies;

		// Only the first request uses poLi.httpMethod; redirect hops are sent as GET.
		URLConnection con = openConnection(validUrl, wcr.cookies, poLi.lo, poLi.userInfo, poLi.referer, poLi.httpMethod);
		int respCode = getResponseCode(con);

		cookiesMng(wcr, con, validUrl);

		// Follows up to 5 redirects, with the same same-site rule for cookies and credentials as
		// getStringWebContent.
		int ricorsione = 5;

		while (respCode/100 == 3 && ricorsione-- > 0) {
			String loc = con.getHeaderField("Location");
			validUrl = new URL(validUrl, loc);
			wcr.redirectUrl = validUrl;
			disconnect(con);
			final boolean sameSite = isSameSite(firstUrl, validUrl);
			con = openConnection(validUrl, sameSite ? wcr.cookies : null, poLi.lo, sameSite ? poLi.userInfo : null, poLi.referer, null);
			respCode = getResponseCode(con);

			cookiesMng(wcr, con, validUrl);
		}

		// An error status, or a redirect still unresolved after 5 hops, releases the connection
		// and gives null.
		if (respCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
			disconnect(con);
			return null;
		}

		final long dataStamped = con.getLastModified();

		// With no local file dataLocale is 0, so any stamp passes; a missing Last-Modified (0)
		// always downloads.
		if (dataStamped > 0 && dataStamped <= dataLocale) {
			disconnect(con);
			return null;
		}

		return con;
	}
	
	// scarica una pagina di link ed immagini per la cache
	public static boolean downloadCachedImage(PoolLink poLi, Context context) {

		// Saves the resource at poLi.url into poLi.f and returns true only when it was written.
		// Blocked URLs, unchanged resources and errors return false. Only interrupted or timed-out
		// transfers are retried, up to MAX_RETRY_5xx more times, one second apart.
		int numTentativi = MAX_RETRY_5xx;
		boolean retry = false;
		OutputStream os = null;
		URLConnection con = null;
		InputStream is = null;
		
		do {
			retry = false;
			os = null;
			is = null;

			try {

				// checkNoAdsUrl filters out URLs from the blocked list before any connection is
				// opened.
				if (!checkNoAdsUrl(poLi.url.toString())) {
					return false;
				}

				con = getConnectionIfModified(poLi);
				if (con == null) {
					return false;
				}

				String enc = con.getContentEncoding();

				// When the file name has no extension, the response's MIME type is stored in the
				// database row so the saved content can be typed later.
				if (poLi.f.getName().indexOf(".") < 0) {
					final String mType = getMimeType(con);
					NotesDbAdapter np = new NotesDbAdapter(context);
					np.open();
					np.updateUrl(poLi.rowId, poLi.f.getName(), mType, null);
					np.close();
				}

				is = con.getInputStream();
				// Only the exact value "gzip" is unpacked here, and "deflate" is read with a
				// zlib-wrapped Inflater.
				if (enc != null && "gzip".equals(enc)) {
					is = new GZIPInputStream(is);
				} else if ("deflate".equals(enc)) {
					is = new InflaterInputStream(is);
				}

				os = new FileOutputStream(poLi.f);			    

				boolean moreByteToRead = true;
				int readBytes = 0;
				byte bytesWork[] = new byte[2048];

				while (moreByteToRead) {
					readBytes = is.read(bytesWork, 0, bytesWork.length);

					if (readBytes <= 0) {
						moreByteToRead = false;
						break;
					}				

					os.write(bytesWork, 0, readBytes);
				}				

				// The finally block still runs before the return, flushing and closing the file.
				return true;
			}
			catch (EOFException eo) {
				Log.w("OffLine", "- DCI: " + poLi.url.toString() + " : " + eo.toString());
				// A partly written file is deleted, so a later getConnectionIfModified does not
				// treat it as current.
				if (os != null) poLi.f.delete();
				return false;
			}
			catch (InterruptedIOException ie) {
				Log.e("OffLine", "InterruptedIOException downloading " + poLi.url + "; " + ie.toString());
				// The partly written file would look complete to the next attempt
				if (os != null) poLi.f.delete();
				// With MAX_RETRY_5xx = 3 this allows 4 attempts in all.
				if (numTentativi-- > 0) {
					aspetta(1000);
					retry = true;
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
				Log.e("OffLine", "Error downloading " + poLi.url + "; " + e.toString());
				if (os != null) poLi.f.delete();
				return false;
			}
			finally {

				if (os != null) {
					try {
						os.flush();
						os.close();
					} 
					catch (Exception e) {
					}
				}				

				if (is != null) {
					try {
						is.close();
					} 
					catch (Exception e) {
					}
				}								

				// Runs after every attempt, so a retry opens a fresh connection through
				// getConnectionIfModified.
				disconnect(con);
			}
		} while (retry);
		
		return false;	
	}

	/**
	 * The view must already be laid out, because createBitmap throws for a width or height of
	 * zero.
	 */
	public static Bitmap getBitmapFromView(View view) {
		//Define a bitmap with the same size as the view
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
		//Bind a canvas to it
		Canvas canvas = new Canvas(returnedBitmap);
		//Get the view's background
		Drawable bgDrawable =view.getBackground();
		if (bgDrawable!=null) 
			//has background drawable, then draw it on the canvas
			bgDrawable.draw(canvas);
		else 
			//does not have background drawable, then fill the canvas with transparent
			canvas.drawColor(Color.TRANSPARENT);
		// draw the view on the canvas
		view.draw(canvas);
		//return the bitmap
		return returnedBitmap;
	}
	
	/**
	 * nextInt(10) gives 0 to 9, so cutOut 3 returns true about 30% of the time; a cutOut of 0 or
	 * less never does, and 10 or more always does.
	 */
	public static boolean getRandom(int cutOut) {
		Random r = new Random();
		
		return r.nextInt(10) < cutOut;
	}
	
	/**
	 * Removes only one trailing slash: "a//" becomes "a/".
	 */
	public static String removeLastSlash(String link) {
		
		if (link == null || link.length() == 0) {
			return link;
		}
		
		if (link.charAt(link.length() - 1) == '/') {
			link = link.substring(0, link.length() - 1);
		}
		
		return link;
	}
	
	/**
	 * Ignores filename and always answers text/html with a wildcard Access-Control-Allow-Origin.
	 */
	public static Map<String, String> getAdditionalHeaderPerCaricaPagina (String filename) {
		
		Map<String, String> header = new TreeMap<String, String>();
		header.put("Access-Control-Allow-Origin", "*");
		header.put("Content-Type", "text/html");
	    return header;    
	}	
	
    /**
     * After the first call every caller gets the same map instance, so a change made by one caller
     * is seen by all.
     */
    public static Map<String, String> getOriginHeader() {

        if (originHeader == null) {
        	originHeader = new TreeMap<String, String>();
        	originHeader.put("Access-Control-Allow-Origin", "*");
        }
        
        return originHeader;
    }    	
	
	/**
	 * Takes the Content-Type from the file extension through getMimeType, defaulting to text/html.
	 */
	public static Map<String, String> getAdditionalHeader (String filename) {
		
		Map<String, String> header = new TreeMap<String, String>();
		header.put("Access-Control-Allow-Origin", "*");
		header.put("Content-Type", getMimeType(filename));
	    return header;    
	}	
	
	/**
	 * For a few specific hosts, adds screen-size query parameters from OffLine.globalParam unless
	 * they are already present. In URLs containing ".jp" it replaces a "{width}" placeholder with
	 * 300. Any error returns the input unchanged.
	 */
	public static URL patchBild(URL url) {

		try {
			String urlS = url.toString();
			if ((url.getHost().contains("wap.bild.de") || url.getHost().contains("mobile.time.com") || url.getHost().contains("m.welt.de")) && !urlS.contains("emvAD")) {
				final String nVar = "emvAD=" + OffLine.globalParam.screenW + "x" + OffLine.globalParam.screenH + "&emvcc=0&nbcol=0";
				// Uses '&' when the URL already has a query and '?' otherwise.
				if (urlS.contains("?")) {
					urlS += "&" + nVar;
				}
				else {
					urlS += "?" + nVar;
				}
				return new URL(urlS);
			}
			
			if (urlS.contains("{width}") && urlS.contains(".jp")) {
				return new URL(url.toString().replace("{width}", "300"));
			}
			
			return url;
		}catch (Exception e){
			Log.e("OffLine", e.toString());
			
			return url;
		}
		
	}

	/**
	 * Replaces spaces with %20, then passes the whole string through MyUrlEncoder: UTF-8 when
	 * OffLine.CUSTOM_TYPE is 1, ISO-8859-1 otherwise. Any failure is logged and the input URL
	 * returned.
	 */
	public static URL getValidURL(URL originalUrl) {
		
		try {
			String toUoS = originalUrl.toString();
			String enc;
			
			if (toUoS.contains(" ")) {
				toUoS = toUoS.replace(" ", "%20");
			}
			
			if (OffLine.CUSTOM_TYPE == 1) {
				enc = MyUrlEncoder.encode(toUoS, "UTF-8");
			}
			else {
				enc = MyUrlEncoder.encode(toUoS, "ISO-8859-1");
			}
			
			return new URL(enc);
		}
		catch (Exception e) {
			Log.e("OffLine", "Error getValidUrl:" + e);
			
			return originalUrl;
		}
		
	}

	/**
	 * Gives false for null and for URLs containing any text fragment listed below, and
	 * downloadCachedImage then skips them; otherwise true. The first fragment is tested before the
	 * list and always accepted, even when the URL also contains a listed one.
	 */
	public static boolean checkNoAdsUrl(String urlS) {

		if (urlS == null) {
			return false;
		}

		if (urlS.contains("thenational.")) {
			return true;
		}

		if (urlS.contains("googlesyndication")) {
			return false;
		}

		if (urlS.contains("beacon/impression")) {
			return false;
		}

		if (urlS.contains("Special:BannerLoader")) {
			return false;
		}

		if (urlS.contains("bidvertiser")) {
			return false;
		}

		if (urlS.contains("googleads") || urlS.contains("doubleclick") || urlS.contains("googleadservices")) {
			return false;
		}

		if (urlS.contains("syndication.twitter")) {
			return false;
		}

		if (urlS.contains("facebook.com/plugins")) {
			return false;
		}

		if (urlS.contains("twitter.com/widgets")) {
			return false;
		}

		if (urlS.contains("wap.shabox.mobi")) {
			return false;
		}
		
		return true;
	}
}
