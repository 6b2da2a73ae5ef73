/*
 * Fetches web pages and downloads files into a per-item cache, and offers helpers that sort URLs
 * by file type, merge cookies and check or wait for connectivity. fetchPage and
 * openCachedConnection share one pipeline. sanitizeUrl rewrites the address, then
 * openConnectionWithRetry applies adjustUrlParams and the request headers and retries on transient
 * status codes. Redirects are then followed by hand, while storeCookies merges each response's
 * Set-Cookie values into a CacheResult. fetchPage decodes the body into a StringBuilder, and
 * downloadToFile copies the bytes from openCachedConnection into the request's cache file. The
 * static connectRetries, which loadConnectRetries can overwrite, sets the retry budget of both
 * paths.
 */
package offline.net;

import app.download.DownloadRequest;
import app.download.DownloadSettings2;
import app.download.StringIds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import biz.source_code.base64Coder.Base64Coder;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.bridelin.offline.common.list.OffLine;

import offline.cache.LinkDatabase;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * NetworkUtil: This class provides several methods for network access, such as
 * fetching a full page worth of content, and downloading the contents of a URL
 * into a local file.
 */
public abstract class NetworkUtil {

	/**
	 * Number of extra 3-second polls each phase of waitForConnectivity makes before giving up.
	 */
	private static int waitRetries = 30;

	/**
	 * Extra attempts after the first, used both by openConnectionWithRetry for retryable status
	 * codes and by downloadToFile for interrupted reads; loadConnectRetries can replace it from
	 * preferences.
	 */
	public static int connectRetries = 3;
	/**
	 * Built lazily by getCorsHeaders and then shared by every caller.
	 */
	private static Map corsHeaders;

	/**
	 * The CORS headers, created on first use.
	 */
	public static Map getCorsHeaders() {
		// The same map instance is returned on every call, so an entry a caller adds is seen by
		// all later callers; mimeHeaders and htmlHeaders build fresh maps instead.
		if (corsHeaders == null) {
			corsHeaders = new TreeMap();
			corsHeaders.put("Access-Control-Allow-Origin", "*");
		}

		return corsHeaders;
	}

	/**
	 * Returns true, randomly, with a probability of percentage / 10.
	 */
	public static boolean shouldSample(int percentage) {
		Random random = new Random();
		// nextInt(10) yields 0 to 9, so percentage 3 matches 0, 1 and 2, which is 30 percent; 10
		// or more always samples and 0 or less never does.
		int rand = random.nextInt(10);
		return rand < percentage;
	}

	static int responseCode(URLConnection conn) throws IOException {
		int resCode;

		if (conn != null && conn instanceof HttpURLConnection) {
			resCode = ((HttpURLConnection) conn).getResponseCode();
		} else {
			// Non-HTTP connections are treated as HTTP 200
			resCode = HttpURLConnection.HTTP_OK;
		}
		return resCode;
	}

