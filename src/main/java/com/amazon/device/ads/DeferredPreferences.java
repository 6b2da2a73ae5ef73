package com.amazon.device.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to serialize up persistent key/value storage values
 * prior to a shared preferences instance being available. Preferences will
 * defer to the shared preference instance when available.
 */
class DeferredPreferences {
	/**
	 * Holds key to PreferenceEntry for writes made before initialize. Once prefs is set, every
	 * read and write goes to prefs and this map is no longer touched.
	 */
	private HashMap pendingValues;
	private SharedPreferences prefs;
	private static DeferredPreferences instance;

	static {
		// Created eagerly, so getInstance never returns null and writes can be buffered before any
		// Context exists.
		instance = new DeferredPreferences();
	}

	private class PreferenceEntry {
		public Class type;
		public Object value;

		public PreferenceEntry(Class type, Object value) {
			this.type = type;
			this.value = value;
		}
	}

	protected DeferredPreferences() {
		this.pendingValues = new HashMap();
	}

	public static DeferredPreferences getInstance() {
		return instance;
	}

	/**
	 * Initializes this preferences instance with the provided context.
	 * @param context The context used for accessing the shared preferences.
	 */
	public void initialize(Context context) {
		// A null context leaves the instance buffering, and a later call can still initialize it.
		if (context == null) {
			return;
		}

		// Only the first non-null context takes effect. Later calls are ignored.
		if (prefs == null) {
			prefs = context.getSharedPreferences("AmazonMobileAds", 0);
			// prefs is assigned before the replay so each put* call takes the commit branch.
			// Otherwise the values would go back into this map and be lost when it is nulled.
			for (Map.Entry<String, PreferenceEntry> kv : (Set<Map.Entry<String, PreferenceEntry>>) this.pendingValues.entrySet()) {
				PreferenceEntry prefEntry = kv.getValue();
				if (prefEntry.type == String.class) {
					putString(kv.getKey(), (String) prefEntry.value);
				} else if (prefEntry.type == Long.class) {
					putLong(kv.getKey(), (Long) prefEntry.value);
				} else if (prefEntry.type == Integer.class) {
					putInt(kv.getKey(), (Integer) prefEntry.value);
				}
			}

			// A later put for the same key before initialization replaces the earlier entry, so
			// only the last value and type are replayed.
			this.pendingValues = null;
		}
	}

	/**
	 * Retrieve an integer value from the preferences where available, or
	 * fallback to the default value.
	 *
	 * @param key The key for which an integer value will be returned.
	 * @param defaultValue The value to be returned if the key is not found in prefs.
	 * @return The int for the given key, or the default value if not found.
	 */
	public int getInt(String key, int defaultValue) {
		if (this.prefs == null) {
			PreferenceEntry entry = (PreferenceEntry) this.pendingValues.get(key);
			if (entry == null) {
				return defaultValue;
			} else {
				// Reading a key with a different type than it was stored with throws
				// ClassCastException, both here and from SharedPreferences.
				return (Integer) entry.value;
			}
		}

		return this.prefs.getInt(key, defaultValue);
	}

	/**
	 * Retrieve a long value from the preferences where available, or
	 * fallback to the default value.
	 *
	 * @param key The key for which a long value will be returned.
	 * @param defaultValue The value to be returned if the key is not found in preferences.
	 * @return The long for the given key, or the default value if not found.
	 */
	public long getLong(String key, long defaultValue) {
		if (this.prefs == null) {
			PreferenceEntry entry = (PreferenceEntry) this.pendingValues.get(key);
			if (entry == null) {
				return defaultValue;
			} else {
				return (Long) entry.value;
			}
		}

		return this.prefs.getLong(key, defaultValue);
	}

	/**
	 * Retrieve a string value from the preferences where available, or
	 * fallback to the default value.
	 *
	 * @param key The key for which a string value will be returned.
	 * @param defaultValue The value to be returned if the key is not found in preferences.
	 * @return The String for the given key, or the default value if not found.
	 */
	public String getString(String key, String defaultValue) {
		if (this.prefs == null) {
			PreferenceEntry entry = (PreferenceEntry) this.pendingValues.get(key);
			if (entry == null) {
				return defaultValue;
			} else {
				return (String) entry.value;
			}
		}

		return this.prefs.getString(key, defaultValue);
	}

	/**
	 * Store an integer value for a particular key.
	 *
	 * @param key The key for which the integer value will be set.
	 * @param value The value to be stored.
	 */
	public void putInt(String key, int value) {
		if (this.prefs == null) {
			PreferenceEntry entry = new PreferenceEntry(Integer.class, value);
			this.pendingValues.put(key, entry);
		} else {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putInt(key, value);
			// commit() writes synchronously, so every put blocks the caller until the value is
			// stored.
			editor.commit();
		}

	}


	/**
	 * Store a long value for a particular key.
	 *
	 * @param key The key for which the long value will be set.
	 * @param value The value to be stored.
	 */
	public void putLong(String key, long value) {
		if (this.prefs == null) {
			PreferenceEntry entry = new PreferenceEntry(Long.class, value);
			this.pendingValues.put(key, entry);
		} else {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	/**
	 * Store a string value for a particular key.
	 *
	 * @param key The key for which the string value will be set.
	 * @param value The value to be stored.
	 */
	public void putString(String key, String value) {
		if (this.prefs == null) {
			PreferenceEntry entry = new PreferenceEntry(String.class, value);
			this.pendingValues.put(key, entry);
		} else {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}
	}
}
