/*
 * Holds one stored link's id, URL and download settings, plus done and update flags; DownloadTask
 * sets update from its schedule flag before queuing.
 */
package it.bridelin.offline.common;

import app.download.DownloadSettings2;

public class SiteItem {
    DownloadSettings2 settings;
    public long siteId;
    public String url;
    public boolean done;
    public boolean update;

    public SiteItem(long siteId, String url, DownloadSettings2 settings) {
        this.siteId = siteId;
        this.url = url;
        this.settings = settings;
        this.done = false;
        this.update = false;
    }
}
