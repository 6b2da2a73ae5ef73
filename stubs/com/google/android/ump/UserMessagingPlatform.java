/*
 * Stand-in for Google's User Messaging Platform (not served by the registries here): only the
 * members that the free OffLine screen calls, under the names it calls them by.
 */
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void a(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void b(FormError formError);
    }

    /** The consent information of this app. */
    public static ConsentInformation a(Context context) {
        return new ConsentInformation(context);
    }

    /** Loads the consent form. */
    public static void b(Context context, OnConsentFormLoadSuccessListener success,
            OnConsentFormLoadFailureListener failure) {
        success.a(new ConsentForm(new ConsentInformation(context)));
    }
}
