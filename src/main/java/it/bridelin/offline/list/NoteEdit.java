/*
 * Free-edition note editor. On create it sets up the pro label when OffLine.isFree. On resume it
 * creates the MyAdAmazonAdMob helper once, and only if the feature is enabled, before the base
 * resume runs.
 */
package it.bridelin.offline.list;

import app.download.ProUpgradeHelper;

import android.content.res.Configuration;
import android.os.Bundle;

import it.bridelin.offline.MyAdAmazonAdMob;

public class NoteEdit extends it.bridelin.offline.common.list.NoteEdit {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, the existing helper is resumed again. Nothing happens if
        // none was created.
        if (lifecycleHelper != null)
            lifecycleHelper.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (OffLine.isFree) {
            ProUpgradeHelper.setupProLabel(this);
        }
    }

    @Override
    protected void onResume() {
        if(lifecycleHelper == null) {
            if ( OffLine.isFeatureEnabled()) {
                lifecycleHelper = new MyAdAmazonAdMob(this);
            }
        }
        super.onResume();
    }
}
