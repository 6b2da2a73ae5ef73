/*
 * Downloads one site after another on a single background thread and reports progress to a
 * Handler. For each site, downloadPage fetches the start address (a media file is saved directly),
 * rewrites and stores the page, sends stylesheets and images straight to the shared download
 * manager, and collects deferred links and sub-links in pendingLinks. Those requests are then
 * enqueued level by level up to the depth and asset limits, and after each level
 * waitForLevelDownloads blocks until the manager reports no active download for this link id. run
 * repeats this for each site that pollSite returns. requestStop and requestPause only set flags,
 * which updateProgress turns into an InterruptedException that ends the site and the run loop.
 */
package it.bridelin.offline.common;

import app.download.DownloadRequest;
import app.download.DownloadSettings2;
import app.download.StringIds;

import app.offline.page.PageRewriter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import it.bridelin.offline.common.list.OffLine;

import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Rappresenta il lavoro di download associato a un bookmark. Contiene la lista di file da scaricare.
 */
public class DownloadThread extends Thread {

    private static final String LOG = "OffLine";
    private static final String TAG_FILE_DEFERRED = "deferred.txt";
    /**
     * Last value sent to the handler: 0 to 100 while working, -1 after an error.
     */
    private int progress;

    private SiteItem siteLink;
    private Context context;
    private Handler handler;
    private int linkId;
    private DownloadSettings2 options;
    /**
     * Keys are host plus URL.getFile(), so scheme, port and fragment are ignored: the http and
     * https copies of a page count as one.
     */
    private TreeSet visitedUrls;
    private volatile boolean stopped;
    private volatile boolean paused;
    /**
     * Requests for the next level; downloadPage copies and clears it at the start of each level
     * pass.
     */
    private Vector pendingLinks;
    private int imageCount;
    private String url;
    private int level = 0;
    private String pageTitle;
    /**
     * Set when the deferred file has any line; it forces a depth of at least 1 so those links get
     * a level pass.
     */
    private boolean deferredPending;
    private String redirectedUrl;

    private int downloadCount; // numero di pagine candidate allo scaricamento

    /**
     * Crea un thread. Ad ogni messaggio si aggiorna sul tavolo.
     */
    public DownloadThread(Context context, Handler handler, SiteItem siteLink) {
        super();
        this.siteLink = siteLink;
        this.context = context;
        this.handler = handler;
        resetState();
    }

    /**
     * Called by the constructor and by run before each next site, so no per-site state carries
     * over; level is set to 0 by downloadPage instead.
     */
    private void resetState() {
        this.linkId = (int) siteLink.siteId;
	this.url = siteLink.url;
        this.options = siteLink.settings;
        this.progress = 0;
        this.stopped = false;
        this.paused = false;
        this.visitedUrls = new TreeSet();
        this.pendingLinks = new Vector();
        this.imageCount = 0;
        this.pageTitle = null;
        this.redirectedUrl=null;
        this.deferredPending = false;

        this.downloadCount = 0;
    }

    /**
     * Registers the url as visited if the settings allow it.
     */
    private synchronized boolean enqueueUrl(URL url) {
        if (url == null) return false;
        if (this.stopped == true) return false;

        // Unlike addVisitedUrl, the site filter applies first; true means the URL is allowed and
        // its key was new.
        if (!options.isUrlAllowed(url)) return false;
        return this.visitedUrls.add(url.getHost() + url.getFile());
    }

    /**
     * Records the URL as visited without the settings filter. Both methods lock this object, so
     * check and insert happen as one step.
     */
    private synchronized boolean addVisitedUrl(URL url) {
        if (url == null) return false;
        if (this.stopped == true) return false;
        return this.visitedUrls.add(url.getHost() + url.getFile());
    }