	/**
	 * Returns null when the server reports a Last-Modified time no later than lastModified;
	 * otherwise the body text is appended to out and the result carries the merged cookies, the
	 * media type, the charset and the last redirect target.
	 */
	public static CacheResult fetchPage(URL requestUrl, long lastModified,
			StringBuilder out, File f, String cookies,
			DownloadSettings2 browserSettings, String auth, String referer) {
		URLConnection conn = null;
		InputStream is = null;
		URL url = requestUrl;

		CacheResult result = new CacheResult();
		result.cookies = cookies;

		try {

			// sanitizeUrl keeps the original URL if re-encoding fails, so a bad spec surfaces
			// later as a connection error.
			url = NetworkUtil.sanitizeUrl(url);
			URL origin = url;
			conn = openConnectionWithRetry(url, result.cookies, browserSettings,
					auth, referer, null);
			int resCode = responseCode(conn);

			// Cookies from the first response are merged before redirects are followed, so the
			// next hop can send them.
			storeCookies(result, conn, url);

			// Handle redirects manually to get the final location
			int redirects = 7;
			// At most 7 redirects are followed; if an eighth 3xx arrives, the loop ends and the
			// check below rejects it.
			while (resCode / 100 == 3 && redirects-- > 0) {
				String location = conn.getHeaderField("Location");
				// Location may be relative, so it is resolved against the URL of the response that
				// sent it.
				result.redirectUrl = new URL(url, location);
				URL redirectUrl = NetworkUtil.sanitizeUrl(result.redirectUrl);
				disconnectQuietly(conn);
				// Cookies go to the next hop only if it is on the same site as the first URL, and
				// credentials only if it has the same scheme, host and port; the method is left
				// null, so each redirect is a plain GET.
				conn = openConnectionWithRetry(redirectUrl,
						isSameSite(origin, redirectUrl) ? result.cookies : null,
						browserSettings,
						isSameOrigin(origin, redirectUrl) ? auth : null,
						referer, null);
				resCode = responseCode(conn);

				storeCookies(result, conn, redirectUrl);
				// Advancing url makes the next relative Location resolve against this hop and
				// makes error messages name it.
				url = result.redirectUrl;
			}

			// The media type comes from the final response after all redirects.
			result.mimeType = NetworkUtil.detectMediaType(conn);

			if (resCode >= 300) {

				if (url.toString().contains("translationnations")) {
					// Error responses from this host are read anyway

				} else {
					Log.e("OffLine", "- " + url.toString() + " HTTP response: "
							+ resCode);
					throw new LocalizedException(StringIds.errorHttp,
							url.toString());

				}

			}

			// getLastModified returns 0 when the header is absent, so a page without it is always
			// read.
			long contentLastModified = conn.getLastModified();
			if (contentLastModified > 0 && contentLastModified <= lastModified) {
				// Page hasn't changed.
				return null;
			}

			is = conn.getInputStream();

			String encoding = conn.getContentEncoding();

			// Decoding has to match the Accept-Encoding that setRequestHeaders sends; the deflate
			// branch uses a nowrap Inflater, which reads raw deflate data without a zlib header.
			if (encoding != null && ("gzip".equals(encoding)
					|| "zip".equals(encoding))) {
				is = new GZIPInputStream(is);
			} else if (encoding != null && "deflate".equals(encoding)) {
				is = new InflaterInputStream(is,
						new Inflater(true));
			}

			// The reader decodes with the charset from Content-Type, which defaults to ISO-8859-1
			// when none is given.
			result.charset = parseCharset(conn);

			InputStreamReader in = new InputStreamReader(is,
					result.charset);
			char[] buffer = new char[2048];

			// The loop stops on the first read that returns no characters, which is -1 at end of
			// stream.
			boolean fill = true;
			while (fill) {
				int l = in.read(buffer, 0, buffer.length);

				if (l > 0) {
					out.append(buffer, 0, l);
				} else {
					fill = false;
				}
			}

		} catch (EOFException eof) {
			// An early end of stream is logged, and whatever was appended to out so far is kept;
			// the result is still returned.
			Log.w("OffLine",
					"- GTWC - Eof: " + url.toString() + " : "
							+ eof.toString());
			// Assume we got the whole file
		} catch (IOException ioe) {
			// Read or connect errors, timeouts included, become a localized HTTP error that
			// carries the URL reached last.
			Log.e("OffLine",
					"- GTWC - io : " + url.toString() + " : " + ioe.toString());
			throw new LocalizedException(StringIds.errorHttp,
					url.toString());
		} catch (Exception e) {
			// Any other failure, also the HTTP error above, is reported this way
			throw new LocalizedException(StringIds.errorUrl,
					url.toString());
		} finally {
			// The stream is closed and the connection released on every path, including the early
			// null return for unchanged pages.
			try {
				if (is != null) {
					is.close();
				}
				disconnectQuietly(conn);
			} catch (IOException ex) {
				// Ignore
			}
		}
		return result;
	}

	/**
	 * Replaces spaces in urls and encodes them with the charset of the
	 * current mode.
	 */
	public static URL sanitizeUrl(URL url) {
		try {

			// The URL is rebuilt from its string form, so an IP-form or exotic URL goes through
			// the same encoder.
			String spec = url.toString();

			if (spec.contains(" ")) {
				spec = spec.replace(" ", "%20");
			}
			// The encoding charset follows the global OffLine.currentMode: mode 1 uses UTF-8 and
			// every other mode uses ISO-8859-1.
			if (OffLine.currentMode == 1) {
				spec = ContentTypes.encodeUrl(spec, "UTF-8");
			} else {
				spec = ContentTypes.encodeUrl(spec, "ISO-8859-1");
			}

			url = new URL(spec);
		} catch (Exception e) {
			// The original url is kept
			Log.e("OffLine", "Error getValidUrl:" + e);
		}
		return url;
	}

	/**
	 * Checks only that some network is available, not that it is connected; isNetworkAvailable
	 * does the same but returns false instead of throwing on errors.
	 */
	public static boolean hasActiveNetwork(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conMgr.getActiveNetworkInfo();
		if (net != null && net.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the given file has an extension that means it is an audio
	 * file.
	 */
	public static boolean isAudioFile(String name) {
		// The query is stripped first, so "song.mp3?x=1" matches; the comparison is
		// case-sensitive.
		String n = stripQuery(name);
		if (n != null) {
			return n.endsWith(".mp3") || n.endsWith(".wav")
					|| n.endsWith(".mid") || n.endsWith(".midi")
					|| n.endsWith(".ogg");
		}
		return false;
	}

	public static boolean isSameDomain(URL url1, URL url2,
			DownloadSettings2 settings) {
		String suffix1 = getDomainSuffix(url1);
		String suffix2 = getDomainSuffix(url2);
		// getDomainSuffix keeps the last two labels, so "it.wikipedia.org" and "en.wikipedia.org"
		// both give ".wikipedia.org" and match.
		boolean sameSuffix = suffix1.equalsIgnoreCase(suffix2);
		// With external links enabled every pair counts as the same domain, whatever the suffixes.
		return settings.isExternalLinks() ? true : sameSuffix;
	}

	public static boolean isImageUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		// The check is case-insensitive and also accepts inline data:image URIs.
		String u = stripQuery(url).toLowerCase();
		return u.startsWith("data:image") || u.endsWith(".gif")
				|| u.endsWith(".jpg") || u.endsWith(".jpeg") || u.endsWith(
						".png");
	}

	/**
	 * Wi-Fi, WiMAX and Ethernet are the network types counted as allowed.
	 */
	private static boolean isAllowedNetworkType(int netType) {
		return netType == ConnectivityManager.TYPE_WIFI
				|| netType == ConnectivityManager.TYPE_WIMAX
				|| netType == ConnectivityManager.TYPE_ETHERNET;
	}

	public static boolean isMediaUrl(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}
		// Images, a few container and document formats, and anything isAudioFile or isVideoFile
		// accepts all count as media; getCacheFile uses this to pick the cache file name.
		String url1 = NetworkUtil.stripQuery(url);
		String n = url1.toLowerCase();
		return NetworkUtil.isImageUrl(url1) || n.endsWith(".avi")
				|| n.endsWith(".wmf") || n.endsWith(".flv")
				|| n.endsWith(".swf") || n.endsWith(".pdf")
				|| NetworkUtil.isAudioFile(url1) || NetworkUtil.isVideoFile(
						url1);

	}

