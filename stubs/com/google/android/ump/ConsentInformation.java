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

    public interface OnConsentInfoUpdateSuccessListener {
        void a();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void a(FormError formError);
    }

    /** Updates the consent information; this stand-in has nothing to fetch and succeeds. */
    public void b(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        success.a();
    }

    /** Whether a consent form is available. */
    public boolean a() {
        return true;
    }

    /** The consent status: 2 required, 3 obtained. */
    public int c() {
        return prefs.getInt("status", 2);
    }

    void obtained() {
        prefs.edit().putInt("status", 3).apply();
    }
}
