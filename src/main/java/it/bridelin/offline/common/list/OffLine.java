/*
 * Runs the main list screen of an offline site downloader. It shows saved links from a
 * LinkDatabase, lets the user add, edit, download, delete, share and open them, and starts
 * background downloads through a shared static LinkDownloadManager. Download work reports back
 * through uiHandler messages whose arg1 is the link id and arg2 a status code; the handler updates
 * the database and redraws the list. Choices made in ActivityUtils dialogs come back through
 * onResult with a status and an optional link id, where a negative id means all links. Deletions
 * run on worker threads that stop when the volatile cancelled flag is set from the progress
 * dialog.
 */
package it.bridelin.offline.common.list;

import app.download.DownloadSettings;
import app.download.DownloadSettings2;
import app.download.DrawableIds;
import app.download.LayoutIds;
import app.download.LinkDownloadManager;
import app.download.MenuIds;
import app.download.OfflineClasses;
import app.download.ProUpgradeHelper;
import app.download.StringIds;
import app.download.ViewIds;

import offline.cache.LinkDatabase;

import offline.net.ActivityUtils;
import offline.net.FileUtils;
import offline.net.LocalizedException;
import offline.net.NetworkUtil;
import offline.net.ResultListener;
import offline.net.StringUtils;

import android.Manifest;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.bridelin.offline.common.SiteItem;
import it.bridelin.offline.common.util.DialogText;
import it.bridelin.offline.common.util.PrefActivity;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.SSLContext;

public class OffLine extends ListActivity implements ResultListener {

	/**
	 * Request code for the folder picker opened from the cache menu item; its result is opened
	 * with openExternal.
	 */
	public static final int GOT_FOLDER = 2;
	/**
	 * Request code used when editing an existing link from the context menu.
	 */
	protected static final int NOTE_ITEM = 1;

	/**
	 * Status value sent as arg2 when a download fails; together with an "error" string in the
	 * message data it produces a toast.
	 */
	final static int MSG_DOWNLOAD_ERROR = -1;
	// sent to the handler (as arg1 and arg2) to delete all the downloaded data
	final static int MSG_DELETE_ALL = -2;

	/**
	 * Connection values passed to database.setupLinks in onCreate, but only when
	 * hideToolbarButtons is true.
	 */
	public static String serverHost;
	public static String serverPath;
	public static String userName;
	public static String password;
	public static String proxyHost;

	/**
	 * When null, checkLicense skips all checking and reports success.
	 */
	public static String licenseKey;
	public static String licenseUrlBase = "https://license.example/offbrowser/incDownload/";

	public static boolean hideRenameItem;
	public static boolean premiumFlag;
	public static boolean isFree = true;
	public static boolean hideToolbarButtons;

	protected static final int VIEW_LINK = 5;
	protected LinkDatabase database;

	protected boolean copyMode = false;
	/**
	 * Compared by isMode; while it equals 4 the toggle and online buttons are not made visible
	 * again after menus close or on resume.
	 */
	public static int currentMode;

	/**
	 * Shared by every instance of the screen, so downloads started here keep running across
	 * activity instances unless onDestroy stops them.
	 */
	public static LinkDownloadManager downloadManager = new LinkDownloadManager();
	/**
	 * Published for other code while this activity is alive; both are cleared again in onDestroy.
	 */
	public static boolean isActive = false;
	public static Handler activeUiHandler = null;

	/**
	 * Filled with the screen width, height and density in onCreate.
	 */
	public static DownloadSettings displayParams = new DownloadSettings();

	public static String prefsName = "it.bridelin.offline.common.common";
	/**
	 * Set to false by askPassword when a password preference exists, and back to true only after
	 * the entered password matches.
	 */
	protected boolean authenticated = true;
	/**
	 * Passed to connectivity checks and copied inverted into SiteItem.update; set to true only by
	 * the "Yes" choice of the no Wi-Fi dialog.
	 */
	private boolean mobileDisabled;

	protected ImageButton addButton = null;
	protected ImageButton toggleButton = null;
	protected ImageButton onlineButton = null;
	private TextView categoryLabel = null;
	protected ProUpgradeHelper adManager;

	/**
	 * A null category or the "..." value both mean the list is not filtered by category.
	 */
	protected String category = null;
	protected String sortOrder = null;

	/**
	 * Written from the UI thread by the progress dialog buttons and read by deletion threads, so
	 * it is volatile to make the change visible across threads.
	 */
	protected transient volatile boolean cancelled = false;

	/**
	 * Request code for the password dialog; its result is handled in onActivityResult.
	 */
	private static final int DIALOG_ENTER_PWD = 8;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1000;
	private static final int REQUEST_CODE_MANAGE_EXTERNAL_STORAGE_PERMISSION = 1001;

	protected static boolean featureLocked = false;
	/**
	 * Checked in onResume: when it reaches 2 it is reset to 0 for the pro version, otherwise
	 * lowered by one.
	 */
	public static int interstitialCounter = 0;

	/**
	 * Tracks whether downloads are running: updatePlayButton sets it, and the toggle button starts
	 * downloads when it is false and stops them when it is true.
	 */
	protected boolean offlineMode;

	/**
	 * SimpleDateFormat pattern used for each row's last update date; replaced by the date format
	 * preference in onCreate and onResume.
	 */
	protected String dateFormat = "dd MMM";