	public static boolean isDocumentUrl(String url) {
		// The query is stripped, then the name is checked case-sensitively against office, archive
		// and package extensions.
		String n = stripQuery(url);
		if (n != null) {
			return n.endsWith(".doc") || n.endsWith(".docx")
					|| n.endsWith(".ppt") || n.endsWith(".pptx")
					|| n.endsWith(".xls") || n.endsWith(".xlsx")
					|| n.endsWith(".zip") || n.endsWith(".rar")
					|| n.endsWith(".rtf") || n.endsWith(".apk");
		}
		return false;
	}

	/**
	 * Returns true if the given URL is something we should consider fetching,
	 * false for blank links, mailto: and about: links, internal anchors and
	 * links starting with a quote.
	 */
	public static boolean isFetchableLink(String link) {
		if (StringUtils.isBlank(link)) {
			return false;
		}
		return !(link.startsWith("#") || link.startsWith("'")
				|| link.startsWith("mailto:") || link.startsWith("about:"));
	}

	public static boolean isVideoFile(String name) {
		// A null name gives false.
		name = NetworkUtil.stripQuery(name);
		return name != null && (name.endsWith(".mp4") || name.endsWith(".3gp")
				|| name.endsWith(".wmv") || name.endsWith(".m4a")
				|| name.endsWith(".mkv") || name.endsWith(".acc")
				|| name.endsWith(".mpg") || name.endsWith(".mpeg")
				|| name.endsWith(".mpe") || name.endsWith(".avi"));
	}

	/**
	 * Returns the first connection whose status is not retryable, or the last one once the retries
	 * are used up, so callers must still check its status code.
	 */
	private static URLConnection openConnectionWithRetry(URL url,
			String cookies, DownloadSettings2 browserSettings, String auth,
			String referer, String method) throws IOException {
		// This static switch affects every HttpURLConnection in the process; it makes 3xx
		// responses reach the callers, which follow Location by hand.
		HttpURLConnection.setFollowRedirects(false);
		int retries = connectRetries;
		boolean retry = false;

		// Parameters are adjusted once, before the loop, so retries reuse the same adjusted URL.
		url = NetworkUtil.adjustUrlParams(url);

		do {
			URLConnection conn = url.openConnection();

			// Use the request's method when it is not GET; it must be set before connecting
			if (method != null && !"GET".equals(method) && conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod(method);
			}
			setRequestHeaders(conn, cookies, browserSettings, auth, referer);

			conn.connect();
			retry = false;
			// Each retry waits longer: with connectRetries 3, retries drops to 2, 1 and 0 and the
			// pauses are 3000, 3500 and 4000 ms, giving four attempts in all.
			if (shouldRetryResponse(responseCode(conn), url)) {
				retry = retries-- > 0;
				if (retry) {
					disconnectQuietly(conn);
					pause(2500 + ((connectRetries - retries) * 500));
				}
			}

			if (!retry) {
				return conn;
			}
		} while (retry);

		return null;
	}

	/**
	 * Adds display parameters to the urls of some hosts, or fills in the
	 * width placeholder of image urls.
	 */
	public static URL adjustUrlParams(URL url) {

		try {

			String logUrl = url.toString();

			// The emvAD check keeps a second pass from appending the parameters twice.
			if ((url.getHost().contains("wap.bild.de") || url.getHost().contains(
					"mobile.time.com") || url.getHost().contains("m.welt.de"))
					&& !logUrl.contains("emvAD")) {
				// The size comes from the global display parameters, for example
				// "emvAD=480x800&emvcc=0&nbcol=0".
				String par = "emvAD=" + OffLine.displayParams.maxWidth + "x"
					+ OffLine.displayParams.maxHeight + "&emvcc=0&nbcol=0";

				// The parameters are joined with & when a query already exists, otherwise with ?.
				if (logUrl.contains("?")) {
					url = new URL(logUrl + "&" + par);
				} else {
					url = new URL(logUrl + "?" + par);
				}

			} else if ((logUrl.contains("{width}") && logUrl.contains(".jp"))) {
				// Image URL templates with a {width} placeholder and a .jp extension get a fixed
				// width of 300.
				url = new URL(url.toString().replace("{width}", "300"));

			}
		} catch (Exception e) {
			// On any failure the URL is returned as it came in.
			Log.e("OffLine", e.toString());
		}

		return url;
	}

