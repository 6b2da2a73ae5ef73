/*
 * Fetches web pages and images into a local cache directory, with one numbered folder per home
 * page holding a fixed-name HTML file. getStringWebContent loads a page into a caller-supplied
 * StringBuilder. It follows redirects by hand, carries a single cookie and decodes the body with
 * the charset from the Content-Type header. downloadCachedImage streams a binary resource to a
 * file. It uses getConnectionIfModified to skip the download when the local copy is kept or is not
 * older than the server's Last-Modified date. Both paths undo escaped ampersands in URLs and apply
 * the same host-specific query patch first.
 */
package it.bridelin.offline.common.util;

import android.content.Context;
import android.util.Log;

import it.bridelin.offline.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class WebUtil2 {

	/**
	 * Each cached home page sits under this one name inside its own idHome directory, so a
	 * directory holds one page.
	 */
	public static final String HOME_FILENAME = "_h_.html";


	public static String getLocalHomeUrl(Context context, long idHome, String homepage) {
		File homeFile = getLocalHomeFile(context, idHome, homepage);
		String action = "file://" + homeFile.getAbsolutePath();
		return action;
	}


	public static File getLocalHomeFile(Context context, long idHome, String homepage) {

		File root = DiskUtil.getRootCache(context);
		File dirhome = getLocalHomeDir(context, idHome, homepage);
		File homefile = new File(dirhome, HOME_FILENAME);
		return homefile;
	}

	/**
	 * The directory name is only the decimal idHome; homepage plays no part in the path.
	 */
	public static File getLocalHomeDir(Context context, long idHome, String homepage) {

		File root = DiskUtil.getRootCache(context);

		File dirhome = new File(root, ""+idHome);
		if (!dirhome.exists()) dirhome.mkdirs();
		return dirhome;
	}



    /**
     * Appends the response body to html, one "\n" after each line, and returns cookies, charset
     * and any final redirect URL in a WebContentRet. It returns null when the page is not newer
     * than lastmodi, and throws LocalizedException on a non-200 status or any I/O failure.
     */
    public static WebContentRet getStringWebContent(URL url, long lastmodi, StringBuilder html, File cookieFile, String cookies) {
    	WebContentRet ret = new WebContentRet();
    	ret.cookies = cookies;

		String redirectCookie = cookies;

	    HttpURLConnection urlConnection = null;
	    InputStream input = null;

	    URL defaURL = url;

	    try {
	    	// URLs scraped from HTML may still carry escaped "&amp;" separators, which the server
	    	// would not read as parameter breaks.
	    	if (url.toString().contains("&amp;")) {
	    	    String newUrlStr =  url.toString().replace("&amp;", "&");
	    	    url = new URL(newUrlStr);
	    	}

	    	url = patchBild(url);

	    	defaURL = url;

		    // This switch is static, so it turns off automatic redirects for every
		    // HttpURLConnection in the process, including those opened later by
		    // getConnectionIfModified.
		    HttpURLConnection.setFollowRedirects(false);
	    	urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");
		    if (redirectCookie != null) {
		    	urlConnection.setRequestProperty("Cookie", redirectCookie);
		    }
			urlConnection.setConnectTimeout(8000);
			urlConnection.setReadTimeout(30000);
	        int response = urlConnection.getResponseCode();

		    String newCookie = urlConnection.getHeaderField("Set-Cookie");
		    if (newCookie != null) {

			    // Keeps only the name=value part, e.g. "sid=abc; Path=/" becomes "sid=abc"; only
			    // the first response's Set-Cookie is read, and redirect responses never replace
			    // it.
			    if (newCookie.indexOf(';')>0) newCookie = newCookie.substring(0, newCookie.indexOf(';'));
			    redirectCookie=newCookie;
		    	ret.cookies = newCookie;
		    }


		    // follow at most 5 redirects manually, keeping the cookie
		    int redirects = 5;
		    // Allows five extra requests; if the fifth still answers 3xx, the loop ends and the
		    // non-200 check below throws.
		    while ((response / 100) == 3 && redirects-- > 0) {
		    	String redirect = urlConnection.getHeaderField("Location");
		    	// Location is resolved against the previous URL, so relative targets like "/next"
		    	// work.
		    	ret.redirectUrl = new URL(defaURL, redirect);
    	    	urlConnection.disconnect();
    	    	urlConnection = (HttpURLConnection) ret.redirectUrl.openConnection();
    	    	urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
    	    	urlConnection.setConnectTimeout(8000);
    	    	urlConnection.setReadTimeout(30000);
		        // the cookie goes only to the host that set it
		        if (redirectCookie != null && ret.redirectUrl.getHost().equalsIgnoreCase(url.getHost())) {
			        urlConnection.setRequestProperty("Cookie", redirectCookie);
		        }

		        response = urlConnection.getResponseCode();
		        defaURL = ret.redirectUrl;
		    }

	        // Any status other than 200 is an error here, including a 3xx left over after the
	        // redirect limit.
	        if (response != 200) {
	        	Log.e("OffLine", "- "+defaURL.toString() + " HTTP response: "+response);
				throw new LocalizedException(R.color.common_google_signin_btn_text_dark_pressed, defaURL.toString());

	        }


           	// A server sending no Last-Modified yields 0, so the page is always read; otherwise an
           	// equal or older date ends the call with null.
           	long newmod = urlConnection.getLastModified();
           	if (newmod > 0 && newmod<=lastmodi) {
           		return null;
           	}
            input = urlConnection.getInputStream();
            String encoding = urlConnection.getContentEncoding();

            if (encoding!=null && "gzip".equals(encoding)) {
            	input = new GZIPInputStream(input);
            }


            ret.charset = getContentEncoding(urlConnection);
            // An unknown charset name makes InputStreamReader throw an IOException, which the
            // catch below turns into LocalizedException.
            BufferedReader br = new BufferedReader( new InputStreamReader(input, ret.charset), 4096);
            String line = "";
            while ((line=br.readLine())!=null) {
            	html.append(line).append("\n");
            }
            br.close();
	    }
	    catch (IOException e) {
	    	Log.e("OffLine", "- GTWC: "+defaURL.toString() + " : "+ e.toString());

	    	 // Reading the error body to its end and closing it before disconnecting lets the
	    	 // connection be released after a failure.
	    	 if (urlConnection!=null) {
	             try {
					urlConnection.getResponseCode();
	                  InputStream err =         urlConnection.getErrorStream();

	                  if (err != null) {
	                      while (err.skip(500) > 0) {
	                      }
	                      err.close();
	                  }
	                  urlConnection.disconnect();
	              } catch (IOException ex) {
	                  Log.e("OffLine", "Error in error " + e.toString());
	              }
	        }

	    	throw new LocalizedException(R.color.common_google_signin_btn_text_dark_pressed, defaURL.toString());
		}
	    finally {
	        try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ee) {}
	    }


	    return ret;
    }


	/**
	 * Returns the charset parameter of Content-Type, or ISO-8859-1 when there is none. For
	 * "text/html; charset = UTF-8", trimming and removing spaces leaves "charset=UTF-8", giving
	 * "UTF-8". The match ignores case, the value keeps its case, and the last charset entry wins.
	 */
	public static String getContentEncoding(HttpURLConnection urlConnection) {

		String encoding = "ISO-8859-1";

		String contenttype =  urlConnection.getContentType();
		if (contenttype != null) {
			String[] splits = contenttype.split(";");
			for (String split : splits) {
				split = split.trim();
				split = split.replace(" ", "");
				if (split.toLowerCase().startsWith("charset=")) {
					encoding = split.substring("charset=".length());
				}

			}
		}

		return encoding;
	}




	/**
	 * For the one matched host, appends emvAD=600x800 with "&" when a query exists, else with "?";
	 * for example "/a" becomes "/a?emvAD=600x800". Any error is logged and the URL is returned
	 * unchanged.
	 */
	public static URL patchBild(URL url) {

    	try {



			if (url.getHost().contains("wap.bild.de")){

				Log.d("OffLine", "Patch Original: "+url.toString());

				if (url.toString().contains("?")) {
					url = new URL(url.toString() + "&emvAD=600x800");
				}
				else {
					url = new URL(url.toString() + "?emvAD=600x800");
				}

				Log.d("OffLine", "Patch "+url.toString());
			}


		} catch (Exception e) {
			Log.e("OffLine", e.toString());
		}
    	return url;

	}


	// Returns null when the existing local file is kept or the remote one is not newer
	public static HttpURLConnection getConnectionIfModified(URL url, File localfile, boolean itstemp) throws IOException {

    	long lastmodi = 0;
    	// A non-empty file that is not temporary is kept for good; a temporary one supplies its
    	// modification time for the freshness check below. With no local file, lastmodi stays 0,
    	// so any response is downloaded.
    	if (localfile.exists() && localfile.length() > 0) {
    		if (itstemp) {
    			lastmodi = localfile.lastModified();
    		}
    		else {
    			return null;
    		}
    	}

    	if (url.toString().contains("&amp;")) {
    	    String newUrlStr =  url.toString().replace("&amp;", "&");
    	    url = new URL(newUrlStr);
    	}

    	url = patchBild(url);

	    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded;charset=utf-8");

		urlConnection.setConnectTimeout(8000);
		urlConnection.setReadTimeout(25000);
		urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");


	    // Redirects are not followed once the global switch is off, so a 3xx also gives null.
	    int response = urlConnection.getResponseCode();
	    if (response != 200) {
	    	return null;
	    }

       	long newmod = urlConnection.getLastModified();
       	if (newmod > 0 && newmod<=lastmodi) {
       		return null;
       	}


		return urlConnection;

	}



	/**
	 * Writes the response to localfile, gunzipping when the server says gzip; it returns quietly
	 * when no connection is returned.
	 */
	public static void downloadCachedImage(URL url, File localfile, boolean itstemp) {

		FileOutputStream fos = null;
		HttpURLConnection urlConnection = null;
		InputStream input = null;

		try {

			urlConnection = getConnectionIfModified(url, localfile, itstemp);

			if (urlConnection == null) {
				return;
			}

			String encoding = urlConnection.getContentEncoding();

			input = urlConnection.getInputStream();


			if (encoding!=null && "gzip".equals(encoding)) {
				input = new GZIPInputStream(input);
			}

			fos = new FileOutputStream(localfile );

			byte[] buf = new byte[4096];
			int len = 0;
			boolean breado = true;
			// The loop stops on the first read that returns no bytes; with a 4096-byte buffer that
			// happens only at end of stream.
			while( breado ){
				len = input.read( buf, 0, buf.length );

				if( len > 0 )
				 fos.write( buf, 0, len );
				else
					breado = false;
			}
		} catch (Exception e) {
			Log.e("OffLine", "Error downloading " + url + "; " + e.toString());
			// A partly written image would never be fetched again
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
				localfile.delete();
			}

			if (urlConnection != null) {
				try {
					urlConnection.getResponseCode();
					InputStream err =         urlConnection.getErrorStream();

					if (err != null) {
						while (err.skip(500) > 0) {
						}
						err.close();
					}
					urlConnection.disconnect();
				} catch (IOException ex) {
					Log.e("OffLine", "Error in error " + e.toString());
				}
			}
		} finally {
			// Runs after the catch as well; the stream may already be closed there, and any error
			// from flushing or closing again is ignored.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {}

			try {
				if (input!=null )
					input.close();
			} catch (Exception e) {
		}
	}

	}



}
