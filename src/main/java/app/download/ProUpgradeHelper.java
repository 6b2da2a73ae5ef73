/*
 * Connects a clickable panel to a store page and holds an Activity for screen hooks. setupProLabel
 * is static and needs only an activity whose layout has extraPanel; a tap calls openMarket, which
 * starts a view intent and logs any failure. onResume, onPause and onDestroy have empty bodies,
 * and isProVersion returns false.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import it.bridelin.offline.common.list.OffLine;

public class ProUpgradeHelper {
	/**
	 * Static, so every instance shares it; setTag on one instance replaces it for all.
	 */
	protected static String tag;

    

	protected Activity activity;
	


	public ProUpgradeHelper(Activity activity){
		this.activity = activity;
		
	}
	
	
	/**
	 * Acts only when OffLine.isFree is true and hideRenameItem is false. Tapping extraPanel then
	 * opens the store page.
	 */
	public static void setupProLabel(final Activity activity){
		if (OffLine.isFree && !OffLine.hideRenameItem) { 
            Log.d("OffLine","Setup PRO label");
            
            // findViewById returns null when the layout lacks this view, and the next line would
            // then throw NullPointerException.
            View proLabel = activity.findViewById(ViewIds.extraPanel);
            proLabel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openMarket(activity);
					
				}
			});
        }
	}
	
	public void onResume(){
	
		
	}

	public void detach(){
		this.activity = null;
	}

	public void setTag(String tag) {
		ProUpgradeHelper.tag = tag;
		
	}

	/**
	 * Any exception from startActivity, such as no app handling the market scheme, is caught and
	 * only logged, so the caller never sees it.
	 */
	public static void openMarket(Context ctx){
		try {  
            // Start the Intent  
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,   
                    Uri.parse("market://details?id=com.example.app.pro"))); 
            
        } catch (Exception e) {  
        	
        	Log.e("OffLine", "No intent to handle market");
        	
            
        } 
	}

	public void onPause() {

	}

	public void onDestroy() {
		
	}


	public boolean isProVersion() {
		return false;
	}

	

}