	/**
	 * Returns everything before the first '?'; a string that begins with '?' is returned
	 * unchanged, because q must be greater than 0.
	 */
	public static String stripQuery(String url) {
		if (url == null) {
			return url;
		}
		int q = url.indexOf('?');
		if (q > 0) {
			return url.substring(0, q);
		}
		return url;
	}

	public static String stripTrailingSlash(String url) {
		if (url == null) {
			return url;
		}
		if (url.charAt(url.length() - 1) == '/') {
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	private static void setRequestHeaders(URLConnection conn, String cookies,
			DownloadSettings2 browserSettings, String auth, String referer) {
		conn.setRequestProperty("Content-type",
				"application/x-www-form-urlencoded;charset=utf-8");
		// Advertising gzip and deflate is why both readers wrap the stream in a decompressor.
		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		conn.setRequestProperty("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");

		if (referer != null) {
			conn.setRequestProperty("Referer", referer);
		}

		// A fixed mobile browser string is sent when no settings or no user agent are given.
		if (browserSettings != null && browserSettings.getBrowserUserAgent() != null) {
			String userAgent = browserSettings.getBrowserUserAgent();
			conn.setRequestProperty("User-Agent", userAgent);
		} else {
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; U; Android 2.1; en-us; sdk Build/ERD79) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

		}

		// auth is sent as-is after Base64 encoding, so it must already be in user:password form.
		if (auth != null) {
			conn.setRequestProperty("Authorization", "Basic "
					+ encodeBasicAuth(auth));
		}
		// 10 seconds to connect and 30 seconds per read; a read timeout surfaces as an
		// InterruptedIOException, which downloadToFile retries.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);

		// If we have cookies, send them with the request.
		if (cookies != null) {
			conn.setRequestProperty("Cookie", cookies);
		}

	}

	/**
	 * The current value is the default, so a missing preference leaves the setting unchanged.
	 */
	public static void loadConnectRetries(Context context) {
		connectRetries = FileUtils.getPrefInt(context, context.getString(
				StringIds.prefKeyRetries), connectRetries);

	}

	/**
	 * Blocks the calling thread by polling every 3 seconds and throws a localized exception once
	 * the poll budget runs out; with waitRetries 30 each phase sleeps 31 times, about 93 seconds.
	 */
	public static void waitForConnectivity(Context context, boolean allNetworks) {
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo aNet = conMgr.getActiveNetworkInfo();
		int wPause = NetworkUtil.waitRetries;
		// The Wi-Fi path has two phases, first waiting for Wi-Fi to become available and then for
		// it to become connected, and each phase gets its own full budget.
		if (!allNetworks) {
			NetworkInfo wNet = conMgr.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI);
			while (true) {
				if (wNet != null && wNet.isAvailable()) {
					break;
				} else if (wPause-- < 0) {
					throw new LocalizedException(StringIds.errorNoWifi);
				}
				pause(3000);
				wNet = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}

			wPause = NetworkUtil.waitRetries;

			// wait for connection
			wNet = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			while (true) {
				if (wNet != null && wNet.isConnected()) {
					break;
				} else if (wPause-- < 0) {
					throw new LocalizedException(StringIds.errorNoWifi);
				}
				pause(3000);
				wNet = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			}

		} else {
			// Any network type is accepted here as long as the active one is both available and
			// connected.
			aNet = conMgr.getActiveNetworkInfo();
			while (true) {
				if (aNet != null && aNet.isAvailable() && aNet.isConnected()) {
					break;
				} else if (wPause-- < 0) {
					throw new LocalizedException(StringIds.errorNoNetwork);
				}
				pause(3000);
				aNet = conMgr.getActiveNetworkInfo();
			}
		}
	}

	/**
	 * When only Wi-Fi is wanted, Wi-Fi is switched on and a scan started, then the Wi-Fi-only wait
	 * runs; otherwise it waits for any network.
	 */
	public static void waitForConnectivityNotification(Context context,
			boolean onlyWifi) {
		Log.d("OffLine", "waitForConnectivityForNotification...");
		if (onlyWifi) {
			Log.d("OffLine", " Only WiFi");
			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			if (wifiManager != null) {
				Log.d("OffLine", " wifimanager!=null");
				// The 4-second pause gives the radio time to come up before the polling starts.
				wifiManager.setWifiEnabled(true);
				wifiManager.startScan();
				pause(4000);
			} else {
				Log.d("OffLine", " wifimanager = null");

			}
		}
		waitForConnectivity(context, !onlyWifi);

	}

	/**
	 * Interruption and any other exception are swallowed, so the interrupted flag is cleared and
	 * the caller just resumes early.
	 */
	public static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	public static void checkConnectivity(Context context, boolean onlyWifi) {
		Log.d("OffLine", "CheckConnectivity, onlyWiFi:" + !onlyWifi);
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo aNet = conMgr.getActiveNetworkInfo();

		// Having no active network at all, or one that is not available, always fails, whatever
		// onlyWifi is.
		if (aNet == null || !aNet.isAvailable()) {
			throw new LocalizedException(StringIds.errorNoNetwork);
		}
		if (!isAllowedNetworkType(aNet.getType()) && !onlyWifi) {
			throw new LocalizedException(StringIds.errorNoWifi);
		}

	}

