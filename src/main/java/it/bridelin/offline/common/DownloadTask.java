/*
 * Runs offline site downloads on a background thread and keeps one status notification current.
 * runDownloads queues either one site by id or every eligible stored link, handing each to the
 * shared download manager together with this task's handler. The handler forwards progress to the
 * open UI, or logs errors and stamps last-update times. The first run resets the shared
 * NotificationService counters, polls the queue every thirty seconds to redraw progress, then
 * posts a completion notice; a run started while another is busy only queues work.
 */
package it.bridelin.offline.common;

import app.download.DrawableIds;
import app.download.OfflineClasses;
import app.download.StringIds;

import offline.cache.LinkDatabase;

import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.NetworkUtil;
import offline.net.StringUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import it.bridelin.offline.common.list.OffLine;

import androidx.core.app.NotificationCompat;

/**
 * Takes one Long argument, which is a site id or a negative value for all sites; the result is
 * always 0 and is used only to trigger finishService.
 */
class DownloadTask extends AsyncTask<Long, Integer, Integer> {
    /**
     * Progress icon frames; updateProgress advances one frame per call and wraps back to index 0.
     */
    public static final int[] iconFrames = new int[]{
            DrawableIds.progressFrame1,
            DrawableIds.progressFrame2,
            DrawableIds.progressFrame3,
            DrawableIds.progressFrame4,
            DrawableIds.progressFrame5};

    private final Context context;
    /**
     * Incremented before use, so the first update shows the second frame.
     */
    private int iconIndex = 0;
    private LinkDatabase database = null;
    /**
     * Last progress notification posted, kept so updateProgress can change its icon.
     */
    private Notification progressNotification = null;

