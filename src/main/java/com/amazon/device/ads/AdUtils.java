/*
 * Static helpers for the ad code: converting time units, mapping display rotation to an
 * orientation code, reading streams, encoding URLs, probing the WebView cache database, parsing
 * integers with a fallback, and hashing strings to hex. The only shared state is the fixed
 * orientation table, and no method needs another to be called first.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteClosable;
import android.database.sqlite.SQLiteException;
import android.view.Display;
import android.view.Surface;
import android.webkit.WebViewDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class AdUtils {

    /**
     * Integer division truncates, so 1,999,999 ns gives 1 ms.
     */
    static public final long nanosToMillis(long nanos) {
        return nanos / 1000000;
    }

    private static int[][] orientationMap = new int[][] {
        // Maps the raw display rotation to an orientation value; the row is chosen
        // from how the rotation relates to the configured orientation.
        { 1, 0, 9, 8 }, { 0, 9, 8, 1 }
    };

	public static int getDisplayOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int raw_orientation = display.getOrientation();
        Configuration systemConfig = activity.getResources().getConfiguration();
        int actual_orientation;

        // Invert the phone/tablet mapping
        int device = 0;
        if ((systemConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
             (raw_orientation == Surface.ROTATION_0 ||
              raw_orientation == Surface.ROTATION_180)) ||
            (systemConfig.orientation != Configuration.ORIENTATION_PORTRAIT &&
             (systemConfig.orientation != Configuration.ORIENTATION_LANDSCAPE ||
              raw_orientation == Surface.ROTATION_90 ||
              raw_orientation == Surface.ROTATION_270))) {
            device = 1;
        }
        // The XOR flips the flag, so a portrait configuration at ROTATION_0 selects row 0 and
        // returns orientationMap[0][0] = 1; the raw rotation must be 0 to 3 to index a column.
        device = device ^ 1;
        actual_orientation = orientationMap[device][raw_orientation];

        return actual_orientation;
	}

	public static StringBuffer readStream(InputStream is) throws IOException {
		final int BUFFER_SIZE = 4096;
		StringBuffer sb;

		sb = new StringBuffer();
		byte[] b = new byte[BUFFER_SIZE];
		for (;;) {
			// Chunks of up to 4096 bytes are each decoded with the platform default charset before
			// being appended, and the loop ends only when read returns -1.
			int br = is.read(b);
			if (br == -1)
				break;
			sb.append(new String(b, 0, br));
		}

		return sb;
	}

	public static final String urlEncode(String s) {

		if (s == null)
			return null;

		try {
			// Turns form encoding into percent encoding: URLEncoder gives "a+b*%7E" for "a b*~",
			// and the replacements make it "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			t_2.c("Utils", "getURLEncodedString threw: %s", e);
			return s;
		}
	}

	public static boolean canUseWebViewCache(Context context) {

		if (WebViewDatabase.getInstance(context) == null)
			return false;
		SQLiteClosable db = null;
		try {
			db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) {
			// A lock error still counts as a usable cache, and any other SQLite failure means the
			// cache cannot be used.
			if ("database is locked".equals(e.getMessage()))
				return true;
			return false;
		} finally {
			if (db != null)
				db.close();
		}
		return true;
	}

    public static int parseIntOrDefault(String number, int defaultValue) {
        int value = defaultValue;
        try {
            // A null or malformed string such as "x" falls back to defaultValue, while "12"
            // returns 12.
            value = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            value = defaultValue;
        }

        return value;
    }

    public static String sha1Hex(String data) {
        String sha1 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // data must not be null, and its bytes use the platform default charset.
            md.update(data.getBytes());

            byte[] sum = md.digest();
            StringBuffer hexstr = new StringBuffer();
            for (int i = 0; i < sum.length; ++i) {
                 // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                 // byte 0x0A gives "10a", then "0a".
                 hexstr.append(Integer.toHexString(0x0100 + (sum[i] & 0x00FF)).substring(1));
            }
            sha1 = hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
        }

        return sha1;
    }
}
