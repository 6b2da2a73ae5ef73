/*
 * Checks that DeferredPreferences keeps writes made before initialize in a buffer and answers
 * reads from it with the latest value. After initialize(context) those values land in the
 * "AmazonMobileAds" shared preferences, and later writes go there too.
 */
package com.amazon.device.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeferredPreferencesTest {

    @Test
    public void valuesBufferedBeforeInitializeAreKeptInSharedPreferences() {
        DeferredPreferences preferences = new DeferredPreferences();
        preferences.putString("name", "first");
        // The second put replaces the first, so only "last" is stored.
        preferences.putString("name", "last");
        preferences.putLong("time", 42L);
        assertEquals("last", preferences.getString("name", null));

        Context context = RuntimeEnvironment.getApplication();
        preferences.initialize(context);
        preferences.putInt("count", 3);

        SharedPreferences stored = context.getSharedPreferences("AmazonMobileAds", 0);
        assertEquals("last", stored.getString("name", null));
        assertEquals(42L, stored.getLong("time", 0));
        assertEquals(3, stored.getInt("count", 0));
        // A key never written returns the caller's default.
        assertEquals(7, preferences.getInt("missing", 7));
    }
}