    /**
     * Maps a level onto a progress band and polls every five seconds until no download for this
     * link id is active. With depth 3, level 1 spans 10 to 54, level 2 55 to 77, level 3 78 to 99.
     */
    private void waitForLevelDownloads(int currentLevel, DownloadSettings2 options)
            throws InterruptedException {
        int maxDepth = options.getDepth();
        if (maxDepth <= 1) maxDepth = 1;
        final double prog1 = computeProgress(10, currentLevel - 1, maxDepth);
        double prog2 = computeProgress(10, currentLevel, maxDepth) - 1;
        updateProgress((int) prog1);

        int nActive = OffLine.getDownloadManager().countActive(this.linkId);
        // Never below 1, so the band formula cannot divide by zero.
        int peakActive = Math.max(1,nActive); //min 1

        Log.d(LOG, ">>livello: " + currentLevel +"/"+maxDepth+
                " attivi:" + nActive + ", pageToDownl:" + pendingLinks.size()+", prog="+prog1+", maxProg="+prog2);
        double prog = prog1;
        int interval = 0;

        while (nActive > 0) {

            double band=prog2 - prog1;
            // Linear in finished downloads against the largest active count seen. With
            // peakActive=4, nActive=1 and band 10..54, this gives 10+3*44/4 = 43.
            int maxP = (int) (prog1 + (peakActive - nActive) * band / peakActive);
            updateProgress((int) Math.max(prog,Math.min(prog2, maxP)));

            Thread.sleep(5000);

            // connectivity is checked again every seventh poll
            interval++;
            if (interval > 6) {
                boolean update = this.siteLink.update;
                // Checked only for sites flagged update, then with false as second argument; at
                // five seconds per poll that is about every 35 seconds.
                if (update)
                    NetworkUtil.checkConnectivity(context, !update);

                interval = 0;
            }

            nActive = OffLine.getDownloadManager().countActive(this.linkId);

            // A new peak lets the lower bound creep up 0.25 per poll, but only within the first
            // third of the band: for 10 to 54 it stops past about 24.7.
            if (nActive > peakActive && prog < (prog2 - prog1) / 3 + prog1) prog += 0.25;
            peakActive = Math.max(peakActive, nActive);
        }
    }

    /**
     * Starts at progressPercent and adds half of what remains per level: 10, 55, 77.5 (78), 88.75
     * (89); a level at or past maxDepth gives 100.
     */
    private static int computeProgress(int progressPercent, int level, int maxDepth) {
        float remaining = 100 - progressPercent;
        if (level >= maxDepth) return 100;

        float interval = progressPercent;
        for (int i = 0; i < level; i++) {
            remaining = remaining / 2;
            interval = interval + remaining;
        }
        return Math.round(interval);
    }

