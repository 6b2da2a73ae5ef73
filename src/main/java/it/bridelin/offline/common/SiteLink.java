/*
 * Pairs a saved row id and URL text with its LinkOptions; the constructor always starts both flags
 * false.
 */
package it.bridelin.offline.common;

public class SiteLink{
	public long rowId;
	public String strUrl;
	it.bridelin.offline.common.LinkOptions options;
	
	public boolean onlyDeferred;
	public boolean onlyWiFi;

	public SiteLink(long rowId, String strUrl, it.bridelin.offline.common.LinkOptions options){
		this.rowId = rowId;
		this.strUrl = strUrl;
		this.options = options;
		this.onlyDeferred = false;
		this.onlyWiFi = false;
	}
}
