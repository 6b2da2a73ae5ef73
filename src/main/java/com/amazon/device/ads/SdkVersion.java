package com.amazon.device.ads;

/**
 * Class used to provide the version string of the SDK.
 */
abstract class SdkVersion {
    private static String VERSION = "5.1.10";
    private static String SDK_NAME_PREFIX = "amznAdSDK-android-";

    private static String cachedSdkVersion = null;
    /**
     * Returns the base version of the SDK, marked with "(DEV)" for development builds.
     *
     * @return String representing the SDK version.
     */
    public static String getBaseVersion() {
        // A null or empty VERSION yields "(DEV)". A version ending in "x", e.g. "5.1.x", becomes
        // "5.1.x(DEV)", while "5.1.10" is returned unchanged.
        String base = SdkVersion.VERSION != null && !SdkVersion.VERSION.equals("")
                ? SdkVersion.VERSION : "(DEV)";

        if (base.endsWith("x")) {
            base += "(DEV)";
        }
        return base;
    }

    /**
     * Returns the SDK version including the SDK name prefix. The value is cached to avoid paying
     * the cost of string concatenation for every call
     *
     * @return String representing the SDK version.
     */
    public static String getSdkVersion() {
    	// This check is unsynchronized. Concurrent first calls may each build the string, but they
    	// produce the same value, e.g. "amznAdSDK-android-5.1.10".
    	if (cachedSdkVersion == null) {
    		cachedSdkVersion = SDK_NAME_PREFIX + SdkVersion.getBaseVersion();
    	}
    	return cachedSdkVersion;
    }
}