    /**
     * Every failure becomes an error message for the handler plus a stop request; the outer catch
     * only logs what escapes that handling.
     */
    private void downloadPage() {
	try {
          String urlWithProtocol = this.url;
          Log.d(LOG, "dwn :" + urlWithProtocol);
	  //fixup: http protocol
          if (!(
                this.url.toLowerCase().startsWith("http") // we also cover https here
                || this.url.toLowerCase().startsWith("file:"))) {
                urlWithProtocol = "http://" + urlWithProtocol;
          }

          String errorMessage = null;
          try {
             NetworkUtil.checkConnectivity(this.context, !this.siteLink.update);

	     String token = null;
             if (!OffLine.isFree) {
                  token = extractUserInfo(urlWithProtocol);
                  if (token != null) {
	                 urlWithProtocol = urlWithProtocol.replace(token + "@", "");
                  }
             }
             Log.d(LOG, ">>>>> main link:" + urlWithProtocol);

	     //clear the cache
             if (options.isCookieBlocking()) FileUtils.clearCache(context, linkId);
             
             this.level = 0;
             updateProgress(5);

	    //start
            enqueueUrl(new URL(urlWithProtocol));
            String cookies;

            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookies = cookieManager.getCookie(this.url);
            } catch (Exception ignore) {
                Log.e(LOG, "error on cookies;" + ignore.toString());
                cookies = null;
            }

            File cacheFile = NetworkUtil.getCacheFile(this.context, this.linkId, urlWithProtocol);

            // A media address is saved straight to its cache file without parsing.
            if (NetworkUtil.isMediaUrl(urlWithProtocol)) {
                DownloadRequest media = new DownloadRequest(new URL(urlWithProtocol), cacheFile, this.options, this.linkId, this, level, cookies, urlWithProtocol, null);
                media.userInfo = token;
                NetworkUtil.downloadToFile(media, context);
                waitForLevelDownloads(level, this.options);
                updateProgress(100);
            } else {
                this.downloadCount++;

                long startTime = System.currentTimeMillis();

                PageRewriter page = new PageRewriter(context, this.options, urlWithProtocol);

                DownloadRequest pageRequest = new DownloadRequest(new URL(urlWithProtocol), null, this.options, this.linkId, this, level, cookies, urlWithProtocol, null);
                // The credentials go in the Authorization slot; the start page has no Referer.
                pageRequest.userInfo = token;
                // A site not yet done is fetched, rewritten and stored; applyEdits gets true only
                // when page limit and depth are both positive. A done site is read back, and its
                // depth is set to 1 in siteLink.settings itself, since options is that object.
                if (!this.siteLink.done) {
                    page.setCookies(pageRequest.cookies);
                    page.saveDocument(pageRequest);
                    startTime = System.currentTimeMillis();
                    page.applyEdits(options.getMaxPages()>0 && options.getDepth()>0);

                    FileUtils.writeContent(cacheFile, page);

                    //from rewriter to offline-> used in updateProgress
                    this.pageTitle = page.getTitle();
                    this.redirectedUrl= page.getLocation();
                } else {
                    page.initFromDownload(pageRequest);
                    options.setDepth(1);
                }

                // Deferred links and sub-links wait in pendingLinks, while stylesheets and images
                // go to the manager now; updateProgress(10) in between may already end the site on
                // a stop.
                queueDeferredLinks(page);
                queueResources(page);
                queueImages(page);
                updateProgress(10);
                if (options.getDepth() > 0) queueSubLinks(page, level);

                if (this.deferredPending && options.getDepth() == 0) options.setDepth(1);

                // count spans all levels and only non-CSS requests: with a limit of 50, the 50th
                // ends the current level, and the top check skips later levels after that level's
                // wait.
                int count = 0;
                for (level = 1; level <= options.getDepth(); level++) {

                    if (count >= options.getMaxAssets()) break;

                    Log.d(LOG, "livello: " + level);
                    // Snapshot then clear, so links added while this level downloads go to the
                    // next pass.
                    Vector links = new Vector(this.pendingLinks);
                    this.pendingLinks.clear();
                    for (Iterator i = links.iterator(); i.hasNext();) {
                        DownloadRequest r = (DownloadRequest) i.next();
                        if (r.url == null) continue;

                        OffLine.getDownloadManager().enqueue(r); /* download */
                        // Any address containing .css anywhere is free of the asset limit.
                        if (r.url.toString().indexOf(".css") < 0) count++;
                        if (count >= options.getMaxAssets()) {
                            Log.d(LOG, "level " + level + ": raggiunto limite sito :" + count);
                            break;
                        }
                    }

                    waitForLevelDownloads(level, this.options);

                    // Deferred requests all went out in the first pass, so their list file is
                    // removed once it has finished.
                    if (level == 1) {
                        File f = new File(NetworkUtil.getItemDir(this.context, this.linkId), TAG_FILE_DEFERRED);
                        if (f.exists()) f.delete();
                    }
                }

                updateProgress(100);
                    Log.d(LOG, "time totale " + this.url + ": " + ((System.currentTimeMillis() - startTime) / 1000));
            }

          } catch (IOException ioe) {
            Log.e(LOG, ioe.toString(), ioe);
            errorMessage = this.context.getString(StringIds.ioError);
            
          } catch (LocalizedException bo) {
            errorMessage = bo.buildMessage(this.context);
            
          } catch (InterruptedException ignore) {
            errorMessage = null;
            requestStop();
          } catch (Throwable t) {
             Log.e(LOG, "DownloadThread: ", t);
             errorMessage = this.context.getString(StringIds.downloadError) +" "+t.getLocalizedMessage();
          }

          if (errorMessage!=null) {
              sendError(errorMessage);
              requestStop();
          }

        } catch(Throwable t) {
            Log.e(LOG, t.toString());
        }
        
    }

    private String extractUserInfo(String link) {
        if (link == null) return null;
        int s = link.lastIndexOf('@');
        int h = link.indexOf("//");
        if (h < 0) h = 0;
        else h += 2;
        // only an '@' in the host part, before any path, query or fragment, ends credentials
        int e = h;
        while (e < link.length() && "/?#".indexOf(link.charAt(e)) < 0) e++;
        s = link.lastIndexOf('@', e - 1);
        if (s <= 0 || s < h) return null;
        return link.substring(h, s);
    }

    /**
     * Each progress report is also the cancellation point: a stop or pause flag throws before
     * anything is sent.
     */
    private void updateProgress(int progr) throws InterruptedException {
        if (this.stopped) throw new InterruptedException();
        if (this.paused) throw new InterruptedException();
        
        this.progress = progr;
        if (this.handler != null) {
            Message msg = new Message();
            msg.arg1 = this.linkId;
            msg.arg2 = this.progress;

            if ((this.pageTitle != null) || (this.redirectedUrl != null)) {
                Bundle bundle = new Bundle();
                if (this.pageTitle != null) bundle.putString("link_title", this.pageTitle);
                if (this.redirectedUrl != null) bundle.putString("link_redirected", this.redirectedUrl);
                msg.setData(bundle);
                this.pageTitle = null;
                this.redirectedUrl = null;
            }
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Sends progress -1 with the text under the key error; run sends a null text as the final
     * message.
     */
    private void sendError(String s) {
        this.progress = -1; // errore
        Message msg = new Message();
        msg.arg1 = this.linkId;
        msg.arg2 = -1; // errore
        Bundle b = new Bundle();
        b.putString("error", s);
        msg.setData(b);
        this.handler.sendMessage(msg);
    }

    /**
     * Each line that parses as a new URL with a local file becomes a level-0 request in
     * pendingLinks, without the settings filter; a bad line is logged and skipped.
     */
    public void queueDeferredLinks(PageRewriter page) {
        if (page == null) return;
        if (this.stopped == true) return;

        File f = new File(NetworkUtil.getItemDir(this.context, this.linkId), TAG_FILE_DEFERRED);
        if (!f.exists()) return;

        ArrayList lines = FileUtils.readLines(f); 
        Log.d(LOG, "Deferred, size: "+lines.size());

        for (Iterator iter = lines.iterator(); iter.hasNext(); ) { 
	    String url2 = (String) iter.next();
	    this.deferredPending = true; //flag
            try {
                URL url = new URL(url2);
                if (addVisitedUrl(url)) {
                    File dest = page.fileForUrl(url);
                    if (dest == null) continue;

                    this.pendingLinks.add(new DownloadRequest(url, dest,
                            this.options, this.linkId, this, 0, page.getCookies(), page.pageUrl, page.getPageUrl()));
                }
            } catch (Throwable e) {
                Log.e(LOG, e.toString()); 
            }
        }
    }

    /**
     * Sub-links pass the settings filter and are queued one level deeper; a page whose
     * getDownloadTime() differs from this link id is skipped.
     */
    public void queueSubLinks(PageRewriter page, int level) {
        if (page == null) return;
        if (page.isDone()) return;
        if (this.stopped == true) return;
        
        if (page.getDownloadTime() != this.linkId) {
            Log.d(LOG, "Scarto download thread stoppato: " + page.getDownloadTime());
            return;
        }

        for (Iterator it = page.getPages().keySet().iterator(); it.hasNext();) {
            String url2 = (String) it.next();
            URL url = (URL) page.getPages().get(url2);
            if (enqueueUrl(url)) {
                File path = page.fileForUrl(url);
                if (path != null)
                    this.pendingLinks.add(new DownloadRequest(url, path,
                            this.options, this.linkId, this, level + 1, page.getCookies(), page.pageUrl, page.getPageUrl()));
            }
        }
    }

    /**
     * Stylesheets skip the settings filter and the asset count and go to the manager at once.
     */
    public void queueResources(PageRewriter page) {
        if (page == null) return;
        if (page.isDone()) return;
        if (this.stopped == true) return;

        if (page.getDownloadTime() != this.linkId) {
            return;
        }
        
        for (Iterator it = page.getStyles().keySet().iterator(); it.hasNext();) { 
            String starget = (String) it.next();
            URL url = (URL) page.getStyles().get(starget);
            if (!addVisitedUrl(url)) continue;
            File dest = page.fileForUrl(url);

            DownloadRequest r = new DownloadRequest(url, dest,
                    this.options, this.linkId, this, level, page.getCookies(), page.pageUrl, page.getPageUrl());

            OffLine.getDownloadManager().enqueue(r);
        }
    }

    /**
     * The cap applies only above level 0: with maxImages 100, imageCount is compared before its
     * increment, so the 402nd new image there ends the method.
     */
    public void queueImages(PageRewriter page) {
        if (page == null) return;
        if (page.isDone()) return;
        if (this.stopped == true) return;

        if (page.getDownloadTime() != this.linkId) return;
        if (!this.options.isImages()) return;

        final Set mediaEntries = page.getMedia().keySet();
        final int maxImages = options.getMaxImages();
        for (Iterator it = mediaEntries.iterator(); it.hasNext(); ) {
            String starget = (String) it.next();

            URL murl = (URL) page.getMedia().get(starget);
            if (!addVisitedUrl(murl)) continue;

            if ((level > 0) && ((imageCount++) > (maxImages + 300))) {
                Log.d(LOG, "REACHED THE MAX NUMBER of IMAGES: " + imageCount + " - max: " + maxImages);
                return;
            }

            page.enqueueDownload(starget, murl, this.options, this.linkId);
        }
    }

    public Context getContext() {
        return context;
    }

    public int getProgress() {
        return this.progress;
    }

    public SiteItem getSiteLink() {
        return this.siteLink;
    }

    /**
     * Numero di pagine stimato.
     */
    public int getDownloadCount() {
        return this.downloadCount;
    }

    public void incrementDownloadCount() {
        this.downloadCount++;
    }

    
    /**
     * Sends a resource string as an error; unlike failures in downloadPage, this does not stop the
     * thread.
     */
    public void reportErrorResource(int resourceId) {
        sendError(context.getString(resourceId));
    }

    /**
     * Loops until pollSite returns no site or a stop is set; any throwable ends it. The thread
     * then leaves the manager and sends the null error message.
     */
    @Override
    public void run() {
        while ((this.siteLink != null) && (this.stopped == false)) {
            try {
                downloadPage();
                paused = false;
                siteLink = OffLine.getDownloadManager().pollSite();
		Log.d(LOG, "StopProc: "+this.stopped+ " - next sitelink: "+ this.siteLink);

            } catch(Throwable t) { Log.e(LOG, t.toString());
                requestStop();
                this.siteLink = null;
            }
            if (this.siteLink != null) resetState();
	
        }
        OffLine.getDownloadManager().removeSiteThread(this);
        sendError(null);
    }

    public void requestStop() {
        this.stopped = true;
    }

    public void requestPause() {
        this.paused = true;
    }

}
