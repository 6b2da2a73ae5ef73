/*
 * Extends the common link screen. onCreate shows the extra panel and sets up the pro label, and
 * onResume may install a ProUpgradeHelper as lifecycle listener before the parent's resume runs.
 */
package it.bridelin.offline;

import app.download.ProUpgradeHelper;
import app.download.ViewIds;

import android.os.Bundle;
import android.view.View;

import it.bridelin.offline.common.list.OffLine;

import offline.net.NetworkUtil;

@Deprecated
public class ViewLink extends it.bridelin.offline.common.ViewLink {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(ViewIds.extraPanel).setVisibility(View.VISIBLE);
        ProUpgradeHelper.setupProLabel(this);
    }

    @Override
    protected void onResume() {
        final boolean connected = NetworkUtil.isAllowedNetworkActive(this);
        // A helper is created only when none exists yet, so later resumes keep the first one.
        if ((onlineMode || connected || navMode == 1 || NetworkUtil.shouldSample(5))
                && lifecycleListener == null) {
            lifecycleListener = new ProUpgradeHelper(this);
        }
        super.onResume();
    }

}
