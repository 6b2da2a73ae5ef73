/*
 * Holds one URL queued for download: the file to save it to, its options, its owning row id, its
 * level and request context such as cookies, referer and optional user info. Both constructors
 * copy their arguments and reset httpMethod to GET and httpHeaders to null; they differ only in
 * whether userInfo is set.
 */
package it.bridelin.offline.common;

import java.io.File;
import java.net.URL;
import java.util.Map;

public class PoolLink {
	public URL url = null;
	public File f = null;
	public it.bridelin.offline.common.LinkOptions lo = null;
	public int rowId;
	public DownloadThread callBack = null;
	public int level = 0;
	public String cookies = null;
	public String mainLink = null;
	public String userInfo = null;
	public String referer = null;
	public String httpMethod = "GET";
	/**
	 * Package-private and left null by both constructors, so only code in this package can fill
	 * it.
	 */
	Map<String, String> httpHeaders = null;

	public PoolLink(	final URL url,
								final File file,
								it.bridelin.offline.common.LinkOptions lo,
								final int rowId,
								final DownloadThread cb,
								final int level,
								final String cookies,
								final String mainLink,
								final String referer ) {
		this.url = url;
		this.f = file;
		this.lo = lo;
		this.rowId = rowId;
		this.callBack = cb;
		this.level = level;
		this.cookies = cookies;
		this.mainLink = mainLink;
		// This shorter constructor always leaves userInfo null; the one below is needed to set it.
		this.userInfo = null;
		this.referer = referer;
		this.httpMethod = "GET";
		this.httpHeaders = null;
	}
	
	/**
	 * A link counts as a page only when a callback was supplied, so one built with a null cb
	 * reports false.
	 */
	public boolean isPage(){
		return (callBack != null);
	}
	
	public PoolLink(	final URL url,
								final File file,
								LinkOptions lo,
								final int rowId,
								final DownloadThread cb,
								final int level,
								final String cookies,
								final String mainLink,
								final String userInfo,
								final String referer ) {
		this.url = url;
		this.f = file;
		this.lo = lo;
		this.rowId = rowId;
		this.callBack = cb;
		this.level = level;
		this.cookies = cookies;
		this.mainLink = mainLink;
		this.userInfo = userInfo;
		this.referer = referer;
		this.httpMethod = "GET";
		this.httpHeaders = null;
	}
}
