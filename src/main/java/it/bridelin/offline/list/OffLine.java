/*
 * Free-edition list activity. onCreate starts a consent request, runs the base setup, sets the pro
 * label and counts one use. Rename and several menu items open BuyView with an animation id. The
 * consent form is loaded and shown through the User Messaging Platform, and is reloaded after each
 * dismissal. An ad manager is created on resume when the feature is enabled.
 */
package it.bridelin.offline.list;

import app.download.AnimatorIds;
import app.download.ProUpgradeHelper;
import app.download.StringIds;
import app.download.ViewIds;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import it.bridelin.offline.BuyView;
import it.bridelin.offline.MyAdAmazonAdMob;

public class OffLine extends it.bridelin.offline.common.list.OffLine {

    /**
     * Set when a form loads. onPrepareOptionsMenu shows the consent menu item only once this is
     * non-null.
     */
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;

    public OffLine() {
        super();
        // Questa e' la versione free
        isFree = true;
        // featureLocked starts false for each instance, and checkFrequentUse may set it to true.
        featureLocked = false;
    }

    private void checkFrequentUse(){
        try {
            SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
            // The stored counter defaults to 60 when absent and is decremented on every call.
            int allowedUse = prefs.getInt("frequentuse", 60);
            allowedUse--;

            Log.d("OffLine", "Usage: "+allowedUse);
            // This locks the first two calls after install: 60 becomes 59 and 59 becomes 58, both
            // above 57. The third call yields 57 and does not lock.
            if(allowedUse > 57)
                featureLocked = true;

            // When the counter drops below zero, the buy screen opens and the counter resets to
            // 30. Stored 0 becomes -1 here, and the screen opens again 31 calls later.
            if(allowedUse < 0 )  {
                launchBuyView(AnimatorIds.frequentUse);
                allowedUse = 30;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("frequentuse", allowedUse);
            // commit writes synchronously. Any Throwable in this method is only logged, so a
            // failure leaves the stored count unchanged.
            editor.commit();
        }catch(Throwable t){
            Log.e("OffLine", "checkFrequentUse error: "+t.toString());
        }
    }


    /**
     * On a successful update, the form is loaded in forced mode only when
     * consentInformation.isConsentFormAvailable() is true. On failure the error is only logged.
     */
    private void requestConsentInfo() {
        Log.d("OffLine", "CHECK GDPR Policy!!!");
        // Set tag for underage of consent. false means users are not underage.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Kept in a field because loadConsentForm and its listeners read the consent status from
        // it.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.isConsentFormAvailable()) {
                            loadConsentForm(true);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e("OffLine", "Error in OnConsentInfoUpdateFailureListener: "+formError.getMessage());
                    }
                }
        );
    }

    private void launchBuyView(int animationId){
        try{
            Intent myIntent = new Intent(this, BuyView.class);
            // The animation id travels to BuyView as the resourceId extra. Any exception from
            // starting the activity is passed to showError.
            myIntent.putExtra("resourceId", animationId);
            startActivity(myIntent);
        }catch(Exception ex){
            showError(this, ex, null);
        }
    }

    /**
     * With force true, the form is shown only while getConsentStatus() returns REQUIRED. With
     * force false, as from the menu, it is always shown.
     */
    public void loadConsentForm(boolean force) {
        // Load the consent form
        Log.d("OffLine", "GDPR - loadForm");
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentFormLoaded) {
                        // Consent form loaded successfully.
                        Log.d("OffLine", "GDPR - getConsentStatus: " + consentInformation.getConsentStatus());
                        // Stored before the status check, so the consent menu item becomes
                        // available even when the form is not shown now.
                        OffLine.this.consentForm = consentFormLoaded;
                        // Shown when consent is required (status 2) or when not forced
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || !force) {
                            consentForm.show(OffLine.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            // Consent form dismissed.
                                            Log.d("OffLine", "GDPR - onConsentFormDismissed");
                                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                                Log.d("OffLine", "Consent for Ads obtained");
                                            } else {
                                                Log.d("OffLine", "GDPR - consent NOT OBTAINED");
                                            }
                                            // After every dismissal the form is reloaded in forced
                                            // mode. It is shown again only while the status stays
                                            // REQUIRED, so the cycle ends once consent is no
                                            // longer required or a load fails.
                                            loadConsentForm(true);
                                        }
                                    }
                            );
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.e("OffLine", "Error in onConsentFormLoadFailure: "+formError.getMessage());
                    }
                }
        );
    }

    @Override
    protected void renameLink(long id, String oldname) {
        // In this edition renaming opens the buy screen with the proFeature animation instead of
        // renaming the link.
        launchBuyView(AnimatorIds.proFeature);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each stage is timed by resetting lTimeLife and logging the elapsed milliseconds since
        // the last reset.
        long lTimeLife = System.currentTimeMillis();

        // The consent request starts before super.onCreate, and its outcome arrives later through
        // the listeners.
        requestConsentInfo();

        super.onCreate(savedInstanceState);
        Log.d("OffLine", "super.oncreate:"+(System.currentTimeMillis()-lTimeLife));
        lTimeLife = System.currentTimeMillis();
        ProUpgradeHelper.setupProLabel(this);
        Log.d("OffLine", "init view:"+(System.currentTimeMillis()-lTimeLife));
        lTimeLife = System.currentTimeMillis();
        // Runs once per onCreate, so each creation of the activity counts as one use.
        checkFrequentUse();
        Log.d("OffLine", "End:"+(System.currentTimeMillis()-lTimeLife));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 11, Menu.NONE, StringIds.contextItemTitle);
    }

    @Override
    protected void onDestroy() {
        Log.d("OffLine", "OnDestroy Offline with ads");
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Buy uses the purchase animation, while upgrade and unlock both use proFeature. Consent
        // loads the form unforced, so it is shown whatever the status.
        if(item.getItemId() == ViewIds.menuBuy ){
            launchBuyView(AnimatorIds.purchase);
            return true;
        } else if(item.getItemId() == ViewIds.menuUpgrade){
            launchBuyView(AnimatorIds.proFeature);
            return true;
        } else if(item.getItemId() == ViewIds.menuUnlock ){
            launchBuyView(AnimatorIds.proFeature);
            return true;
        } else if(item.getItemId() == ViewIds.menuConsent ){
            loadConsentForm(false);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.d("OffLine", ">> onCreateOptionsMenu");

        // The item is only made visible here, never hidden. Returning true keeps the menu
        // displayed.
        if (consentForm != null) {
        menu.findItem(ViewIds.menuConsent).setVisible(true);
        }

        return true;
    }

    @Override
    protected void onResume() {
        Log.d("OffLine", "SHOW AD:"+isFree);
        // adManager is created at most once per activity and only when isFeatureEnabled() is true.
        // It is assigned before super.onResume runs.
        if(adManager == null) {
            if (isFeatureEnabled()) {
                Log.d("OffLine", "New delegate MyAdAmazonAdMob:");
                adManager = new MyAdAmazonAdMob(this);
            }
        }
        super.onResume();
    }


}