	/**
	 * Switches between a button row under the list in portrait and a button column beside the list
	 * in landscape.
	 */
	private void adjustLayout(int newOrientation) {
		LinearLayout root = (LinearLayout) findViewById(ViewIds.mainLayout);
		LinearLayout linearLayout = (LinearLayout) findViewById(ViewIds.linearButtons);
		String sdkTypeForLayout = "";
		// If the button layout or its params are missing, the exception leaves the class name
		// empty, so the check below fails and the layout stays unchanged.
		try {
			sdkTypeForLayout = linearLayout.getLayoutParams().getClass().getName();
		} catch (Exception e) {
		}
		// The layout is changed only below API level N and only when the button container really
		// holds LinearLayout params, because the code replaces them with new LinearLayout params.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
				&& sdkTypeForLayout.equals("android.widget.LinearLayout$LayoutParams")) {
			Log.d("OffLine", "LayoutOK");
			ListView listView = (ListView) findViewById(android.R.id.list);
			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				root.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				listView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
				listView.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
			} else {
				root.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				listView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
				listView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
		}
	}

	/**
	 * Returns true unless retry is set and no license has been stored yet. With retry false it
	 * starts a background fetch and returns at once without waiting for it, so the stored license
	 * only counts on a later call.
	 */
	public boolean checkLicense(boolean retry) {

		if (licenseKey == null) return true;
		Log.d("OffLine", "Check license...");

		final SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs == null) {
			Log.d("OffLine", "Error checking license...");
			return true;
		}
		
		String savedLicense = prefs.getString("custom_license", null);
		Log.d("OffLine", "  license stored:" + (savedLicense != null));
		// A license saved by an earlier fetch ends the check, so the network is reached at most
		// until one fetch succeeds.
		if (savedLicense != null) return true;
		
		// Callers that are about to download pass true; if the earlier background fetch has not
		// stored a license, the user is told to connect and the action is refused.
		if (retry) {
			ActivityUtils.showMessage(this, "License check", "Unable to register the app. Please turn on internet connection and restart the app");
			return false;
		}

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Log.d("OffLine", "Get remote license...");					
					String androidId = Settings.Secure.getString(getContentResolver(),
		                    Settings.Secure.ANDROID_ID);

					try {
						// The request path is the base, the key, the key's length and the device's
						// Android id, each separated by a slash.
						String serverUrl = licenseUrlBase + licenseKey + "/" + licenseKey.length() + "/" + androidId;
						URL licenseUrl;

						licenseUrl = new URL(serverUrl);
						Log.d("OffLine", "  url:"+licenseUrl.getHost());
						StringBuilder sb = new StringBuilder();
						NetworkUtil.fetchPage(licenseUrl, 0L, sb, null, "", null, null, null);
						String retData = sb.toString();
						Log.d("OffLine", "  return: "+retData.length());
						
						// Only a reply containing "OK" is saved, and it is cut to start at that
						// marker; for example a reply "xxOKabc" stores "OKabc". Any other reply
						// leaves nothing stored, so the next check tries again.
						if (retData != null && retData.contains("OK")) { 
							String license = retData.substring(retData.indexOf("OK"));
							Log.d("OffLine", "  license received");
							FileUtils.putPrefString(OffLine.this, "custom_license", license);
						}
					} catch (Exception e) {
						Log.e("OffLine", "Error checking license...", e);
					}
				} catch (Exception e) {
					Log.e("OffLine", e.toString());
				}

			}

		});
		th.start();		
		return true;
	}

	/**
	 * Shows the password dialog only when the password preference is not empty; the answer comes
	 * back in onActivityResult under DIALOG_ENTER_PWD.
	 */
	public void askPassword() {
		final String pwd = FileUtils.getPrefString(this, getString(StringIds.pref_password), "");
		if (!pwd.isEmpty()) {
			authenticated = false;
			Intent intent = new Intent(this, DialogText.class);
			Log.d("OffLine", "check password...");
			intent.putExtra("value", "");
			intent.putExtra("title", "Enter the password:");
			this.startActivityForResult(intent, DIALOG_ENTER_PWD);
		}
	}

	/**
	 * Deletes every downloaded link folder in the cache directory on a worker thread, showing
	 * progress by folder count. An exception from listing the directory, including a null list, is
	 * reported through showError.
	 */
	protected void deleteAll() {
		try {
			cancelled = false;
			File baseDir = FileUtils.getCacheDir(this);

			final String[] files = baseDir.list();
			if (files.length > 0) {
				// The dialog's maximum starts as the number of entries, but deleteFolder later
				// resets it to the file count of each folder.
				final ProgressDialog progress = createProgressDialog(files.length, getString(StringIds.delete));

				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
						// Each entry name is taken to be a link id; a name that does not parse as
						// a long throws, is logged by the inner catch, and the loop goes on with
						// the next entry.
						for (int i = 0; i < files.length; i++) {
							// the .nomedia marker is not a link folder
							if (files[i].contains(".nomedia") ) continue;
							try {								
								if (progress != null) {
									try {
										progress.setMessage(OffLine.this.getString(StringIds.delete) + " " + (i + 1) + "/" + files.length);									
									}
									catch (Exception e) {
									}
								}
								deleteFolder(Long.parseLong(files[i]), progress);
							} catch (Throwable e) {
								Log.e("OffLine", e.toString());
							}
							// Checked after each folder so that Cancel on the dialog stops before
							// the next folder; deleteFolder also checks it between files.
							if (cancelled) break;
						}
					} catch (Exception e1) {
						Log.e("OffLine", e1.toString());
					}
					finally {
						if (progress != null && progress.isShowing()) progress.dismiss();
					}
						// Runs after the dialog is dismissed, even after a cancel, so the list is
						// redrawn with the reset update data.
						ActivityUtils.sendRefreshMessage(OffLine.this.uiHandler);

					}

				});
				th.start();
			}

		} catch (Exception e) {
			Log.e("OffLine", e.toString(), e);
			showError(this, e, null);
		}

	}

	/**
	 * Request code 6 makes onActivityResult reload the connect retry settings after preferences
	 * close.
	 */
	private boolean openPreferences() {
		startActivityForResult(new Intent(this.getApplicationContext(), PrefActivity.class), 6);
		return true;
	}

	/**
	 * Receives status messages from download threads and from ActivityUtils. arg1 holds the link
	 * id (or a negative marker) and arg2 the status; the optional Bundle can carry "error",
	 * "link_title" and "link_redirected".
	 */
	protected Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final int linkIndex = msg.arg1;
			final int retCode = msg.arg2;
			Bundle data = msg.getData();
			String errMessage = (data == null ? null : data.getString("error"));
			String linkTitle = (data == null ? null : data.getString("link_title"));
			String linkRedirect = (data == null ? null : data.getString("link_redirected"));
			// Both arguments equal to MSG_DELETE_ALL is the delete-all request; it is handled
			// alone and skips the rest of the message.
			if (linkIndex == MSG_DELETE_ALL && retCode == MSG_DELETE_ALL) {
				deleteAll();
				return;
			}
			if (retCode == MSG_DOWNLOAD_ERROR && errMessage != null) {
				Toast.makeText(OffLine.this, errMessage, Toast.LENGTH_SHORT).show();
				Log.d("OffLine", "Handle message Error " + errMessage);
			}

			try {
				// A title reported by the download is stored only when the link has none yet.
				if (linkIndex >= 0 && linkTitle != null) {
					database.setTitleIfEmpty(linkIndex, linkTitle);
					refreshList();
				}
				if (linkIndex >= 0 && linkRedirect != null) {
					database.updateLink(linkIndex, linkRedirect);
					refreshList();
				}
				// A failure, or a status of 100 or more, ends with a list refresh; only a status
				// of 100 or more for a real link also stamps its last update time. For example
				// arg1=42 and arg2=100 stamps link 42 and refreshes the list.
				if (retCode == MSG_DOWNLOAD_ERROR || retCode >= 100) {
					if (msg.arg2 >= 100 && linkIndex >= 0) {
						database.touchLastUpdate(linkIndex);
					}
					// send a report to refresh list
					refreshList();
				}

				// The toggle button icon and offlineMode follow whether the download manager still
				// has site threads, so both return to "play" when the last download ends.
				if (getDownloadManager().hasSiteThreads()) updatePlayButton(true);
				else updatePlayButton(false);
				((OffLineCursorAdapter) OffLine.this.getListAdapter()).notifyDataSetChanged();
			} catch (Exception re) {
				Log.e("OffLine", "handleMessage error: " + re);
			}

		}

	};

	

	/**
	 * Does nothing here; protected so a subclass can provide renaming for context menu item 13.
	 */
	protected void renameLink(long id, String title) {

	}

	/**
	 * Binds each row: the main text shows the title, or the URL when the title is blank, and the
	 * second text shows download progress, the last update date, or blank.
	 */
	private class OffLineCursorAdapter extends SimpleCursorAdapter {
		public OffLineCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			TextView mainText = (TextView) view.findViewById(ViewIds.rowText);
			TextView secondText = (TextView) view.findViewById(ViewIds.rowSecondText);

			final String url = c.getString(c.getColumnIndex("link"));
			final String title = c.getString(c.getColumnIndex("title"));

			if (StringUtils.isBlank(title)) {
				mainText.setText(url);
			} else {
				mainText.setText(title);
			}

			long lastUpdate = c.getLong(c.getColumnIndex("lastUpdate"));
			Long siteId = c.getLong(c.getColumnIndex("_id"));
			// A negative progress means the site is not downloading, so the row falls back to its
			// last update date.
			final int downloadStatus = getDownloadManager().getDownloadProgress(siteId);
			final int fileNum = getDownloadManager().getSiteStatus(siteId);

			if (downloadStatus >= 0) {
				// While downloading the row reads like "37%" on one line and "12 files" on the
				// next.
				secondText.setText(downloadStatus + "%" + "\n" + fileNum + " files");
			} else if (lastUpdate != 0) {
				// A last update value of 0 means the link was never downloaded, which is why it
				// shows blank instead of a date.
				secondText.setText(new SimpleDateFormat(dateFormat).format(new Date(lastUpdate)));
			} else {
				secondText.setText("  ");
			}

		}
	}

	/**
	 * Rebuilds the adapter from a fresh database query, so any change in the category, the sort
	 * order or the data becomes visible.
	 */
	protected void refreshList() {
		// "..." is the value used for no category (for example when the category picker returns
		// nothing), so it is normalised to null and the label hidden.
		if (category == null || category.equals("...")) {
			category = null;
			categoryLabel.setVisibility(View.GONE);
		} else {
			((TextView) findViewById(android.R.id.empty)).setText("");
			categoryLabel.setVisibility(View.VISIBLE);
			categoryLabel.setText(getString(StringIds.category_name) + ": " + category);
		}
		Cursor c = database.queryLinks(category, sortOrder);
		// Hands the cursor's life cycle to the activity, which deactivates and closes it with the
		// activity.
		startManagingCursor(c);

		String[] from = new String[] { "link", "lastUpdate" };
		int[] to = new int[] { ViewIds.rowText, ViewIds.rowSecondText };
		OffLineCursorAdapter adapter = new OffLineCursorAdapter(this, LayoutIds.row, c, from, to);
		setListAdapter(adapter);
	}

	/**
	 * Dispatches results by request code: 0 after adding a link, 4 after copying, 3 for the
	 * category picker, 6 after preferences, 9 after credentials, plus the folder, view and
	 * password codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		super.onActivityResult(requestCode, resultCode, i);
		if (requestCode == 0) {
			refreshList();
		} else if (requestCode == GOT_FOLDER) {
			if (i != null) {
				String url = i.getStringExtra("value");
				openExternal(url);
			}
		} else if (requestCode == DIALOG_ENTER_PWD) {
			String pwd = FileUtils.getPrefString(this, getString(StringIds.pref_password), "");
			String newPwd = null;
			if (i != null) {
				newPwd = i.getStringExtra("value");
			}
			Log.d("OffLine", "entered pwd: " + (newPwd != null));
			// A null answer, including a dialog closed without a result, finishes the whole
			// activity, so the list cannot be reached without the password.
			if (newPwd == null) {
				finish();
			} else {
				// The comparison ignores case; a wrong entry opens the dialog again.
				if (pwd.equalsIgnoreCase(newPwd)) {
					authenticated = true;
					refreshList();
				} else {
					askPassword();
				}
			}
		} else if (requestCode == VIEW_LINK) {
			if (i != null) {
				String url = i.getStringExtra("value");
				openExternal(url);
			}
		} else if (requestCode == 6) {
			NetworkUtil.loadConnectRetries(this);
		} else if (requestCode == 4) {
			refreshList();
		} else if (requestCode == 9) {
			final long linkId = i != null ? i.getLongExtra("value", -1) : -1;
			// The credentials screen returns the link id in "value"; a download starts only for a
			// positive id and a RESULT_OK result.
			if (resultCode == RESULT_OK && linkId > 0) {
				Log.d("OffLine", "START download");
				startDownload(linkId, false);
			}
		} else if (requestCode == 3) {
			// Without result data the category falls back to "...", which refreshList treats as no
			// filter.
			String cat = "...";
			if (i != null) {
				cat = i.getStringExtra("value");
			}
			Log.d("OffLine", "select category: "+cat);
			category = cat;
			refreshList();
		}

	}

	

	/**
	 * Opens an email chooser with a report holding the link, its options, the app version, the API
	 * level and the free or pro flag.
	 */
	private void sendProblemReport(long id) {
		Cursor articleCursor = null;
		try {
			articleCursor = database.queryLinkById(id);

			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			String options = articleCursor.getString(articleCursor.getColumnIndexOrThrow("options"));
			String appsVer = "";
			// Failing to read the package version only leaves the version text empty; the report
			// is still sent.
			try {

				appsVer = "V." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				appsVer += " - API: " + Build.VERSION.SDK_INT;
				if (isFree) {
					appsVer += " - Free";
				} else {
					appsVer += " - PRO";
				}

			} catch (Exception e) {
				// no problem
			}
			String body = "Link: " + url + "\nOptions: " + options + "\n" + appsVer + "\nLink problem:";

			Intent sendMailIntent = new Intent(Intent.ACTION_SEND);
			sendMailIntent.setType("plain/text");
			sendMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
			sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, "Link problem");
			sendMailIntent.putExtra(Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(sendMailIntent, "Send email"));
		} catch (Exception e) {
			showError(OffLine.this, e, null);
		} finally {
			if (articleCursor != null) articleCursor.close();
		}
	}

	/**
	 * Looks up the toolbar buttons and attaches their click actions; onMenuOpened,
	 * onOptionsMenuClosed and onResume later read these fields.
	 */
	protected void bindButtons() {

		addButton = (ImageButton) findViewById(ViewIds.addNoteButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddLink();
			}

		});
		if (hideToolbarButtons) {
			addButton.setVisibility(View.GONE);
		}

		toggleButton = (ImageButton) findViewById(ViewIds.toggleDownloadButton);
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When no download is running a confirmation dialog is shown and its
				// DIALOG_RET_DOWNLOAD_ALL answer reaches downloadAllLinks through onResult; when
				// downloads are running the call goes straight to downloadAllLinks, which then
				// stops them.
				if (!offlineMode) {
					ActivityUtils.showDialog(OffLine.this, getString(StringIds.download_button), getString(StringIds.download_all), ActivityUtils.DIALOG_RET_DOWNLOAD_ALL, ActivityUtils.DIALOG_RET_DISMISS, null);
				} else {
					downloadAllLinks();
				}
			}

		});

		onlineButton = (ImageButton) findViewById(ViewIds.onlineButton);
		onlineButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				openOnline(); 
			}

		});

		if (isFree) {
			// hide for free
			findViewById(ViewIds.adsContainer).setVisibility(View.GONE);
		}

	}

	/**
	 * Recreates the shared manager if the static field has been cleared, so callers never get
	 * null.
	 */
	public static LinkDownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new LinkDownloadManager();
		}
		return downloadManager;
	}

	/**
	 * Queues a single link for download after the license and storage checks pass. forceUpdate is
	 * kept in copyMode so that a retry from the no Wi-Fi or internal storage dialog repeats the
	 * same kind of download.
	 */
	private void startDownload(long id, boolean forceUpdate) {
		if (!checkLicense(true)) {
			return;
		}
		// ensureStorage returns true on failure, so this returns early when the cache directory
		// could not be prepared.
		if (ensureStorage()) return;
		copyMode = forceUpdate;
		Cursor articleCursor = null;
		try {
			getDownloadManager().resume();
			// Can throw a LocalizedException such as the Wi-Fi required one; showError then offers
			// a dialog carrying this link id, whose answer restarts the download through onResult.
			NetworkUtil.checkConnectivity(this, mobileDisabled);
			Toast.makeText(this, StringIds.requested_download, Toast.LENGTH_SHORT).show();

			articleCursor = database.queryLinkById(id);

			String options = articleCursor.getString(articleCursor.getColumnIndexOrThrow("options"));
			String rootLink = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			queueDownload(id, rootLink, options, forceUpdate);

		} catch (Exception e) {
			showError(OffLine.this, e, Long.valueOf(id));
		} finally {
			if (articleCursor != null && !articleCursor.isClosed()) articleCursor.close();
		}
	}

	/**
	 * Creates the .nomedia marker in the cache directory and returns true only when that fails
	 * with a LocalizedException, after showing the error; any other exception is logged and false
	 * is returned.
	 */
	private boolean ensureStorage() {
		try {
			FileUtils.createNoMediaFile(FileUtils.getCacheDir(this));
		} catch (LocalizedException le) {
			showError(this, le, null);
			return true;			
		} catch (Exception e) {
			Log.e("OffLine", "errore creating .nomedia:" + e.toString());
		}
		return false;
	}

	protected void openOnline() {
		Log.d("OffLine", "Online!");
		Intent viewLinkIntent = new Intent(this, OfflineClasses.getViewLinkContainerClass());		
		viewLinkIntent.putExtra("online_link", "https://www.google.com?complete=0");
		viewLinkIntent.putExtra("title", getString(StringIds.search));
		viewLinkIntent.setAction("OFFLINE_ACTION_VIEW");
		startActivity(viewLinkIntent);
	}

	/**
	 * Deletes the files of one link's folder, then the folder, then resets the link's last update,
	 * last page and stored URLs in the database. Without storage permission it throws the no-cache
	 * error before touching anything.
	 */
	private void deleteFolder(long id, ProgressDialog progress) {
		if (!FileUtils.hasStoragePermission(this)) {
			throw new LocalizedException(StringIds.error_nocache);
		}
		try {
			File dir = NetworkUtil.getItemDir(this, id);
			if (dir.exists()) {
				String[] files = dir.list();
				// Each folder resets the dialog's maximum to its own file count.
				if (progress != null && files.length > 0 && progress.isShowing()) progress.setMax(files.length);
				for (int i = 0; i < files.length; i++) {
					new File(dir, files[i]).delete();
					// A cancel leaves the folder half deleted and skips the database reset below.
					if (cancelled) return;
					// Progress is updated for every file when there are fewer than 100, otherwise
					// every tenth file; with 250 files it is set at 0, 10, and so on up to 240.
					if (progress != null && (files.length < 100 || i % 10 == 0) && progress.isShowing()) progress.setProgress(i);
				}
				dir.delete();
			}
			database.resetLastUpdate(id);
			database.updateLastPage(id, null);
			database.deleteUrls(id);
		} catch (Exception e) {
			Log.e("OffLine", "removeFolder:" + e.toString());
		}

	}

	/**
	 * Builds a SiteItem from the stored options and hands it to the download manager, which
	 * reports through uiHandler. A null URL is skipped without error.
	 */
	private void queueDownload(long id, String url, String options, boolean forceUpdate) {
		if (!FileUtils.hasStoragePermission(this)) {
			throw new LocalizedException(StringIds.error_nocache);
		}

		if (url == null) return;
		DownloadSettings2 params = new DownloadSettings2(options);
		SiteItem si = new SiteItem(id, url, params);
		// The forced update flag from the "use cache" menu item travels as SiteItem.done.
		si.done = forceUpdate;

		si.update = !mobileDisabled;
		
		// Clears the saved last page so the reader does not reopen a page from the previous
		// download.
		database.updateLastPage(id, null);
		getDownloadManager().start(this, uiHandler, si);
		copyMode = false;
	}

	/**
	 * Shows an error. Three LocalizedException codes open two-choice dialogs whose answers return
	 * to onResult with the tag as extra: Wi-Fi required, no cache directory (naming the internal
	 * files directory) and no SD directory. Other errors show their localized or plain message.
	 */
	public void showError(final Context context, final Exception e, final Long tag) {
		String msg = e.getMessage();
		if (e instanceof LocalizedException) {
			LocalizedException le = (LocalizedException) e;
			// The tag is the link id, or -1 for all links, and rides along so the dialog answer
			// can retry the same download.
			if (tag != null) le.setExtra(tag);
			if (le.getCode() == StringIds.error_wifi_required) {
				ActivityUtils.showDialog(OffLine.this, "No Wi-Fi", getString(le.getCode()), ActivityUtils.DIALOG_RET_MOBILE_YES, ActivityUtils.DIALOG_RET_MOBILE_NO, le.getExtra());
				return;
			} else if (le.getCode() == StringIds.error_nocache) {
				File dir = getFilesDir();
				ActivityUtils.showDialog(OffLine.this, null, getString(le.getCode(), dir.getAbsolutePath()), ActivityUtils.DIALOG_RET_INTERNAL_STORAGE, ActivityUtils.DIALOG_RET_DISMISS, le.getExtra());
				return;
			} else if (le.getCode() == StringIds.error_nosddir) {
				ActivityUtils.showDialog(OffLine.this, null, getString(le.getCode()), ActivityUtils.DIALOG_RET_ACCESS_ALL_FILES_YES, ActivityUtils.DIALOG_RET_ACCESS_ALL_FILES_NO, le.getExtra());
				return;
			}
			msg = le.buildMessage(context);
		}
		ActivityUtils.showMessage(context, "Error", msg);
	}

	/**
	 * Starts downloading the links of the current category, or stops all downloads when they are
	 * already running.
	 */
	protected void downloadAllLinks() {		
		if (!checkLicense(true)) {
			return;
		}		
		if (ensureStorage()) return;
		copyMode = false;
		if (!offlineMode) {
			getDownloadManager().resume();
			Cursor c = null;
			try {
				NetworkUtil.checkConnectivity(this, mobileDisabled);
				Toast.makeText(this, StringIds.requested_download, Toast.LENGTH_SHORT).show();

				String filterCat = category; 
				if (filterCat != null && filterCat.equals("...")) filterCat = null;
				c = database.queryLinks(filterCat, sortOrder);
				boolean valid = c.moveToFirst();
				updatePlayButton(true);
				while (valid) {

					long linkId = c.getLong(c.getColumnIndexOrThrow("_id"));
					String rootLink = c.getString(c.getColumnIndexOrThrow("link"));
					String options = c.getString(c.getColumnIndexOrThrow("options"));
					DownloadSettings2 params = new DownloadSettings2(options);
					Long lastUpdate = c.getLong(c.getColumnIndexOrThrow("lastUpdate"));
					// Queues links with updates enabled in their options and links never
					// downloaded yet; a link with a last update and updates disabled is skipped.
					if (params.isUpdateEnabled() || StringUtils.isZero(lastUpdate)) {
						queueDownload(linkId, rootLink, options, false);
					}
					valid = c.moveToNext();
				}

			} catch (Exception e) {
				// The tag -1 marks the error as coming from the all-links download, so onResult
				// calls downloadAllLinks again.
				showError(OffLine.this, e, -1L);
			} finally {
				if (c != null) c.close();
			}

		} else {
			Toast.makeText(this, StringIds.stopping_download, Toast.LENGTH_SHORT).show();
			getDownloadManager().stopAll();
			updatePlayButton(false);
		}

	}

	@Override
	public boolean onMenuItemSelected(int featureId, final MenuItem item) {
		if (item.getItemId() == ViewIds.menuItemAdd) {
			openAddLink();
			return true;
		}
		if (item.getItemId() == ViewIds.menuItemGetLink) {
			// Shows the help dialog; its positive answer is DIALOG_RET_CLEAR_ALL, which sends the
			// delete-all message to uiHandler.
			ActivityUtils.showDialog(OffLine.this, getString(StringIds.updateLink), getString(StringIds.add_help),
					ActivityUtils.DIALOG_RET_CLEAR_ALL, ActivityUtils.DIALOG_RET_DISMISS, null);
			return true;
		}
		if (item.getItemId() == ViewIds.menuItemDummySteps4) {
			downloadAllLinks();
			return true;
		}
		if (item.getItemId() == ViewIds.menuItemCache) {
			// Opens the file browser rooted at the public downloads directory; the chosen path
			// returns under GOT_FOLDER.
			Intent intent = new Intent(OffLine.this, AndroidExplorer.class);
			intent.putExtra("root",
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString());
			startActivityForResult(intent, GOT_FOLDER);
			return true;
		}
		if (item.getItemId() == ViewIds.menuItemAdPref) {
			return openPreferences();
		}
		if (item.getItemId() == ViewIds.menuItemOnline) {
			openOnline();
			return true;
		}
		if (item.getItemId() == ViewIds.menuItemClearCookie) {
			CookieManager.getInstance().removeAllCookies(null);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);

	}

	protected void openAddLink() {
		
		Intent addLinkIntent = new Intent(this, OfflineClasses.getNoteEditClass());
		startActivityForResult(addLinkIntent, 0);
	}

	/**
	 * Sets up the screen: starts the license check and password prompt, loads the layout and
	 * database, builds the list unless a password is still pending, binds the buttons and context
	 * menu, publishes the handler, requests storage permissions and handles a launch shortcut.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("OffLine", "Offline.onCreate");
		try {
			getWindow().getDecorView();
		}
		catch (Exception e) {
			Log.e("OffLine", "Error in getDecorView(): "+e);
		}
		super.onCreate(savedInstanceState);
		Log.d("OffLine", "Offline.onCreate - post savedInstanceState");
		// With retry false this only starts the background license fetch, so startup never waits
		// on the network.
		checkLicense(false);
		askPassword();
		interstitialCounter = 0;
		
		try {
			CookieSyncManager.createInstance(this);
		}
		catch (Exception e) {
			Log.e("OffLine", "error on cookies;"+e.toString());
		}
		setContentView(LayoutIds.main);
		categoryLabel = (TextView)findViewById(ViewIds.categoryLabel);
		
		dateFormat = FileUtils.getPrefString(this, getString(StringIds.pref_date_format), "dd MMM");
		
		try {
		displayParams.maxWidth = getResources().getDisplayMetrics().widthPixels;
		displayParams.maxHeight = getResources().getDisplayMetrics().heightPixels;
		displayParams.scale = getResources().getDisplayMetrics().density;
		}
		catch (Exception e) {
			Log.e("OffLine", "errore updating global param: "+e.toString());
		}
		database = new LinkDatabase(this);
		database.open();
		// When the toolbar buttons are hidden the database is given the preset server, path, user,
		// password and proxy values held in the static fields.
		if (hideToolbarButtons) {
			database.setupLinks(serverHost, serverPath, userName, password, proxyHost, null);
		}

		
		// askPassword has already run, so a set password keeps the list empty until the correct
		// one is entered.
		if (authenticated) {
			refreshList();
		}
		bindButtons();
		mobileDisabled = false;
		registerForContextMenu(getListView());
		offlineMode = false;
		findViewById(ViewIds.progressContainer).setVisibility(View.GONE);
		isActive = true;
		activeUiHandler = uiHandler;
		category = null;
		sortOrder = null;

		NetworkUtil.loadConnectRetries(this);
		requestStoragePermissions(this);
		enableTls();
		handleIntent(getIntent());
		try {
			adjustLayout(getResources().getConfiguration().orientation);
		} 	catch (Exception e) {}
		Log.d("OffLine", "Offline.onCreate - fine.");		
	}

	private void enableTls() {
		try {
			SSLContext.getInstance("TLS");
		} 
		catch (Exception e) {
			Log.e("OffLine", "Error in HackSSL", e);
		}
	}

	
	/**
	 * On API level N and above, asks for read and write external storage together when write
	 * access has not been granted.
	 */
	private void requestStoragePermissions(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Log.d("OffLine", "Check write permission");
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {				
				Log.d("OffLine", "Ask write permission");
				ActivityCompat.requestPermissions(this,
					        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
					        REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
			}
		}
		
	}

	/**
	 * Opens the system screen for all files access of this package; it is reached from the "Yes"
	 * answer of the no SD directory dialog.
	 */
	private void requestFileAccess() {
		Log.d("OffLine", "Ask manage permission");
		
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, REQUEST_CODE_MANAGE_EXTERNAL_STORAGE_PERMISSION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	    if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION) {
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            Toast.makeText(getApplicationContext(), "You grant write external storage permission.", Toast.LENGTH_LONG).show();
	        }
	    }
	    else if (requestCode == REQUEST_CODE_MANAGE_EXTERNAL_STORAGE_PERMISSION) {
	    	 if (grantResults.length > 0) {
	 	            Log.d("OffLine", "REQUEST_CODE_MANAGE_EXTERNAL_STORAGE_PERMISSION: "+grantResults[0]);	 	        
	 	        }
	            else {
		 	        Log.d("OffLine", "REQUEST_CODE_MANAGE_EXTERNAL_STORAGE_PERMISSION: no result");
	            }

	    	 // An empty result counts as denied, so the toast says internal storage will be used.
	    	 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            Toast.makeText(getApplicationContext(), "You grant write external manage permission.", Toast.LENGTH_LONG).show();
		        }else {
		            Toast.makeText(getApplicationContext(), "You denied manage external storage permission. I'll use internal storage", Toast.LENGTH_LONG).show();
		        }
	   	
	    }
	}

	/**
	 * Builds the long-press menu; the numeric item ids are matched by the cases in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		menu.add(0, 7, 0, StringIds.renderLink);
		// A queued site gets "cancel" instead of "download", and the "use cache" item is left out
		// while it is queued.
		boolean running = getDownloadManager().isSiteQueued(info.id);
		if (running) {
			menu.add(0, 8, 0, StringIds.cancelLink);
		} else {
			menu.add(0, 5, 0, StringIds.downloadLink);
		}
		menu.add(0, 4, 0, StringIds.editLink);
		menu.add(0, 12, 0, StringIds.copyLink);
		menu.add(0, 2, 0, StringIds.deleteLink);
		menu.add(0, 6, 0, StringIds.updateLink);
		menu.add(0, 9, 0, StringIds.problemLink);
		menu.add(0, 17, 0, StringIds.credentials);
		menu.add(0, 10, 0, StringIds.browseLocalLink);
		menu.add(0, 14, 0, StringIds.shareLink);
		if (!hideRenameItem) {
			menu.add(0, 13, 0, StringIds.rename);
		}
		menu.add(0, 15, 0, StringIds.browseLink);
		if (!running) {
			menu.add(0, 16, 0, StringIds.use_cache);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("OffLine", "onNewIntent: "+intent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.offline_options, menu);
		
		return true;
	}

	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ActivityUtils.applyConfiguration(this, newConfig);
		super.onConfigurationChanged(newConfig);
		adjustLayout(newConfig.orientation);
		if (adManager != null) {
			adManager.onResume();
		}
	}

	/**
	 * The toolbar buttons are hidden while a menu is open; the close callbacks below show them
	 * again.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		toggleButton.setVisibility(View.INVISIBLE);
		if (!hideToolbarButtons) {
			addButton.setVisibility(View.INVISIBLE);
		}
		if (onlineButton != null) onlineButton.setVisibility(View.INVISIBLE);

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Mode 4 keeps the toggle and online buttons hidden.
		if (!isMode(4)) {
			toggleButton.setVisibility(View.VISIBLE);
		}
		if (!hideToolbarButtons) {
			addButton.setVisibility(View.VISIBLE);
		}
		if (!isMode(4) && onlineButton != null) {
			onlineButton.setVisibility(View.VISIBLE);
		}

		super.onOptionsMenuClosed(menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		if (!isMode(4)) {
			toggleButton.setVisibility(View.VISIBLE);
		}
		if (!hideToolbarButtons) {
			addButton.setVisibility(View.VISIBLE);
		}
		if (!isMode(4) && onlineButton != null) {
			onlineButton.setVisibility(View.VISIBLE);
		}

		super.onPanelClosed(featureId, menu);
	}

	
	/**
	 * True when the static currentMode equals the given value.
	 */
	public static boolean isMode(int mode) {
		return currentMode == mode;
	}

	@Override
	protected void onDestroy() {
		Log.d("OffLine", "OnDestroy Offline");
		// The "stop on exit" preference defaults to true, so downloads are stopped unless the user
		// turned it off.
		if (FileUtils.getPrefBoolean(this, getString(StringIds.pref_stop_on_exit), true)) {
			getDownloadManager().stopAll();
		}
		isActive = false;
		activeUiHandler = null;
		if (database != null) {
			try {
				database.close();
			} catch (Throwable e) {
				Log.e("OffLine", e.toString());
			}
		}
		if (adManager != null) {
			adManager.onDestroy();
			adManager = null;
		}

		super.onDestroy();
	}

	/**
	 * True only for the free build while the feature lock is off.
	 */
	public static boolean isFeatureEnabled() {
		return isFree && !featureLocked;
	}

	
	/**
	 * Sets the toggle icon to pause while downloading and to play otherwise, and keeps offlineMode
	 * equal to the running state.
	 */
	private void updatePlayButton(boolean play) {
		if (play) {
			toggleButton.setImageResource(DrawableIds.ic_btn_gray_pause);
		} else {
			toggleButton.setImageResource(DrawableIds.ic_btn_gray_play);
		}
		offlineMode = play;
	}

	
	/**
	 * Opens the link editor filled with a copy of this link's URL, options, title and category;
	 * the result under code 4 refreshes the list.
	 */
	private void copyLink(long id) {
		Cursor articleCursor = null;
		try {

			articleCursor = database.queryLinkById(id);

			String options = articleCursor.getString(articleCursor.getColumnIndexOrThrow("options"));
			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			String title = articleCursor.getString(articleCursor.getColumnIndexOrThrow("title"));
			String cat = articleCursor.getString(articleCursor.getColumnIndexOrThrow("category"));
			Log.d("OffLine", "Copy link: " + url);

			Intent addLinkIntent = new Intent(this, OfflineClasses.getNoteEditClass());
			addLinkIntent.putExtra("link", url);
			addLinkIntent.putExtra("options", options);
			addLinkIntent.putExtra("title", title);
			addLinkIntent.putExtra("category", cat);

			startActivityForResult(addLinkIntent, 4);
		} catch (Exception e) {
			Log.e("OffLine", "createACopy error: " + e.toString());
		} finally {
			if (articleCursor != null) articleCursor.close();
		}
	}

	/**
	 * Sends the link through the custom export action; if no activity handles it, the exception
	 * leads to a "not found" message.
	 */
	private void exportLink(long id) {
		Cursor articleCursor = null;
		try {

			articleCursor = database.queryLinkById(id);

			String options = articleCursor.getString(articleCursor.getColumnIndexOrThrow("options"));
			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			String title = articleCursor.getString(articleCursor.getColumnIndexOrThrow("title"));
			Log.d("OffLine", "Export link: " + url);

			Intent tintent = new Intent("it.bridelin.offline.action.EXPORT");
			tintent.setType("text/plain");
			tintent.addCategory(Intent.CATEGORY_DEFAULT);
			tintent.putExtra("link", url);
			tintent.putExtra("options", options);
			tintent.putExtra("title", title);
			Log.d("OffLine", "Export url: " + url + " - type:" + tintent.getType() + "action: " + tintent.getAction());
			startActivity(tintent);
		} catch (Exception e) {
			Log.e("OffLine", "Export Pro error: " + e.toString());
			ActivityUtils.showMessage(this, "No Offline Pro", "OffLine PRO not found");
			return;
		} finally {
			if (articleCursor != null) articleCursor.close();
		}
	}

	/**
	 * Shares the link URL with the title as subject; a blank URL raises the no-link error, shown
	 * by showError.
	 */
	private void shareLink(long id) {
		Cursor articleCursor = null;
		try {
			articleCursor = database.queryLinkById(id);

			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			if (StringUtils.isBlank(url)) {
				throw new LocalizedException(StringIds.error_nolink);
			}
			String title = articleCursor.getString(articleCursor.getColumnIndexOrThrow("title"));

			String testUrl = url.toLowerCase();
			if (!(testUrl.startsWith("http") || testUrl.startsWith("file:"))) {
				url = "http://" + url;
			}

			Intent shareLinkIntent = new Intent(Intent.ACTION_SEND);
			shareLinkIntent.setDataAndType(null, "text/plain");
			shareLinkIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			shareLinkIntent.putExtra(Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(shareLinkIntent, "Open link"));
		} catch (Exception e) {
			showError(this, e, null);
		} finally {
			if (articleCursor != null) articleCursor.close();
		}
	}

	/**
	 * Opens the cached start page in an external viewer when it has been downloaded, granting read
	 * access to the content URI on API level N and above; otherwise it offers to download the
	 * link.
	 */
	private void openPage(long id) {
		Cursor articleCursor = null;
		try {
			articleCursor = database.queryLinkById(id);

			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));

			String title = articleCursor.getString(articleCursor.getColumnIndexOrThrow("title"));
			if (NetworkUtil.isCached(this, id, url)) {
				Log.d("OffLine", "link: " + url);
				Intent cont = new Intent(Intent.ACTION_VIEW);

				cont.setDataAndType(NetworkUtil.getCacheUri(this, id, url), "text/html"); 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cont.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Log.d("OffLine", "Type: " + cont.getType());
				startActivity(Intent.createChooser(cont, "Open page"));
			
			} else {
				ActivityUtils.showDialog(this, getString(StringIds.alert_button), getString(StringIds.page_not_downloaded,
						title != null ? title : url), ActivityUtils.DIALOG_RET_RELOAD_LINK, ActivityUtils.DIALOG_RET_DISMISS, id);
			}
		} catch (Exception e) {
			showError(this, e, null);
		} finally {
			if (articleCursor != null) articleCursor.close();
		}
	}

	/**
	 * Runs the action of a long-press menu item for the selected row, using the adapter row id,
	 * which is the link's _id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 7:
			openLink(info.id);
			return true;
		case 5:
			String downloadTitle = database.getLinkTitle(info.id);
			if (adManager != null && downloadTitle != null) {
				adManager.setTag(downloadTitle);
			}
			startDownload(info.id, false);
			return true;
		case 8:
			// The link id is narrowed to int for cancelSite, so ids above the int range would not
			// match.
			getDownloadManager().cancelSite((int) info.id);
			return true;
		case 4:
			Intent editLinkIntent = new Intent(this, OfflineClasses.getNoteEditClass());
			editLinkIntent.putExtra("_id", info.id);
			startActivityForResult(editLinkIntent, NOTE_ITEM);
			return true;
		case 12:
			copyLink(info.id);
			return true;
		case 2:
			String linkTitle = database.getLinkTitle(info.id);
			String msg;
			if (StringUtils.isBlank(linkTitle)) msg = database.getLinkUrl(info.id);
			else msg = linkTitle;
			// Only asks for confirmation; the deletion itself happens in onResult under
			// DIALOG_RET_DELETE_LINK with this id as extra.
			ActivityUtils.showDialog(this, "Delete Link", getString(StringIds.deleteConfirm, msg), ActivityUtils.DIALOG_RET_DELETE_LINK, ActivityUtils.DIALOG_RET_DISMISS, info.id);
			return true;
		case 6:
			Toast.makeText(this, StringIds.requested_update, Toast.LENGTH_SHORT).show();
			// Clears the link's downloaded folder and update data on a worker thread so that the
			// next download fetches it again.
			reloadLink(info.id);
			refreshList();
			return true;
		case 9:
			sendProblemReport(info.id);
			return true;
		case 10:
			openPage(info.id);
			return true;
		case 11:
			exportLink(info.id);
			return true;

		case 17:
			String url = database.getLinkUrl(info.id);

			if (url == null) {
				Toast.makeText(this, StringIds.error_connect, Toast.LENGTH_SHORT).show();
				return true;
			}
			String testUrl = url.toLowerCase();
			if (!(testUrl.startsWith("http") || testUrl.startsWith("file:"))) {
				url = "http://" + url;
			}

			Log.d("OffLine", "Credentials: :" + url);

			Intent viewCredentialsIntent = new Intent(this, OfflineClasses.getViewLinkContainerClass());
			viewCredentialsIntent.putExtra("online_link", url);
			viewCredentialsIntent.putExtra("title", "Set credentials");
			viewCredentialsIntent.putExtra("_id", info.id);

			viewCredentialsIntent.setAction("OFFLINE_ACTION_VIEW_CREDENTIALS");
			// The credentials screen returns the link id under code 9, and onActivityResult then
			// starts its download.
			startActivityForResult(viewCredentialsIntent, 9);
			return true;

		case 15:
			String tempUrlStr = database.getLinkUrl(info.id);

			if (tempUrlStr == null) {
				Toast.makeText(this, StringIds.error_connect, Toast.LENGTH_SHORT).show();
				return true;
			}
			String testUrlStr = tempUrlStr.toLowerCase();
			if (!(testUrlStr.startsWith("http") || testUrlStr.startsWith("file:"))) {
				tempUrlStr = "http://" + tempUrlStr;
			}

			Log.d("OffLine", "Open Online:" + tempUrlStr);

			Intent viewLinkIntent = new Intent(this, OfflineClasses.getViewLinkContainerClass());
			viewLinkIntent.putExtra("online_link", tempUrlStr);
			viewLinkIntent.putExtra("title", "Online Browsing");

			viewLinkIntent.setAction("OFFLINE_ACTION_VIEW");
			startActivity(viewLinkIntent);
			return true;

		case 16:
			// Passing true makes SiteItem.done true for this download.
			startDownload(info.id, true);
			return true;

		case 14:
			shareLink(info.id);
			return true;

		case 13:
			String title = database.getLinkTitle(info.id);
			if (StringUtils.isBlank(title)) {
				title = database.getLinkUrl(info.id).replace("http", "").replace("www", "");
			}
			renameLink(info.id, title);
			return true;

		
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Deletes one link's downloaded folder on a worker thread with a progress dialog, then asks
	 * uiHandler to refresh the list.
	 */
	private void reloadLink(final long id) {
		cancelled = false;
		final ProgressDialog progress = createProgressDialog(1, getString(StringIds.delete));

		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					deleteFolder(id, progress);
				} catch (Throwable e) {
					Log.e("OffLine", e.toString());
				}
				finally {
					 if (progress != null && progress.isShowing()) progress.dismiss();
					 ActivityUtils.sendRefreshMessage(OffLine.this.uiHandler);
				}

			}

		});
		th.start();

	}

	/**
	 * Opens a downloaded link in the app's viewer with its id, options and last read page; a file:
	 * URL is handed to openExternal, and any other undownloaded link gets a dialog offering to
	 * download it.
	 */
	protected void openLink(long id) {
		if (ensureStorage()) {
			return ;
		}
		Cursor articleCursor = null;
		try {
			articleCursor = database.queryLinkById(id);

			String options = articleCursor.getString(articleCursor.getColumnIndexOrThrow("options"));
			String url = articleCursor.getString(articleCursor.getColumnIndexOrThrow("link"));
			String title = articleCursor.getString(articleCursor.getColumnIndexOrThrow("title"));
			String lastPage = articleCursor.getString(articleCursor.getColumnIndexOrThrow("lastpage"));
			// Closed here because the cursor is not needed after these reads; the catch below only
			// closes it again on failure.
			articleCursor.close();

			if (adManager != null) {
				adManager.setTag(title);
			}
			if (NetworkUtil.isCached(this, id, url)) {
				Intent viewLinkIntent = new Intent(this, OfflineClasses.getViewLinkContainerClass());
				viewLinkIntent.putExtra("_id", id);
				viewLinkIntent.putExtra("link", url);
				viewLinkIntent.putExtra("title", title);
				viewLinkIntent.putExtra("options", options);
				viewLinkIntent.putExtra("lastpage", lastPage);
				// Opens the viewer as a new task that may run alongside other viewer tasks.
				viewLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				viewLinkIntent.setAction("OFFLINE_ACTION_VIEW");
				startActivity(viewLinkIntent);
			} else if (url != null && url.startsWith("file:")) {
				openExternal(url);
			} else {

				ActivityUtils.showDialog(this, getString(StringIds.alert_button), getString(StringIds.page_not_downloaded,
						title != null ? title : url), ActivityUtils.DIALOG_RET_RELOAD_LINK, ActivityUtils.DIALOG_RET_DISMISS, id);
			}

		} catch (Exception e) {
			if (articleCursor != null) {
				articleCursor.close();
			}
			showError(this, e, null);
		}
	}

	private void openExternal(String url) {
		Log.d("OffLine", "open external: " + url);
		Intent viewLinkIntent = new Intent(this, OfflineClasses.getViewLinkContainerClass());
		viewLinkIntent.putExtra("external_link", url);
		viewLinkIntent.setAction("OFFLINE_ACTION_VIEW");
		startActivity(viewLinkIntent);
	}

	/**
	 * Handles the launch intent: the export action only logs its link, while a shortcut extra
	 * either starts downloading all links or opens the link whose id is the shortcut text.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("it.bridelin.offline.action.EXPORT".equals(action)) {
			String url = intent.getStringExtra("link");
			Log.d("OffLine", "Import: " + url);
		} else if (intent.getStringExtra("it.bridelin.offline.shortcut") != null) {
			String shortcut = intent.getStringExtra("it.bridelin.offline.shortcut");
			Log.d("OffLine", "Shortcut: " + shortcut);
			if ("download-all".equals(shortcut)) {
				downloadAllLinks();
			} else {
				openLink(Long.valueOf(shortcut));
			}

		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		openLink(id);
	}

	@Override
	protected void onPause() {
		
		if (adManager != null) {
			adManager.onPause();
		}
		super.onPause();
	}

	/**
	 * Reloads the date format preference, keeping the current one when none is set, creates the
	 * upgrade helper once and shows the toolbar buttons again unless mode 4 is active.
	 */
	@Override
	protected void onResume() {
		String useDateFormat = FileUtils.getPrefString(this, getString(StringIds.pref_date_format), null);
		if (useDateFormat != null) {
			dateFormat = useDateFormat;
		}
		Log.d("OffLine", "Offline.resume, countForInterstitial: " + interstitialCounter);
		super.onResume();
		if (adManager == null) {
			adManager = new ProUpgradeHelper(this);
		}
		if (adManager != null) {
			adManager.onResume();
		}
		if (!isMode(4)) {
			toggleButton.setVisibility(View.VISIBLE);
		}
		if (!hideToolbarButtons) {
			addButton.setVisibility(View.VISIBLE);
		}
		if (!isMode(4) && onlineButton != null) {
			onlineButton.setVisibility(View.VISIBLE);
		}
		// At a count of 2 the pro version resets the counter to 0 and the free version lowers it
		// to 1.
		if (interstitialCounter == 2) {
			
			 Log.d("OffLine", "Show interstitial!!!");
			 if (adManager.isProVersion()) {			 
				 interstitialCounter = 0;
			 }
			 else {
				 interstitialCounter--;
			 }
		}
	}

	/**
	 * Receives the answers from ActivityUtils dialogs. extra is the link id given when the dialog
	 * was opened; a negative value means all links and null means no link.
	 */
	@Override
	public void onResult(int status, Long extra, String data) {
		switch (status) {
		case ActivityUtils.DIALOG_RET_MOBILE_YES:
			// The "Yes" answer sets mobileDisabled to true, then retries the download that failed:
			// all links for a negative id, one link otherwise, with its earlier copyMode.
			setWifiOnly(true);
			if(extra != null && extra < 0) downloadAllLinks();
			else if (extra != null) startDownload(extra, copyMode);
			break;
		case ActivityUtils.DIALOG_RET_MOBILE_NO:
			setWifiOnly(false);
			break;
		case ActivityUtils.DIALOG_RET_RELOAD_LINK:
			startDownload(extra, false);
			break;
		case ActivityUtils.DIALOG_RET_DELETE_LINK:
			// The row is deleted and the list refreshed before reloadLink removes the files and
			// resets the rest of the link's data.
			database.deleteLink(extra);
			refreshList();
			reloadLink(extra);
			break;

		case ActivityUtils.DIALOG_RET_CLEAR_ALL:
			ActivityUtils.sendDeleteAllMessage(uiHandler);
			break;
			
		case ActivityUtils.DIALOG_RET_INTERNAL_STORAGE:
			// Points the cache at the app's internal files directory and retries the failed
			// download the same way as the "Yes" answer above.
			FileUtils.putPrefString(this, "cache_dir", getFilesDir().getAbsolutePath());
			if(extra != null && extra < 0) downloadAllLinks();
			else if (extra != null) startDownload(extra, copyMode);
			break;
			
		case ActivityUtils.DIALOG_RET_DOWNLOAD_ALL:
			downloadAllLinks();
			break;


		case ActivityUtils.DIALOG_RET_ACCESS_ALL_FILES_YES:
			requestFileAccess();
			break;

		case ActivityUtils.DIALOG_RET_ACCESS_ALL_FILES_NO:
			// Clears the stored cache directory preference, leaving it as an empty string.
			FileUtils.setEnabled(false);
			// remove pref
			FileUtils.putPrefString(this, "cache_dir", "");
			
			break;

		
		}

	}

	/**
	 * Every result request goes through here: the request code is added as the "requestcode" extra
	 * for the started activity, and a failure to start is shown as a toast instead of being
	 * thrown.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("requestcode", requestCode);
		try {
			Log.d("OffLine", "StartActivityForResult, code: " + requestCode);
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			Log.d("OffLine", "Error in startActivityForResult "+e);
			Toast.makeText(this, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates and shows a horizontal progress dialog. Cancel and the back key set cancelled so the
	 * worker stops, while Hide only closes the dialog and lets the work continue.
	 */
	protected ProgressDialog createProgressDialog(int max, String message) {
		final int MAX_PROGRESS = max;
		final ProgressDialog progress;
		progress = new ProgressDialog(OffLine.this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMessage(message);
		progress.setCancelable(true);
		progress.setMax(MAX_PROGRESS);
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelled = true;
				dialog.dismiss();
			}

		});

		progress.setButton(DialogInterface.BUTTON_POSITIVE, getString(StringIds.hide), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
				dialog.dismiss();
			}

		});

		Log.d("OffLine", "Show progress bar");
		progress.show();
		return progress;
	}
	
	/**
	 * Sets mobileDisabled, which later connectivity checks and SiteItem.update read.
	 */
	private void setWifiOnly(boolean val) {
		mobileDisabled = val;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
	}

}
