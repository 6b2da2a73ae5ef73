/*
 * Background task that queues one saved site, or every saved site due for refresh, on the shared
 * download pool and reports progress through a status-bar notification with ID 555. doInBackground
 * opens the database and enqueues each site through saveFile with this task's handler. It then
 * polls the pool every 30 seconds and publishes the remaining count, which onProgressUpdate turns
 * into notification text until a final -1 shows the completed or error text. Per-site results come
 * back through the handler, which either forwards them to the running activity or records errors
 * and last-update times itself. Counters, the error buffer and the in-download flag are statics on
 * NotificationService and are shared between runs.
 */
package it.bridelin.offline.common;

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

import androidx.core.app.NotificationCompat;

import it.bridelin.offline.common.list.NotesDbAdapter;
import it.bridelin.offline.common.list.OffLine;
import it.bridelin.offline.common.util.DiskUtil;
import it.bridelin.offline.common.util.Formatta;
import it.bridelin.offline.common.util.LocalizedException;
import it.bridelin.offline.common.util.WebUtil;

class PollTaskNotification extends AsyncTask<Long, Integer, Integer>  {
	
	/**
	 * Animation frames that onProgressUpdate cycles through, one step per progress update.
	 */
	public static final int[] cicloIcone = {R.drawable.stat_sys_download_anim1, R.drawable.stat_sys_download_anim2, R.drawable.stat_sys_download_anim3, R.drawable.stat_sys_download_anim4, R.drawable.stat_sys_download_anim5};
	
	private int contatoreIcone = 0;
	
	private NotesDbAdapter mDbHelper = null;
	
	private Notification notification = null;
	
