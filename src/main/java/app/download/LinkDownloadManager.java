/*
 * Coordinates two thread pools for offline downloads: site threads (DownloadThread, capped at
 * MAX_SITE_THREADS) and per-link workers (TaskWorkerThread, capped by a preference). When a pool
 * is full, the site or request waits in a pending list. A worker takes the next request from that
 * list through pollTask after finishing its current one, so running workers drain the task queue.
 * The volatile stopped flag is set by stopAll and cleared by resume, and while it is set every
 * start, enqueue, queue and poll call does nothing. enqueue reads its limit through the context
 * stored by start, so start must run first.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

import it.bridelin.offline.common.DownloadThread;
import it.bridelin.offline.common.SiteItem;
import offline.net.FileUtils;

public class LinkDownloadManager {
    private Context context = null;
    /**
     * Holds DownloadThread instances in start order; finished threads stay here until
     * pruneSiteThreads, removeSiteThread or stopAll drops them.
     */
    private Vector linkThreads = new Vector();
    /**
     * FIFO of sites waiting for a free site thread: queueSite appends and pollSite removes index
     * 0.
     */
    private ArrayList pendingSites;
    /**
     * FIFO of DownloadRequest objects waiting for a free worker; pollTask hands out the head.
     */
    private Vector pendingTasks;
    private Handler handler = null;
    private static int MAX_SITE_THREADS = 3;
    /**
     * Volatile so that methods reading it without the lock, such as hasSiteThreads and
     * getQueueSize, see a stopAll made on another thread.
     */
    private volatile boolean stopped = false;

    private Vector taskWorkers = new Vector();

    public LinkDownloadManager() {
        pendingTasks = new Vector();
        pendingSites = new ArrayList();
    }

    /**
     * Linear scan that returns the first pending site with the given id; an empty list or no match
     * gives null.
     */
    private SiteItem findPendingSite(long siteId) {
        SiteItem siteItem;
        Iterator it = this.pendingSites.iterator();
        do {
            siteItem = null;
            if (it.hasNext()) {
                siteItem = (SiteItem) it.next();
            } else {
                return null;
            }
        } while (siteItem.siteId != siteId);
        return siteItem;
    }

    private void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * The thread is added to linkThreads before it starts, so size checks count it at once.
     */
    private void startSiteThread(SiteItem site) {
        if (!stopped) {
            DownloadThread thread = new DownloadThread(this.context, this.handler, site);
            this.linkThreads.add(thread);
            thread.start();
        }
    }

    private void startTaskWorker(DownloadRequest request) {
        if (!stopped) {
            TaskWorkerThread worker = new TaskWorkerThread(request, this);
            this.taskWorkers.add(worker);
            worker.start();
        }
    }

    /**
     * A request is dropped when it has no cacheFile. It is also dropped when it has no callback,
     * checking is off and the cache file already exists with data. Example: callback null, check
     * off, file of 2048 bytes makes every condition false, so nothing is fetched again.
     */
    public synchronized void enqueue(DownloadRequest request) {
        if (!stopped) {
            if (request.cacheFile != null) {
                if (request.callback != null || request.settings.isCheckEnabled() || !request.cacheFile.exists() || request.cacheFile.length() <= 0) {
                    // Dead workers are removed first so the size compared below counts only live
                    // threads.
                    pruneWorkers();
                    sleepQuietly(15);
                    // The limit is read from preferences on each call, with 6 as the default.
                    // Example: with 6 live workers the request goes to pendingTasks and the next
                    // worker to finish takes it.
                    int maxWorkers = FileUtils.getPrefInt(this.context, this.context.getString(StringIds.maxThreadsPrefKey), 6);
                    if (this.taskWorkers.size() < maxWorkers) {
                        startTaskWorker(request);
                    } else {
                        try {
                            queueTask(request);
                        } catch (Exception exception) {
                            Log.e("OffLine", "Errore aggiungendo link " + exception.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Context and handler are stored even while stopped, so later enqueue calls have a context to
     * read preferences from.
     */
    public synchronized void start(Context context, Handler handler, SiteItem site) {
        this.context = context;
        this.handler = handler;
        if (stopped) {
            return;
        }
        pruneSiteThreads();
        // A site that is already running or pending is ignored, so one site never gets two
        // entries.
        if (isSiteQueued(site.siteId)) {
            return;
        }
        // Example: with 3 live site threads a fourth site is queued instead of started.
        if (this.linkThreads.size() < MAX_SITE_THREADS) {
            startSiteThread(site);
        } else {
            try {
                queueSite(site);
            } catch (Exception exception) {
                Log.e("OffLine", "Errore aggiungendo site link " + exception.toString());
            }
        }
    }

    /**
     * Vector.add is synchronized, so this can be called without the manager lock.
     */
    public void queueTask(DownloadRequest request) {
        if (!stopped) {
            this.pendingTasks.add(request);
        }
    }

    public void queueSite(SiteItem site) {
        if (!stopped) {
            this.pendingSites.add(site);
        }
    }

    /**
     * Counts live workers whose getTaskId equals rowId, plus queued requests with that rowId.
     * Throws InterruptedException once stopped.
     */
    public synchronized int countActive(int rowId) throws InterruptedException {
        if (stopped) {
            throw new InterruptedException();
        }
        int active = 0;
        try {
            Iterator it = this.taskWorkers.iterator();
            while (it.hasNext()) {
                TaskWorkerThread worker = (TaskWorkerThread) it.next();
                if (worker.isAlive() && worker.getTaskId() == rowId) {
                    active++;
                }
            }
        } catch (Exception exception) {
            Log.e("OffLine", "ContaAttivi:", exception);
        }
        try {
            // Vector methods lock on the Vector itself, so holding its monitor keeps other threads
            // from adding or removing during this iteration.
            synchronized (this.pendingTasks) {
                Iterator it2 = this.pendingTasks.iterator();
                while (it2.hasNext()) {
                    if (((DownloadRequest) it2.next()).rowId == rowId) {
                        active++;
                    }
                }
            }
        } catch (ConcurrentModificationException exception2) {
            Log.e("OffLine", "Concurrent in contaAttivi", exception2);
        }
        return active;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Removes and returns the oldest queued request. It returns null when stopped or empty, and a
     * worker's loop ends when it gets null.
     */
    public synchronized DownloadRequest pollTask() {
        if (!this.stopped) {
            Iterator it = this.pendingTasks.iterator();
            if (it.hasNext()) {
                DownloadRequest request = (DownloadRequest) it.next();
                it.remove();
                return request;
            }
        }
        return null;
    }

    public synchronized SiteItem pollSite() {
        SiteItem siteItem;
        if (!this.stopped && !this.pendingSites.isEmpty()) {
            siteItem = (SiteItem) this.pendingSites.get(0);
            this.pendingSites.remove(0);
        } else {
            siteItem = null;
        }
        return siteItem;
    }

    /**
     * Gives the progress of the live thread for the site, 0 if the site is only pending, and -1 if
     * it is unknown or any error occurs.
     */
    public synchronized int getDownloadProgress(long siteId) {
        try {
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive() && thread.getSiteLink() != null && thread.getSiteLink().siteId == siteId) {
                    return thread.getProgress();
                }
            }
            if (findPendingSite(siteId) != null) {
                return 0;
            }
            return -1;
        } catch (Throwable exception) {
            Log.e("OffLine", exception.toString());
            return -1;
        }
    }

    /**
     * Counts running plus pending sites after pruning dead threads; returns 0 once stopped.
     */
    public int getQueueSize() {
        if (!this.stopped) {
            pruneSiteThreads();
            return this.linkThreads.size() + this.pendingSites.size();
        }
        return 0;
    }

    /**
     * Gives the download count of the live thread for the site, or 0 when there is none or an
     * error occurs.
     */
    public synchronized int getSiteStatus(Long siteId) {
        try {
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive() && thread.getSiteLink() != null && thread.getSiteLink().siteId == siteId.longValue()) {
                    return thread.getDownloadCount();
                }
            }
            return 0;
        } catch (Throwable exception) {
            Log.e("OffLine", exception.toString());
            return 0;
        }
    }

    /**
     * Despite the name, this only increments the download count of the live thread for the site.
     * TaskWorkerThread calls it after a callback-less request finishes, passing the request's
     * rowId.
     */
    public void stopSiteThread(long siteId) {
        try {
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive() && thread.getSiteLink() != null && thread.getSiteLink().siteId == siteId) {
                    thread.incrementDownloadCount();
                    return;
                }
            }
        } catch (Throwable exception) {
            Log.e("OffLine", exception.toString());
        }
    }

    /**
     * Drops finished workers and returns true when none remain.
     */
    public synchronized boolean pruneWorkers() {
        Iterator it = this.taskWorkers.iterator();
        while (it.hasNext()) {
            if (!((Thread) it.next()).isAlive()) {
                it.remove();
            }
        }
        return this.taskWorkers.size() == 0;
    }

    public synchronized boolean pruneSiteThreads() {
        Iterator it = this.linkThreads.iterator();
        while (it.hasNext()) {
            if (!((Thread) it.next()).isAlive()) {
                it.remove();
            }
        }
        return this.taskWorkers.size() == 0;
    }

    public boolean hasSiteThreads() {
        if (this.stopped) {
            return false;
        }
        return !this.linkThreads.isEmpty();
    }

    /**
     * True if a live thread or a pending entry has this site id; any Throwable during the scan
     * yields false.
     */
    public boolean isSiteQueued(long siteId) {
        try {
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive() && thread.getSiteLink().siteId == siteId) {
                    return true;
                }
            }
            return findPendingSite(siteId) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public synchronized void removeSiteThread(DownloadThread thread) {
        this.linkThreads.remove(thread);
    }

    /**
     * Only clears the flag; the lists emptied by stopAll stay empty, so work has to be submitted
     * again.
     */
    public void resume() {
        this.stopped = false;
    }

    /**
     * The flag is set first so no new thread or queue entry is accepted while shutting down. Live
     * site threads get requestStop, and notifyAll wakes anything waiting on each list's monitor.
     * Workers get cancel, which makes them leave their loop before taking another task, and all
     * lists are then cleared.
     */
    public synchronized void stopAll() {
        this.stopped = true;
        try {
            this.pendingSites.clear();
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive()) {
                    thread.requestStop();
                }
            }
            synchronized (this.linkThreads) {
                this.linkThreads.notifyAll();
            }
        } catch (Exception exception) {
            Log.e("OffLine", "errore: " + exception.toString());
        }
        try {
            this.linkThreads.clear();
            this.pendingTasks.clear();
            Iterator it2 = this.taskWorkers.iterator();
            while (it2.hasNext()) {
                TaskWorkerThread worker = (TaskWorkerThread) it2.next();
                if (worker.isAlive()) {
                    worker.cancel();
                }
            }
            synchronized (this.taskWorkers) {
                this.taskWorkers.notifyAll();
            }
        } catch (Exception exception2) {
            Log.e("OffLine", "errore: " + exception2.toString());
        }
        this.taskWorkers.clear();
    }

    /**
     * Pauses only the first live thread for the site, drops its pending entry, and cancels and
     * removes workers whose task id equals siteId. Matching requests already in pendingTasks are
     * left queued.
     */
    public synchronized void cancelSite(int siteId) {
        try {
            Iterator it = this.linkThreads.iterator();
            while (it.hasNext()) {
                DownloadThread thread = (DownloadThread) it.next();
                if (thread.isAlive() && thread.getSiteLink().siteId == siteId) {
                    thread.requestPause();
                    break;
                }
            }
            SiteItem pendingSite = findPendingSite(siteId);
            if (pendingSite != null) {
                this.pendingSites.remove(pendingSite);
            }
            Iterator it2 = this.taskWorkers.iterator();
            while (it2.hasNext()) {
                TaskWorkerThread worker = (TaskWorkerThread) it2.next();
                if (worker.isAlive() && worker.getTaskId() == siteId) {
                    worker.cancel();
                    it2.remove();
                }
            }
        } catch (Throwable exception) {
            Log.e("OffLine", "errore: " + exception.toString());
        }
    }
}