	/**
	 * Returns false for null and for URLs containing known ad, tracking and social-widget
	 * fragments; downloadToFile skips these.
	 */
	public static boolean isNotAdUrl(String url) {
		if (url == null) {
			return false;
		} else if (url.contains("thenational.")) {
			return true;
		} else if (url.contains("googlesyndication")) {
			return false;
		} else if (url.contains("beacon/impression")) {
			return false;
		} else if (url.contains("Special:BannerLoader")) {
			return false;
		} else if (url.contains("bidvertiser")) {
			return false;
		} else if (url.contains("googleads") || url.contains("doubleclick")
				|| url.contains("googleadservices")) {
			return false;
		} else if (url.contains("syndication.twitter")) {
			return false;
		} else if (url.contains("facebook.com/plugins")) {
			return false;
		} else if (url.contains("twitter.com/widgets")) {
			return false;
		} else if (url.contains("wap.shabox.mobi")) {
			return false;
		}

		return true;

	}

	public static boolean isNetworkAvailable(final Context context) {
		try {
			final ConnectivityManager connectivityManager = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			NetworkInfo conInfo = connectivityManager.getActiveNetworkInfo();
			return (conInfo != null && conInfo.isAvailable());
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
			return false;
		}
	}

	/**
	 * 200 never retries, and neither does a 500 from the special-cased host; the other listed 5xx
	 * codes, 408 and 429 do, and every other code is returned to the caller.
	 */
	private static boolean shouldRetryResponse(int responseCode, URL url) {

		if (responseCode == 200) {
			return false;
		} else if (responseCode == 500) {
			try {
				if (url.toString().contains("translationnations")) {
					return false;
				}
			} catch (Exception e) {
			}
		}

		return responseCode == 500 || responseCode == 503 || responseCode == 504 || responseCode == 506 || responseCode == 507 || responseCode == 509 || responseCode == 510 || responseCode == 598 || responseCode == 599 || responseCode == 408 || responseCode == 429;
	}

	/**
	 * Returns true when the server answers with a 1xx to 3xx status, or with 401, 403 or 503,
	 * which mean the resource is there but refused or busy; 404 gives false.
	 */
	public static boolean urlExists(String url) {
		if (StringUtils.isBlank(url)) {
			return false;
		}

		// To avoid MalformedURLException
		if (!url.toLowerCase().startsWith("http")) {
			url = "http://" + url;
		}

		try {
			URLConnection conn = openConnectionWithRetry( //
					sanitizeUrl(new URL(url)), "", new DownloadSettings2(), "",
					"", null);

			if (conn == null) {
				return false;
			}

			int resCode = responseCode(conn);

			disconnectQuietly(conn);

			// Redirects are not followed here, so any 3xx counts as existing.
			return resCode / 100 <= 3 || resCode == 401 || resCode == 403 || resCode == 503;

		} catch (Exception e) {
			Log.d("OffLine", "checkUrlExists:" + e);
		}

		return false;
	}

