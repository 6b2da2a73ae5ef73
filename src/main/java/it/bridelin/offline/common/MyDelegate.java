/*
 * Base delegate attached to an Activity, with empty lifecycle hooks and no interstitial. Its
 * static helpers make the extra panel open a market details page.
 */
package it.bridelin.offline.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.download.ViewIds;
import it.bridelin.offline.common.list.OffLine;

public class MyDelegate {
	
	/**
	 * Static, so the last title reported by any instance is shared by all of them.
	 */
	protected static String title;
	
	protected Activity activity;
	
	public MyDelegate(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * When ads are shown outside Kindle, the layout must contain ViewIds.extraPanel. Otherwise
	 * findViewById returns null and setOnClickListener throws.
	 */
	public static void initView(final Activity activity) {
		if (OffLine.isFree && OffLine.hideRenameItem == false) {
			Log.d("OffLine", "Setup PRO label");
			View moreFunctionsView = activity.findViewById(ViewIds.extraPanel);
			moreFunctionsView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendMarketIntent(activity);
				}
			});
		} 
	}
	
	/**
	 * Any exception from startActivity, such as no app being able to handle the market URI, is
	 * logged and swallowed.
	 */
	public static void sendMarketIntent(Context context) {
		try {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.bridelin.offlinepro"));
			context.startActivity(marketIntent);
		} catch (Exception e) {
			Log.e("OffLine", "No intent to handle market");
		}
	}
	
	public void changeOrientation() {
		
	}
	
	public void destroy() {

		// Drops the Activity reference so this delegate no longer holds it after teardown.
		activity = null;
	}
	
	public void onTitleChanged(String title) {
		MyDelegate.title = title;
	}
	
	public void pause() {

	}
	
	public void resume() {
	}

	public boolean showInterstitial() {
		return false;
	}
	
}
