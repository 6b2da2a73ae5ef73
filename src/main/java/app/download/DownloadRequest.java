package app.download;

import it.bridelin.offline.common.DownloadThread;
import java.io.File;
import java.net.URL;
import java.util.Map;

public class DownloadRequest {
	
	/**
	 * i is the timeout. The last argument is stored in body, and etag starts as null. method
	 * starts as GET and headers as null.
	 */
	public DownloadRequest(URL url, File cacheFile,
			DownloadSettings2 filterSettings, int i, DownloadThread dial,
			int priority,String requestTag,String referer,String etag) {
		this.url = url;
		this.cacheFile = cacheFile;
		this.settings = filterSettings;
		this.timeout = i;
		this.callback = dial;
		this.priority = priority;
		this.requestTag = requestTag;
		this.referer = referer;
		
		this.etag = null;
		this.body = etag;
		
		method = "GET";
		headers = null;
	}
	
	/**
	 * False when null was passed for the DownloadThread.
	 */
	public boolean hasCallback(){
		return callback != null;
	}
	public URL url;
    public File cacheFile;
    public DownloadSettings2 settings;
    public int timeout;
    public DownloadThread callback;
    public int priority;
    public String requestTag;
    public String referer;
    public String etag;
    public String body;
    public String method;
    Map headers;

}