	/**
	 * Like isNetworkAvailable, but the active network must also be Wi-Fi, WiMAX or Ethernet.
	 */
	public static boolean isAllowedNetworkActive(final Context context) {
		try {
			final ConnectivityManager connectivityManager = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));
			NetworkInfo conInfo = connectivityManager.getActiveNetworkInfo();
			return (conInfo != null && conInfo.isAvailable())
					&& isAllowedNetworkType(conInfo.getType());
		} catch (Throwable e) {
			Log.e("OffLine", e.toString());
			return false;
		}
	}

	/**
	 * Parses both strings as name=value pairs split on ';' and rebuilds them sorted by name, with
	 * a value from add replacing the same name from base. For example base "b=2;a=1" and add "b=3"
	 * give "a=1;b=3".
	 */
	public static String mergeCookies(String base, String add) {
		if (base == null) {
			return add;
		}
		// If add already appears in base as a substring, base is returned unchanged and unsorted.
		if (add == null || base.contains(add)) {
			return base;
		}

		// Tokens without '=' are dropped; names are not trimmed, so " a" and "a" are different
		// names.
		StringTokenizer tok = new StringTokenizer(base, ";");
		Map cookies = new TreeMap();
		String c;
		String n;
		String v;
		int p;

		while (tok.hasMoreTokens()) {
			c = tok.nextToken();
			p = c.indexOf("=");
			if (p < 0) {
				continue;
			}
			n = c.substring(0, p);
			v = c.substring(p + 1);
			cookies.put(n, v);
		}

		tok = new StringTokenizer(add, ";");
		while (tok.hasMoreTokens()) {
			c = tok.nextToken();
			p = c.indexOf("=");
			if (p < 0) {
				continue;
			}
			n = c.substring(0, p);
			v = c.substring(p + 1);
			cookies.put(n, v);
		}

		// Pairs are joined with ';' and no space, which is the form storeCookies produces.
		StringBuffer newCookie = new StringBuffer();
		for (Iterator itr = cookies.entrySet().iterator(); itr.hasNext();) {
			Map.Entry e = (Map.Entry) itr.next();
			if (newCookie.length() > 0) {
				newCookie.append(";");
			}
			newCookie.append((String) e.getKey());
			newCookie.append("=");
			newCookie.append((String) e.getValue());
		}
		return newCookie.toString();
	}

	/**
	 * Only the name=value part of each Set-Cookie header is kept; attributes such as Path, Domain
	 * and Expires are dropped, and the url argument is not consulted.
	 */
	private static void storeCookies(CacheResult result, URLConnection urlCon,
			URL url) {
		Map headerFields = urlCon.getHeaderFields();
		if (headerFields == null || headerFields.size() == 0) {
			return;
		}
		// Header names are looked up in both cases because the keys of the header map depend on
		// the implementation.
		List cookies = (List) headerFields.get("set-cookie");
		if (cookies == null) {
			cookies = (List) headerFields.get("Set-Cookie");
		}

		if (cookies != null) {
			for (Iterator itr = cookies.iterator(); itr.hasNext();) {
				String cookie = (String) itr.next();
				if (cookie != null) {
					// The cut is made at the first ';', so "id=5; Path=/" becomes "id=5".
					int p = cookie.indexOf(';');
					if (p > 0) {
						cookie = cookie.substring(0, cookie.indexOf(';'));
					}
					result.cookies = mergeCookies(result.cookies, cookie);
				}
			}
		}
	}

	/**
	 * Only HTTP connections can be disconnected; other kinds are left to their stream being
	 * closed.
	 */
	private static void disconnectQuietly(URLConnection conn) {
		if (conn != null && conn instanceof HttpURLConnection) {
			((HttpURLConnection) conn).disconnect();
		}
	}

	private static boolean isSameOrigin(URL a, URL b) {
		int portA = a.getPort() < 0 ? a.getDefaultPort() : a.getPort();
		int portB = b.getPort() < 0 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& a.getHost().equalsIgnoreCase(b.getHost()) && portA == portB;
	}

	private static boolean isSameSite(URL a, URL b) {
		// Moving from https to http never counts as the same site, so cookies are not sent over
		// the downgrade.
		if ("https".equalsIgnoreCase(a.getProtocol())
				&& !"https".equalsIgnoreCase(b.getProtocol())) {
			return false;
		}
		// One host must be the other or under it, as a cookie's domain is matched
		String hostA = a.getHost().toLowerCase();
		String hostB = b.getHost().toLowerCase();
		return hostA.equals(hostB)
				|| (!StringUtils.isBlank(hostA)
						&& (hostA.endsWith("." + hostB) || hostB.endsWith("." + hostA)));
	}

	/**
	 * Downloads the contents of the request object to the given file. If the
	 * cache file has no extension, its media type is stored in the link
	 * database.
	 * 
	 * @param req
	 *            - the request.
	 * @param c
	 *            - the context.
	 * @return true if it succeeded.
	 */
	public static boolean downloadToFile(DownloadRequest req, Context c) {
		// error stays true only when an interrupted read should be retried; every other outcome
		// returns from inside the loop.
		boolean error = true;

		byte[] buffer = null;
		URLConnection uc = null;
		OutputStream pageOutputStream = null;
		InputStream inputStream = null;
		int retries = connectRetries;

		do {

			error = false;
			try {
				// Ad URLs return false without any network access.
				if (isNotAdUrl(req.url.toString())) {

					// A null connection means the file is cached and checking is off, the final
					// status was 300 or higher, or the content is unchanged; all of these return
					// false and leave the cache file as it is.
					uc = openCachedConnection(req);

					if (uc == null) {
						return false;
					}
					String encoding = uc.getContentEncoding();

					// A cache file name without a dot cannot reveal its type later, so the
					// detected media type is stored in the link database under the request's row
					// id.
					int dotIndex = req.cacheFile.getName().indexOf(".");
					if (dotIndex < 0) {
						String type = NetworkUtil.detectMediaType(uc);
						LinkDatabase lDb = new LinkDatabase(c);
						lDb.open();
						lDb.saveUrlMeta(req.rowId, req.cacheFile.getName(),
								type, null);
						lDb.close();
					}

					inputStream = uc.getInputStream();

					// This deflate branch uses a default Inflater, which expects zlib-wrapped
					// data.
					if (encoding != null && "gzip".equals(encoding)) {
						inputStream = new GZIPInputStream(inputStream);
					} else if ("deflate".equals(encoding)) {
						inputStream = new InflaterInputStream(inputStream);
					}

					// Opening the stream truncates any existing cache file, which is why
					// deletePartial removes it on failure.
					pageOutputStream = new FileOutputStream(req.cacheFile);

					buffer = new byte[2048];

					boolean fill = true;
					while (fill) {
						int l = inputStream.read(buffer, 0, buffer.length);
						if (l > 0) {
							pageOutputStream.write(buffer, 0, l);
						} else {
							fill = false;
						}
					}
				} else {
					// Skipping ads
					return false;
				}
			} catch (EOFException eof) {
				Log.w("OffLine", "- DCI: " + req.url.toString() + " : "
						+ eof.toString());
				deletePartial(req, pageOutputStream);
				return false;
			} catch (InterruptedIOException iioe) {
				Log.e("OffLine", "InterruptedIOException downloading "
						+ req.url + "; " + iioe.toString());
				deletePartial(req, pageOutputStream);

				// Only interrupted reads, read timeouts included, are retried, after a one-second
				// pause; each retry reconnects and rewrites the file from the start.
				if (retries-- > 0) {
					error = true;
					pause(1000);
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.e("OffLine", "Error downloading " + req.url + "; "
						+ e.toString());
				deletePartial(req, pageOutputStream);
				return false;
			} finally {
				// Streams are closed and the connection released after each attempt, before a
				// retry opens new ones.
				if (pageOutputStream != null) {
					try {
						pageOutputStream.flush();
						pageOutputStream.close();
					} catch (Exception e) {
						// Ignore
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						// Ignore
					}
				}
				disconnectQuietly(uc);
			}
		} while (error);

		return true;
	}

	/** A cache file that was being written when the download failed is removed. */
	private static void deletePartial(DownloadRequest req, OutputStream written) {
		// A non-null stream means the file was opened for writing, so it may hold a partial body;
		// if it is null, an existing cached copy is left in place.
		if (written != null) {
			req.cacheFile.delete();
		}
	}

	/**
	 * Checks the same path getCacheFile would use, which also creates the item directory.
	 */
	public static boolean isCached(Context c, long itemId, String url) {
		File file = NetworkUtil.getCacheFile(c, itemId, url);
		return file != null && file.exists();
	}

	/**
	 * The content type is guessed from the URL's last extension and falls back to text/html.
	 */
	public static Map mimeHeaders(String url) {
		Map headers = new TreeMap();
		headers.put("Access-Control-Allow-Origin", "*");
		headers.put("Content-Type", NetworkUtil.getMimeType(url));
		return headers;
	}

	public static Map htmlHeaders(String url) {
		Map headers = new TreeMap();
		headers.put("Access-Control-Allow-Origin", "*");
		headers.put("Content-Type", "text/html");
		return headers;
	}

	/**
	 * Uses the platform default charset to turn the credentials into bytes.
	 */
	private static String encodeBasicAuth(String auth) {
		return new String(Base64Coder.encode(auth.getBytes()));
	}

	/**
	 * Remove the query params.
	 */
	public static URL normalizeBaseUrl(URL baseUrl) {
		try {
			URL res = new URL(baseUrl.getProtocol() + "://"
					+ baseUrl.getAuthority() + baseUrl.getPath());
			// a path without a dot is assumed to be a folder
			String file = res.getFile();
			if (file != null && file.indexOf(".") < 0 && !file.endsWith("/")) {
				res = new URL(res.toString() + "/");
			}

			return res;
		} catch (MalformedURLException ex) {
			Log.e("OffLine", "MalformedURLException: " + ex.toString(), ex);
			throw new LocalizedException(StringIds.errorUrl,
					"Unable to parse: " + baseUrl);
		}
	}

	/**
	 * Opens a connection for a download request, retrying and following up to 5 redirects. It
	 * returns null when the cache can be used or the response is an error, and otherwise returns a
	 * connected stream that the caller must read and disconnect.
	 */
	public static URLConnection openCachedConnection(DownloadRequest req)
			throws IOException {
		long lastMod = 0;

		// if already cached and checking is disabled, skip the request
		if (req.cacheFile != null && req.cacheFile.exists() && req.cacheFile.length() > 0) {
			if (!req.settings.isCheckEnabled()) {
				return null;
			}
			// With no usable cache file lastMod stays 0, so any positive Last-Modified passes the
			// freshness check below.
			lastMod = req.cacheFile.lastModified();
		}

		URL url = sanitizeUrl(req.url);
		URL origin = url;
		CacheResult result = new CacheResult();
		result.cookies = req.cookies;

		// The request's own method is used only for the first hop; redirects are always sent as
		// GET.
		URLConnection conn = openConnectionWithRetry(url, result.cookies,
				req.settings, req.userInfo, req.referer, req.method);

		int resCode = responseCode(conn);

		storeCookies(result, conn, url);

		// Handle redirects manually to get the final location
		int redirects = 5;
		// Unlike fetchPage, redirect targets here are not run through sanitizeUrl.
		while (resCode / 100 == 3 && redirects-- > 0) {
			String location = conn.getHeaderField("Location");
			url = new URL(url, location);
			result.redirectUrl = url;

			disconnectQuietly(conn);
			conn = openConnectionWithRetry(url,
					isSameSite(origin, url) ? result.cookies : null,
					req.settings, isSameOrigin(origin, url) ? req.userInfo : null,
					req.referer, null);

			resCode = responseCode(conn);

			storeCookies(result, conn, url);
		}

		// An error status, or a 3xx left after the redirect budget runs out, releases the
		// connection and gives null.
		if (resCode >= 300) {
			disconnectQuietly(conn);
			return null;
		}

		long contentLastModified = conn.getLastModified();

		if (contentLastModified > 0 && contentLastModified <= lastMod) {
			// Page hasn't changed.
			disconnectQuietly(conn);
			return null;
		}

		return conn;
	}

	/**
	 * Fetch the charset from the Connection
	 * 
	 * @param uc
	 *            - URLConnection to extract headers
	 * @return - the charset, ISO-8859-1 as default
	 */
	public static String parseCharset(URLConnection uc) {
		// For example "text/html; charset=\"utf-8\"" is split on ';', the spaces are removed, the
		// 8 characters of "charset=" are dropped and the quotes stripped, which leaves "utf-8".
		String contentType = uc.getContentType();
		String charset = "ISO-8859-1";
		if (contentType != null) {

			String[] values = contentType.split(";");

			for (String value : values) {
				value = value.trim().replace(" ", "");
				if (value.toLowerCase().startsWith("charset=")) {
					charset = value.substring(8).replace("'", "").replace("\"",
							"");
					// Charsets starting with MS are read as big5
					if (charset.startsWith("MS")) {
						charset = "big5";
					}
					// A name the platform cannot encode with falls back to UTF-8.
					try {
						"pippo".getBytes(charset);
					} catch (UnsupportedEncodingException e) {
						charset = "UTF-8";
					}
					break;
				}
			}

		}
		// An empty value such as "charset=" falls back to ISO-8859-1.
		return !StringUtils.isBlank(charset) ? charset.trim() : "ISO-8859-1";
	}

	/*
	 * Returns the last part of the doamin e.g.:
	 * https://it.wikipedia.org/category/pippo will return .wikipedia.org
	 */
	public static String getDomainSuffix(URL url) {
		// "it.wikipedia.org" gives ".wikipedia.org", but a two-label host such as "example.com" is
		// returned whole, with no leading dot.
		String domain = url.getHost();

		if (StringUtils.isBlank(domain)) {
			return "";
		}

		int ld = domain.lastIndexOf(".");
		// A host with no dot, or only a leading one, is returned as-is.
		if (ld <= 0) {
			return domain;
		}
		int sec = domain.lastIndexOf(".", ld - 1);
		if (sec < 0) {
			return domain;
		}
		return domain.substring(sec);
	}

	/**
	 * Returns the cache directory for an itemId. Might create the directory.
	 */
	public static File getItemDir(Context c, long itemId) {
		// The directory is named after the item id in decimal, under the app cache directory.
		File cacheDir = FileUtils.getCacheDir(c);
		File dir = new File(cacheDir, itemId + "");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Every item has one main file, "_h_.html"; a media URL gets its extension appended, so
	 * ".../pic.jpg?w=1" maps to "_h_.html.jpg".
	 */
	public static File getCacheFile(Context c, long itemId, String url) {

		File file, dir;
		FileUtils.getCacheDir(c);
		dir = NetworkUtil.getItemDir(c, itemId);
		file = new File(dir, "_h_.html");
		if (NetworkUtil.isMediaUrl(url)) {
			file = new File(dir, "_h_.html"
					+ NetworkUtil.getFileExtension(url));
		}

		return file;
	}

	/**
	 *	Return the uri to access a local file. If android version >= 24 it is
	 *	a content:// uri from the FileProvider.
	 */
	public static Uri getCacheUri(Context c, long itemId, String url) {
		File cacheFile = getCacheFile(c, itemId, url);

		// From Android N on, the authority must match the FileProvider the app registers as
		// package name plus ".fileprovider".
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				return FileProvider.getUriForFile(c.getApplicationContext(), c.getPackageName() + ".fileprovider", cacheFile);
		} else {
			return Uri.fromFile(cacheFile);
		}
	}

	/**
	 *	Return the file:// url of the local cache file as string.
	 */
		public static String getCacheFileUrl(Context c, long itemId, String url) 
		{
				// The path is not percent-encoded, so names with spaces give a URL with raw
				// spaces.
				File f = getCacheFile(c, itemId, url);
				String url1 = "file://"+f.getAbsolutePath();

				return url1;
		}


	public static String getMimeType(String url) {
		String type = null;

		int ld = url.lastIndexOf(".");
		if (ld >= 0 && ld < url.length() - 1) {
			String ex = url.substring(ld + 1).toLowerCase();
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(ex);
		}

		// Unknown extensions and URLs without one are served as text/html.
		if (type == null || type.length() == 0) {
			type = "text/html";
		}
		return type;
	}

	/**
	 * Returns the Content-Type without its parameters, or null if the header is missing; generic
	 * download types are refined from the Content-Disposition filename.
	 */
	public static String detectMediaType(URLConnection uc) {
		String type = null;
		String cDisp = null;
		String[] split = null;

		type = uc.getContentType();

		if (type != null) {
			split = type.split(";");
		}

		if (split != null && split.length >= 1) {

			type = split[0].trim();
		} else {
			type = null;
		}

		// For example "application/octet-stream" with "attachment; filename=a.pdf" becomes
		// "application/pdf"; audio and video matches give the bare words "audio" and "video", not
		// full media types.
		if (type != null && (type.equals("application/octet-stream")
				|| type.contains("download"))) {
			try {
				cDisp = uc.getHeaderField("Content-Disposition");
				if (cDisp != null) {
					Log.d("OffLine", "Mime: " + type + "cDisp: " + cDisp);
					if (cDisp.contains(".pdf")) {
						type = "application/pdf";
					} else if (cDisp.contains(".mp3") || cDisp.contains(".ogg")
							|| cDisp.contains(".wav")) {
						type = "audio";
					} else if (cDisp.contains(".mp4") || cDisp.contains(".avi")
							|| cDisp.contains(".mpg")) {
						type = "video";

					}

				}

			} catch (Exception e) {
			}
		}
		return type;
	}

	public static String getFileExtension(String url) {
		if (StringUtils.isBlank(url)) {
			return "";
		}
		url = stripQuery(url);
		int ld = url.lastIndexOf('.');
		if (ld < 0) {
			return "";
		}
		// The result includes the dot and keeps its case: "x/y.JPG?w=1" gives ".JPG", and a name
		// without a dot gives "".
		return url.substring(ld);
	}

}
