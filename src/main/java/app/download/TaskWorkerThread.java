/*
 * Worker thread that runs one DownloadRequest and then keeps taking requests from the manager with
 * pollTask until none is left, it is cancelled, or a fatal error occurs. A request with a callback
 * is fetched and rewritten by PageRewriter, written to its cache file, and its resources,
 * sub-links and images are handed back to the callback. A request without a callback is downloaded
 * straight to a file and reported through the manager's stopSiteThread. The volatile stopped flag
 * is set by cancel from the manager's thread.
 */
package app.download;

import android.util.Log;

import app.offline.page.PageRewriter;
import it.bridelin.offline.common.DownloadThread;
import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.NetworkUtil;

public class TaskWorkerThread extends Thread {
    /**
     * Replaced after every task by pollTask; null ends the run loop.
     */
    private DownloadRequest currentTask;
    private LinkDownloadManager manager;
    public volatile boolean stopped;

    public TaskWorkerThread(DownloadRequest currentTask, LinkDownloadManager manager) {
        this.manager = manager;
        stopped = false;
        this.currentTask = currentTask;
    }

    /**
     * The cache file is written only when the rewriter is neither done nor empty. The method stops
     * before queuing follow-up work when the page is empty or the worker was cancelled meanwhile.
     */
    private void processTask(DownloadRequest request) {
        PageRewriter rewriter = new PageRewriter(request.callback.getContext(), request.settings, request.mainLink);
        rewriter.setCookies(request.cookies);
        rewriter.saveDocument(request);
        if (!rewriter.isDone() && !rewriter.isEmpty()) {
            rewriter.applyEdits(true);
            FileUtils.writeContent(request.cacheFile, rewriter);
        }
        if (rewriter.isEmpty() || stopped) {
            return;
        }
        request.callback.queueResources(rewriter);
        // Sub-links are queued only while the request's level stays below the configured depth.
        if (request.settings.getDepth() > request.level) {
            request.callback.queueSubLinks(rewriter, request.level);
        }
        // Images are queued only when the settings allow more than zero.
        if (request.settings.getMaxImages() > 0) {
            request.callback.queueImages(rewriter);
        }
    }

    private void sleepQuietly(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Throwable ignored) {
        }
    }

    public int getTaskId() {
        DownloadRequest request = currentTask;
        // Returns -1 when there is no task; the manager compares this value with site ids.
        return request == null ? -1 : request.rowId;
    }

    public void cancel() {
        stopped = true;
    }

    @Override // java.lang.Thread
    public void run() {
        while (true) {
            try {
                // Cancellation is seen here between tasks, so a task already running finishes
                // first (processTask also checks after saving).
                if (currentTask == null || stopped) {
                    return;
                }
                try {
                    if (currentTask.hasCallback()) {
                        processTask(currentTask);
                        currentTask.callback.incrementDownloadCount();
                    } else {
                        NetworkUtil.downloadToFile(currentTask, manager.getContext());
                        manager.stopSiteThread(currentTask.rowId);
                    }
                } catch (LocalizedException exception) {
                    DownloadThread callback = currentTask.callback;
                    if (callback != null) {
                        Log.e("OffLine", exception.buildMessage(callback.getContext()));
                    } else {
                        Log.e("OffLine", exception.getMessage());
                    }
                } catch (Throwable exception) {
                    Log.e("OffLine", exception.toString(), exception);
                }
                sleepQuietly(50);
                currentTask = manager.pollTask();
            } catch (OutOfMemoryError exception) {
                System.gc();
                stopped = true;
                DownloadRequest request = currentTask;
                if (request != null && request.callback != null) {
                    currentTask.callback.reportErrorResource(StringIds.errorOutOfMemory);
                }
                Log.e("OffLine", "Error in run ", exception);
                return;
            } catch (Throwable exception) {
                Log.e("OffLine", "Error in run ", exception);
                return;
            }
        }
    }
}