    /**
     * Receives download manager messages with the site id in arg1 and its progress in arg2; -1
     * marks an error, described by an "error" string in the data bundle.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
            Integer id = msg.arg1;
            Integer progress = msg.arg2;
            // While the list screen is active, the fields are copied into a new Message because
            // the incoming one is still being dispatched; in that case nothing is logged or
            // stamped here.
            if (OffLine.isActive && OffLine.activeUiHandler != null) {
                Message m = new Message();
                m.arg1 = msg.arg1;
                m.arg2 = msg.arg2;
                if (msg.getData() != null) {
                    m.setData(msg.getData());
                }
                OffLine.activeUiHandler.sendMessage(m);
            } else {
                // scrivo log se in errore
                if (progress == -1) {
                    // Error texts collect in logBuffer, which updateProgress shows instead of the
                    // site count in the completion notice.
                    if (msg.getData() != null && msg.getData().getString("error") != null) {
                        String errorText = msg.getData().getString("error");
                        NotificationService.logBuffer.append('\n').append(errorText);
                    }
                }
                // Stamps a site only when its progress reaches 100 or more and its id is 0 or
                // above; a -1 error never passes the arg2 test.
                if ((progress == -1 || progress >= 100) && msg.arg2 >= 100 && id >= 0) {
                    LinkDatabase db = database;
                    if (db.isOpen()) {
                        db.touchLastUpdate(id);
                    } else {
                        // A run that joined an earlier one has closed its database by now
                        db = new LinkDatabase(context).open();
                        db.touchLastUpdate(id);
                        db.close();
                    }
                }
            }
            } catch (Throwable t)
            {

            }
        }
    };

    DownloadTask(Context ctx) {
        super();
        context = ctx;
    }

    /**
     * Notification on channel "com.bridelin.Location.Channel". Tapping it opens the class
     * returned by OfflineClasses.getOfflineClass().
     */
    public static Notification buildNotification(Context context, String title, String content) {
        Log.d("OffLine", "use NotificationCompat");
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.bridelin.Location.Channel");
        b.setSmallIcon(DrawableIds.progressFrame1).setContentTitle(title);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, OfflineClasses.getOfflineClass()), NotificationService.getPendingIntentFlags());
        b.setContentIntent(pendingIntent);
        b.setAutoCancel(true);
        style.bigText(content);
        b.setStyle(style);
        return b.build();
    }

    /**
     * Queues the one site stored under linkId after the connectivity wait; if the query returns
     * null, nothing is queued.
     */
    private void downloadSingle(Context ctx, long linkId, boolean schedule) {
        Log.d("OffLine", "downloadSingle");
        NetworkUtil.waitForConnectivityNotification(ctx, schedule);
        Cursor c = null;
        try {
            c = database.queryLinkById(linkId);
            if (c != null) {
                SiteItem site = LinkDatabase.readLink(c);
                download(ctx, site, schedule);
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Uses notification id 555, the id shared by the progress, completion and error notices, so
     * each one replaces the one before.
     */
    private void showInitialNotification(Context context) {
        Log.d("OffLine", "- inviaNotificaIniziale");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        Notification n = NotificationService.buildNotification(
                context,
                context.getString(StringIds.progressTitle),
                "Download progress: starting",
                when);
        nm.notify(555, n);
        progressNotification = n;
    }

    /**
     * Queues every link whose settings allow updates or whose lastUpdate StringUtils treats as
     * zero. A missing storage permission throws a LocalizedException, which runDownloads turns
     * into an error notification.
     */
    private void loopSites(Context ctx, boolean schedule) {
        Log.d("OffLine", "- LoopSites");
        if (!FileUtils.hasStoragePermission(ctx)) {
            throw new LocalizedException(StringIds.storageError);
        }

        Cursor c = null;
        try {
            NetworkUtil.waitForConnectivityNotification(ctx, schedule);

            c = database.queryLinks(null, null);

            boolean cont = c.moveToFirst();
            while (cont) {
                SiteItem site = LinkDatabase.readLink(c);
                Long lastUpdate = c.getLong(c.getColumnIndexOrThrow("lastUpdate"));
                if (site.settings.isUpdateEnabled() || StringUtils.isZero(lastUpdate)) {
                    download(ctx, site, schedule);
                }

                cont = c.moveToNext();
            }
        } finally {
            if (null != c && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Skips sites without a URL. Every queued site raises activeCount, the total that progress is
     * measured against.
     */
    private void download(Context ctx, SiteItem site, boolean schedule) {
        if (site.url != null) {
            NotificationService.running = true;
            NotificationService.activeCount++;
            site.update = schedule;
            OffLine.getDownloadManager().start(ctx, handler, site);
        }
    }

    /**
     * Any exception from queuing or waiting becomes an error notification, and the database is
     * closed in every case.
     */
    protected Integer runDownloads(Long[] args) {
        Long siteid = args[0];

        Context ctx = context.getApplicationContext();
        Log.d("OffLine", "doInBackground - Active Offline: " + OffLine.isActive);
        // An earlier run counts as busy only if the service is flagged running, the queue is
        // non-empty and a log buffer exists; otherwise the counters and log are reset.
        boolean wasRunning = NotificationService.running && OffLine.getDownloadManager().getQueueSize() > 0 && null != NotificationService.logBuffer;
        if (!wasRunning) {
            NotificationService.activeCount = 0;
            NotificationService.logBuffer = new StringBuilder();
            showInitialNotification(ctx);
        }
        OffLine.getDownloadManager().resume();

        database = new LinkDatabase(ctx);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to true when the preference was never set; single-site runs ignore it and pass
        // false.
        boolean schedule = prefs.getBoolean("schedule_wifi", true);

        try {
            database.open();
            if (siteid >= 0) {
                downloadSingle(ctx, siteid, false);
            } else {
                loopSites(ctx, schedule);
            }
            // Only the run that reset the counters polls the queue and posts the completion
            // notice; a joining run returns at once. Example: queue sizes 3, 1 and 0 give progress
            // posts for 3 and 1, then -1.
            if (!wasRunning) {
                int pendingCount = OffLine.getDownloadManager().getQueueSize();
                while (pendingCount > 0) {
                    updateProgress(new Integer[] {pendingCount});
                    Thread.sleep(30000);
                    // se ho dei members in download
                    pendingCount = OffLine.getDownloadManager().getQueueSize();
                }
                updateProgress(new Integer[] {-1});
                NotificationService.running = false;
            }
        } catch (Exception ex) {
            try {
                reportError(ctx, ex);
            } catch (Exception ex1) {
                // ignore
            }
        } finally {
            if (null != database) {
                database.close();
            }
        }
        return 0;
    }

    @Override
    protected Integer doInBackground(Long[] args) {
        return runDownloads(args);
    }

    /**
     * Display an error notification.
     *
     * @param ctx     The Context for the notification.
     * @param message The error message.
     */
    private void errorNotification(Context ctx, String message) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API level 22, the compat builder with setAutoCancel is used; older levels set
        // FLAG_AUTO_CANCEL by hand, so both notices vanish when tapped.
        if (android.os.Build.VERSION.SDK_INT >= 22) {
            Notification n = buildNotification(
                    ctx,
                    ctx.getString(StringIds.errorTitle),
                    message
            );
            manager.notify(555, n);
        } else {
            long when = System.currentTimeMillis();
            Notification notification = NotificationService.buildNotification(ctx, ctx.getString(StringIds.errorTitle),
                    message, when);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            manager.notify(555, notification);
        }
    }

    /**
     * Uses the exception's own message, except for a LocalizedException, whose text is built from
     * its code; one code is swapped for another first.
     */
    public void reportError(Context context, Exception ex) {
        String message = ex.getMessage();
        if (ex instanceof LocalizedException) {
            LocalizedException localizedException = (LocalizedException) ex;
            if (localizedException.getCode() == 2131099712) {
                localizedException.setCode(2131099713);
            }
            message = localizedException.buildMessage(context);
        }

        errorNotification(context, message);
    }

    protected void finishService(Integer result) {
        if (context instanceof NotificationService) {
            Log.d("OffLine", ">>>>>Invoco stopSelf...");
            ((NotificationService) context).stopSelf();
        }
    }

    /**
     * values[0] is the pending count. 999 is ignored, 0 or more shows done / total, and a negative
     * value posts the completion notice.
     */
    protected void updateProgress(Integer[] values) {
        Context ctx = context.getApplicationContext();

        iconIndex++;
        if (iconIndex >= iconFrames.length) {
            iconIndex = 0;
        }
        int pendingCount = values[0];
        Log.d("OffLine", "Progress: " + pendingCount + " / " + NotificationService.activeCount);
        if (pendingCount != 999) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            progressNotification.icon = iconFrames[iconIndex];
            if (pendingCount >= 0) {
                progressNotification.defaults = 0;
                // activeCount only grows here. Example: activeCount 5 with 3 pending shows "2 /
                // 5", while 7 pending raises the total to 7 and shows "0 / 7".
                if (pendingCount > NotificationService.activeCount) {
                    NotificationService.activeCount = pendingCount;
                }
                long when = System.currentTimeMillis();
                String message = "Download progress: " + (NotificationService.activeCount - pendingCount) + " / " + NotificationService.activeCount;
                Notification n = NotificationService.buildNotification(
                        ctx,
                        ctx.getString(StringIds.progressTitle),
                        message,
                        when);
                n.icon = iconFrames[iconIndex];
                nm.notify(555, n);
                progressNotification = n;
            } else {
                String message;
                // With no errors logged, the notice reads, for example, "downloaded 4 sites".
                if (NotificationService.logBuffer.length() > 0) {
                    message = NotificationService.logBuffer.toString();
                } else {
                    message = "downloaded " + NotificationService.activeCount + " sites";
                }
                Notification n = buildNotification(ctx,
                        ctx.getString(StringIds.completedTitle),
                        message);

                nm.notify(555, n);
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        finishService(result);
    }

    @Override
    protected void onProgressUpdate(Integer[] values) {
        updateProgress(values);
    }
}
