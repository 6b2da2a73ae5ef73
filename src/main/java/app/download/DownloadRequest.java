/*
 * Bundles what one fetch needs: the URL, the cache file, the job's DownloadSettings2, a row id, a
 * level, cookies, main link, referer and an optional DownloadThread callback. The fields are
 * public or package-visible and are read and written directly, so hasCallback is the only logic.
 */
package app.download;

import it.bridelin.offline.common.DownloadThread;
import java.io.File;
import java.net.URL;
import java.util.Map;

public class DownloadRequest {
	
	/**
	 * userInfo starts as null. method starts as GET and headers as null.
	 */
	public DownloadRequest(URL url, File cacheFile,
			DownloadSettings2 filterSettings, int rowId, DownloadThread callback,
			int level,String cookies,String mainLink,String referer) {
		this.url = url;
		this.cacheFile = cacheFile;
		this.settings = filterSettings;
		this.rowId = rowId;
		this.callback = callback;
		this.level = level;
		this.cookies = cookies;
		this.mainLink = mainLink;
		
		this.userInfo = null;
		this.referer = referer;
		
		method = "GET";
		headers = null;
	}
	
	/**
	 * True only when a non-null callback was passed; null is allowed and simply means nothing is
	 * notified.
	 */
	public boolean hasCallback(){
		return callback != null;
	}
	public URL url;
    public File cacheFile;
    public DownloadSettings2 settings;
    public int rowId;
    public DownloadThread callback;
    public int level;
    public String cookies;
    public String mainLink;
    public String userInfo;
    public String referer;
    public String method;
    Map headers;

}
