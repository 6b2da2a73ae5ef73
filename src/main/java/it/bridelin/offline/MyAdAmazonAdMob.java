package it.bridelin.offline;

import android.app.Activity;

import app.download.ProUpgradeHelper;

/**
 * Stand-in for the free build's ad delegate: the ad networks behind it are not part of this
 * build, so it shows no ads and keeps the lifecycle hooks of ProUpgradeHelper.
 */
public class MyAdAmazonAdMob extends ProUpgradeHelper {

    public MyAdAmazonAdMob(Activity activity) {
        super(activity);
    }
}
