/*
 * Runs a background sync as a WorkManager job that checks stored sites for updates and queues
 * their downloads on the shared OffLine queue. doWork holds a wake lock around doInBackground,
 * which either starts a new run or joins one still in progress, according to the static
 * NotificationService flags. A starting run clears the counters, posts the progress notification
 * and polls the queue until it drains. The handler on the main thread receives progress messages
 * from the queue and marks finished sites as updated in the database.
 */
package it.bridelin.offline.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.bridelin.offline.common.list.OffLine;

import p0.StringResources;

import q0.SiteDatabase;

import s0.NetworkUtils;
import s0.UpdateChecker;
import s0.OfflineException;
import s0.SyncHelper;

public class NotificationWorker extends Worker {
    public static final String WORKER_NAME = NotificationWorker.class.getName();

    private Notification notification = null;
    private SiteDatabase database = null;
    private PowerManager.WakeLock wakeLock;
    private Context context;

    /**
     * Queued downloads report here with arg1 as the site index and arg2 as the progress, where -1
     * means a failure and 100 or more means done. Any Throwable is swallowed so that a bad message
     * cannot stop the main looper.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                int index = msg.arg1;
                int progress = msg.arg2;
                if (OffLine.active && OffLine.handler != null) {
                    // A new Message is built because the incoming one belongs to this dispatch and
                    // cannot be sent on again. While the OffLine screen is active, it receives the
                    // progress and nothing is written to the database here.
                    Message m = new Message();
                    m.arg1 = msg.arg1;
                    m.arg2 = msg.arg2;
                    if (msg.getData() != null)
                        m.setData(msg.getData());
                    OffLine.handler.sendMessage(m);
                } else {
                    String error = null;
                    if (progress == -1) {
                        if (msg.getData() != null && msg.getData().getString("error") != null) {
                            error = msg.getData().getString("error");
                            NotificationService.errorLog.append('\n').append(error);
                        }
                    }

                    // Only progress of 100 or more with a non-negative index marks a site as
                    // updated, so a failure (-1) only adds to errorLog.
                    if (progress == -1 || progress >= 100) {
                        if (msg.arg2 >= 100 && index >= 0) { // non ha dato errore
                            // the worker may have closed its database already, e.g. a run
                            // that joined an earlier one
                            SiteDatabase db = new SiteDatabase(context);
                            db.open();
                            db.markUpdated(index);
                            db.close();
                        }
                    }
                }
            } catch (Throwable ex) {

            }
        }
    };

    public NotificationWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        Log.d("OffLine", "NotificationWorker");
        this.context = context;
        NotificationService.init(this.context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d("OffLine", "doWork");
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the 30-second sleeps below, and the
        // finally block releases it even if the run throws.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WORKER_NAME);
        wakeLock.acquire();

        try {
            // -1 selects the branch that loops over all sites rather than a single id.
            doInBackground(-1L);
        } finally {
            wakeLock.release();
        }

        // Success is returned whatever happened, since failures are only logged or added to
        // errorLog.
        return Result.success();
    }


    protected Integer doInBackground(Long... args) {
        Integer error = 0;
        Long id = args[0];

        boolean alreadyInQueque = false;
        // A run counts as joining when another is still downloading with pending tasks. It then
        // keeps the existing count, log and notification, adds its own sites to the queue and
        // returns without waiting.
        if (NotificationService.downloading && OffLine.getQueue().pendingCount() > 0 && NotificationService.errorLog != null) {
            alreadyInQueque = true;
        }

        Context context = this.context.getApplicationContext();
        Log.d("OffLine", "doInBackground - Active Offline: " + OffLine.active);

        if (!alreadyInQueque) { // quindi parte l'alert
            NotificationService.downloadCount = 0;
            NotificationService.errorLog = new StringBuilder();
            sendInitialNotification(context); // Prima notifica
        }
        OffLine.getQueue().reset(); // sovrascrivo eventuali task non iniziati ancora

        this.database = new SiteDatabase(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference was never saved.
        boolean single_wifi = prefs.getBoolean("schedule_wifi", true);
        try {
            database.open();
            //Lavoro da fare IN BACKGROUND!.
            if (id >= 0) { //aggiorna il singolo
                downloadSingle(context, id, false);
            } else {
                loopSites(context, single_wifi);
            }
            if (!alreadyInQueque) {
                int sitiRimanenti;
                // The queue is polled every 30 seconds. With 3 sites pending, the worker sleeps,
                // checks again and repeats until pendingCount reaches 0. An interrupt during the
                // sleep ends the wait through the catch below.
                do {
                    sitiRimanenti = OffLine.getQueue().pendingCount();
                    if (sitiRimanenti > 0) {
                        Integer val = sitiRimanenti;
                        Log.d("OffLine", "  onProgressUpdate - siti rimanenti: " + val.toString());
                        Thread.sleep(30 * 1000);
                    }
                }
                while (sitiRimanenti > 0);
                Integer val = -1;
                Log.d("OffLine", "  FINE");
                NotificationService.downloading = false;
            }
        } catch (Exception ex) {
            Log.d("OffLine", "Eccexione: " + ex);
        }
        finally {
            // a stop or interrupt while waiting must not leave later runs joining this one
            if (!alreadyInQueque)
                NotificationService.downloading = false;
            if (database != null)
                database.close();
        }
        return error;
    }

    private void sendInitialNotification(Context context) {
        Log.d("OffLine", "- inviaNotificaIniziale");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();               // notification time

        notification = NotificationService.buildNotification(context, context.getString(StringResources.update_running), "Download progress: starting", when);
        mNotificationManager.notify(555, notification); // update notification
    }

    private void loopSites(Context context, boolean single_wifi) {
        Cursor cursor = null;
        Log.d("OffLine", "- LoopSites");
        // loopSites declares no throws clause, so OfflineException is unchecked. doInBackground
        // catches it, which skips the wait loop and clears the downloading flag in finally.
        if (!NetworkUtils.isConnected(context)) {
            throw new OfflineException(StringResources.no_con);
        }
        try {
            SyncHelper.applyWifiSetting(context, single_wifi);
            cursor = database.fetchSites(null, null);
            for (boolean firstLoop = cursor.moveToFirst(); firstLoop; firstLoop = cursor.moveToNext()) {
                SiteInfo site = SiteDatabase.fromCursor(cursor);
                Long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdate"));
                // A site is queued if it is set to always update or if its lastUpdate timestamp
                // makes it due. Other sites are skipped on this run.
                if (site.settings.updateAlways() || UpdateChecker.isUpdateDue(lastUpdate)) {
                    downloadSite(context, site, single_wifi);
                }
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    private void downloadSingle(Context context, long id, boolean single_wifi) {
        Log.d("OffLine", "downloadSingle");
        SyncHelper.applyWifiSetting(context, single_wifi);
        Cursor cursor = null;
        try {
            cursor = database.fetchSite(id);
            if (cursor != null) {
                SiteInfo site = SiteDatabase.fromCursor(cursor);
                downloadSite(context, site, single_wifi);
            }
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    private void downloadSite(Context context, SiteInfo site, boolean single_wifi) {
        // Sites without a target are skipped, so they neither set the downloading flag nor count
        // toward downloadCount.
        if (site.target != null) {
            NotificationService.downloading = true;
            NotificationService.downloadCount++;
            site.wifiOnly = single_wifi;
            // Passing this worker's handler routes the site's progress messages back to
            // handleMessage above.
            OffLine.getQueue().enqueue(context, handler, site);
        }
    }

}
