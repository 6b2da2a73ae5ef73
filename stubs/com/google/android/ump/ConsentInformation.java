/*
 * Stand-in for Google's User Messaging Platform (not served by the registries here): the consent
 * status is kept in the app's preferences, 2 (required) until the form has been dismissed once,
 * then 3 (obtained).
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    static final String PREFS = "ump_consent";
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The consent statuses this stand-in gives. */
    public interface ConsentStatus {
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    /** Updates the consent information; this stand-in has nothing to fetch and succeeds. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        success.onConsentInfoUpdateSuccess();
    }

    /** Whether a consent form is available. */
    public boolean isConsentFormAvailable() {
        return true;
    }

    /** The consent status: 2 required, 3 obtained. */
    public int getConsentStatus() {
        return prefs.getInt("status", ConsentStatus.REQUIRED);
    }

    void obtained() {
        prefs.edit().putInt("status", ConsentStatus.OBTAINED).apply();
    }
}
