/*
 * A started service that, for each start intent, holds a partial wake lock and runs a DownloadTask
 * with the intent's _id extra, releasing the lock in onDestroy. Its static helpers create the
 * notification channel, choose PendingIntent flags and build the ongoing notification, and the
 * channel code and the builder use the same channel id.
 */
package it.bridelin.offline.common;

import app.download.DrawableIds;
import app.download.OfflineClasses;
import app.download.StringIds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationService extends Service {

    private static final String LOG = "OffLine";

    public static volatile boolean running = false;
    public static volatile int activeCount = 0;

    public static volatile StringBuilder logBuffer = null;

    private PowerManager.WakeLock mWakeLock;

    static private final String WAKE_LOCK_TAG = NotificationService.class.getName();

    static public void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try
            {
               // Must match the id given to the builder in buildNotification, or on API 26 and
               // later the notification is posted to a channel that does not exist and is not
               // shown.
               String CHANNEL_ID="com.bridelin.Location.Channel";
               NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(StringIds.channelName),
                    NotificationManager.IMPORTANCE_DEFAULT);
               channel.setDescription("Offline Browser");
               // Register the channel with the system; you can't change the importance
               // or other notification behaviors after this
               NotificationManager notificationManager = (NotificationManager)
                   context.getSystemService(Context.NOTIFICATION_SERVICE);
               notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
               Log.e(LOG, e.toString());
            }
        }
    }

    static public int getPendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later reject a PendingIntent without a mutability flag, and
            // FLAG_IMMUTABLE exists only from API 23, hence the split.
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    private void handleIntent(Intent intent) {
        Log.d(LOG, "handleIntent");
        // -1 when the extra is absent.
        long id = intent.getLongExtra("_id", -1);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A later start keeps the one lock, so onDestroy's release frees it
        if (this.mWakeLock == null) {
            this.mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG);
        }
        if (!this.mWakeLock.isHeld()) {
            this.mWakeLock.acquire();
        }
        new DownloadTask(this).execute(id);
    }

    /**
     * Posts on the same channel id that createNotificationChannel registers. Tapping the
     * notification opens the class from OfflineClasses.getOfflineClass().
     */
    public static Notification buildNotification(Context ctx,String title,String message,long when) {
        Log.d(LOG, ">>>>> MakeNotification");
                  Intent intent = new Intent(ctx, OfflineClasses.getOfflineClass());
                  // Request code 0 with FLAG_UPDATE_CURRENT: every built notification reuses one
                  // PendingIntent, updated in place.
                  PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, getPendingIntentFlags());
		  NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,"com.bridelin.Location.Channel");
		  // Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until the
		  // app cancels or replaces it.
		  builder.setAutoCancel(false);
		  builder.setContentTitle(title);
		  builder.setContentText(message);
		  builder.setSmallIcon(DrawableIds.notificationIcon);
		  builder.setContentIntent(pendingIntent);
	          builder.setOngoing(true);
		  builder.setWhen(when);
                  return builder.build();
	}

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG, "NotificationService->onCreate");
	// Runs on every service creation; creating a channel that already exists again is a no-op on
	// Android.
	createNotificationChannel(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock that handleIntent acquired; handleIntent makes one lock object and
        // acquires it only when it is not held.
        this.mWakeLock.release();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Old platforms deliver starts here. onStartCommand overrides the default that would
        // forward to onStart, so each start reaches handleIntent once.
        handleIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG, "onStartCommand");
        handleIntent(intent);
        // The service is not restarted after its process is killed, so handleIntent never receives
        // the null intent a sticky restart would pass.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