	/**
	 * Handles per-site results from the download pool: arg1 is the site ID and arg2 the status,
	 * where -1 marks an error and 100 or more a finished site. The no-argument Handler binds to
	 * the Looper of the thread that constructs this task.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
      try {
        int id_sito = msg.arg1;
        int stato = msg.arg2;
        // While the activity is shown, its handler gets a copy of the message and nothing is
        // recorded here. A copy is needed because a message that is still being delivered cannot
        // be sent again.
        if (OffLine.isActive && OffLine.staticHandler != null) {
          // Se la notifica Ã¨ relativa alla Activity faccio l'inoltro al gestore dell'Activity
          Message message = new Message();
          message.arg1 = msg.arg1;
          message.arg2 = msg.arg2;
          if (msg.getData() != null) {
            message.setData(msg.getData());
          }
          OffLine.staticHandler.sendMessage(message);
          
          return;
        }
        if (stato == -1 && msg.getData() != null && msg.getData().getString("error") != null) {
          String err = msg.getData().getString("error");
          NotificationService.errors.append('\n').append(err);
        }
        if (stato == -1 || stato >= 100) {
          // Only finished sites with a real ID get their last-update time stamped; errors do not.
          if (msg.arg2 >= 100 && id_sito >= 0) {
            if (mDbHelper.isOpen()) {
              mDbHelper.updateLastUpdate(id_sito);
            } else {
              // A run that joined an earlier one has closed its helper by now
              NotesDbAdapter db = new NotesDbAdapter(notificationContext).open();
              db.updateLastUpdate(id_sito);
              db.close();
            }
          }
        }
      } catch (Throwable e) {
        // Do nothing
      }
		}
	};
	
	private final Context notificationContext;
	
	PollTaskNotification(Context notificationContext) {
		this.notificationContext = notificationContext;
	}
	
	/**
	 * The big-text style lets multi-line error lists show in full. Tapping the notification opens
	 * the main offline activity and dismisses it.
	 */
	public static Notification createBigNotification(Context context, String title, String text) {
		Notification notif;
		Log.d("OffLine","use NotificationCompat");
		NotificationCompat.Builder b = new NotificationCompat.Builder(context, "com.bridelin.Location.Channel")
				.setSmallIcon(R.drawable.stat_sys_download_anim1)
				.setContentTitle(title);

		NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
      b.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, CustomClass.getOfflineClass()), NotificationService.getPendingFlag()));
		b.setAutoCancel(true);
		s.bigText(text);
		b.setStyle(s);
		notif = b.build();
		return notif;
	}
	
	
	/**
	 * Fetches the one link row by ID and hands it to saveFile; the cursor is closed in every case.
	 */
	private void downloadSingle(Context context, long linkId, boolean onlyWiFi) {
		Log.d("OffLine", "downloadSingle");
		WebUtil.waitForConnectivityForNotification(context, onlyWiFi);
		Cursor cursor = null;
		try {
			cursor = mDbHelper.fetchLink(linkId);
			if (cursor != null) {
				SiteLink sl= NotesDbAdapter.getSiteLink(cursor);
				saveFile(context, sl, onlyWiFi);
			}
		}
		finally {
			if ( cursor != null && !cursor.isClosed() ) {
				cursor.close();
			}
		}
	}
	
	private void inviaNotificaIniziale(Context context) {
		Log.d("OffLine", "- inviaNotificaIniziale");
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		long firstWhen = System.currentTimeMillis();
		notification = NotificationService.makeNotification(context, context.getString(R.string.sc_downloading),
				"Download progress: starting", firstWhen);
		nm.notify(555, notification);
	}
		
		
    /**
     * Throws when storage is unavailable, which doInBackground turns into an error notification. A
     * site is queued when it keeps itself up to date or has never been updated, for example a new
     * site whose lastUpdate is 0.
     */
    private void loopSites(Context context, boolean onlyWiFi) {
			Log.d("OffLine", "- LoopSites");
			if (!DiskUtil.isAvailable(context))
				throw new LocalizedException(R.string.error_no_sdcard);
			Cursor cursor = null;
			try {
				WebUtil.waitForConnectivityForNotification(context, onlyWiFi);
				cursor = mDbHelper.fetchAllLinks(null, null);
				if (cursor.moveToFirst()) {
					do {
						SiteLink sl = NotesDbAdapter.getSiteLink(cursor);
						Long lastUpdate = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdate"));
						if (sl.options.isKeepUpToDate() || Formatta.isZero(lastUpdate)) {
							saveFile(context, sl, onlyWiFi);
						}
					} while(cursor.moveToNext());
				}
			} finally {
				if ( cursor != null && !cursor.isClosed() ) {
					cursor.close();
				}
			}
    }

	
    
	/**
	 * Sites without a URL are skipped. Each queued site raises the shared total used in the
	 * progress text, and the pool reports back through this task's handler.
	 */
	private void saveFile(Context context, SiteLink sl, boolean onlyWiFi) {

		if (sl.strUrl != null) {
			NotificationService.isInDownload = true;
			NotificationService.totalSiteToDownload++;
			sl.onlyWiFi = onlyWiFi;
			OffLine.getDownloadPool().addDownloadSite(context, handler, sl);
		}

	}
	
	
	/**
	 * Posts under the same ID 555, so the error replaces the progress notification. One resource
	 * ID is swapped for another before the LocalizedException builds its message.
	 */
	public void manageException(Context context, Exception ex) {
		String mess = ex.getMessage();
		if (ex instanceof LocalizedException) {
			LocalizedException lex = (LocalizedException) ex;
			if (lex.getResourceID() == it.bridelin.offline.R.color.common_google_signin_btn_text_light_pressed) {
				lex.setResourceID(it.bridelin.offline.R.color.common_google_signin_btn_tint);
			}
			mess = lex.getMessage(context);		
		}
		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(555, createBigNotification(context, context.getString(R.string.sc_download_error), mess));
	}
	
	/**
	 * A negative parameter means all sites. If a download is already running with sites left, this
	 * run joins it: counters and errors are kept and no starting notification is sent. It also
	 * returns right after queueing instead of polling, which leaves progress reporting to the
	 * first run.
	 */
	@Override
	protected Integer doInBackground(
			Long... params) {
		Long siteId = params[0];
		boolean isRunAgain = false;
		if (NotificationService.isInDownload && OffLine.getDownloadPool().getSitiRimanenti() > 0 && NotificationService.errors != null) {
			isRunAgain = true;
		}
		Context context = notificationContext.getApplicationContext();
		
		Log.d("OffLine", "doInBackground - Active Offline: " + OffLine.isActive);
		if (!isRunAgain) {
			NotificationService.totalSiteToDownload = 0;
			NotificationService.errors = new StringBuilder();
			this.inviaNotificaIniziale(context);
		} 
		OffLine.getDownloadPool().resetStopAll();
		mDbHelper = new NotesDbAdapter(context);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The Wi-Fi-only preference defaults to true and applies only to the all-sites loop; a
		// single site is always fetched with onlyWiFi false.
		boolean onlyWiFi = prefs.getBoolean("schedule_wifi", true);
		try {
			mDbHelper.open();
			if (siteId >= 0) 
				this.downloadSingle(context, siteId, false);
			else
				this.loopSites(context, onlyWiFi);
			if (!isRunAgain) {
				int sitiRimanenti = OffLine.getDownloadPool().getSitiRimanenti();
				// Polls every 30 seconds until the pool is empty. For example, remaining counts of
				// 3, then 1, then 0 publish 3 and 1 before the final -1.
				while (sitiRimanenti > 0) {
					Integer integer = new Integer(sitiRimanenti);
					publishProgress(integer);

					Thread.sleep(30*1000);
					sitiRimanenti = OffLine.getDownloadPool().getSitiRimanenti();
				}
				publishProgress(new Integer(-1));
				NotificationService.isInDownload = false;
			}
		} catch (Exception e) {
			try {
				this.manageException(context, e);
			} catch (Exception ex) {
				// do nothing
			}
		} finally {
			if (mDbHelper != null)
				mDbHelper.close();
		}

		return new Integer(0);	
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Stops the hosting service only when the task was started from NotificationService.
		if (notificationContext instanceof NotificationService) {
			Log.d("OffLine", ">>>>>Invoco stopSelf...");
			((NotificationService) this.notificationContext).stopSelf();
		}
	}

	
	@Override
	protected void onProgressUpdate(Integer... values) {
		Context context = notificationContext.getApplicationContext();
		// Advances the icon index and wraps back to 0 after the last of the five frames.
		contatoreIcone++;
		if (contatoreIcone >= cicloIcone.length)
			contatoreIcone = 0;
		int statoDowload = values[0];
		Log.d("OffLine", "Progress: " + statoDowload + " / " + NotificationService.totalSiteToDownload);
		if (statoDowload == 999) 
			return; // Per testare la presenza della progress
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		this.notification.icon = cicloIcone[contatoreIcone];
		// A negative value is the final update: the accumulated errors are shown if there are any,
		// otherwise the number of sites.
		if (statoDowload < 0) {
			String newText;
			if (NotificationService.errors.length() > 0) {
				newText = NotificationService.errors.toString();
			} else {
				newText = "downloaded " + NotificationService.totalSiteToDownload + " sites";
			}
			nm.notify(555, createBigNotification(context, context.getString(R.string.sc_download_completed), newText));
			
		} else {
			notification.defaults = 0; // Per togliere le impostazioni di default, in particolare il suono
			// The total is raised if the pool reports more sites remaining than were counted, so
			// the done figure never goes negative. With a total of 5 and 2 remaining, the text
			// reads 3 / 5.
			if (statoDowload > NotificationService.totalSiteToDownload) {
				NotificationService.totalSiteToDownload = statoDowload;
			}
			String newText = "Download progress: " + (NotificationService.totalSiteToDownload - statoDowload) + " / " + NotificationService.totalSiteToDownload;
			notification = NotificationService.makeNotification(context, context.getString(R.string.sc_downloading),
					newText, System.currentTimeMillis());
			nm.notify(555, notification);
		}
		
	}
}
