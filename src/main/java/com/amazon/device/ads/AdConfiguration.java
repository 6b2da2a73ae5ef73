/*
 * Holds the ad settings a caller configures: ad id, app key, app type, auth domain and test mode.
 * Ad id and auth domain are written to DeferredPreferences when they change, and load() reads them
 * back. The getters for ad id, app id and test mode pass the field as the fallback to a
 * DebugProperties lookup.
 */
package com.amazon.device.ads;

class AdConfiguration
{
    private String adId;
    private String appKey;
    private String appType;
    private String authDomain;
    private DeferredPreferences preferences;
    /**
     * Set only by setAuthDomain() when the domain actually changes; setAdId() assigns it false.
     */
    private boolean settingsChanged;
    private boolean testMode;
    
    public AdConfiguration() {
        // Defaults used until setters or load() replace them; "3p" matches the fallback load()
        // uses for the stored domain.
        this.appType = "app";
        this.authDomain = "3p";
        this.preferences = DeferredPreferences.getInstance();
    }
    
    public void setTestMode(final boolean testMode) {
        this.testMode = testMode;
    }
    
    public String getAdId() {
        return DebugProperties.getString("debug.adid", this.adId);
    }
    
    public String getAppId() {
        return DebugProperties.getString("debug.appid", this.appKey);
    }
    
    public String getAppType() {
        return this.appType;
    }
    
    public String getAuthDomain() {
        return this.authDomain;
    }
    
    public boolean isTestMode() {
        return DebugProperties.getBoolean("debug.testmode", this.testMode);
    }
    
    /**
     * s must not be null, since s.equals() would throw NullPointerException; an unchanged id skips
     * the preference write and the AdIdManager update.
     */
    public void setAdId(final String s) {
        if (!s.equals(this.adId)) {
            this.preferences.putString("amzn-ad-id", s);
            this.adId = s;
            AdIdManager.getInstance().setAdId(s);
        }
         this.settingsChanged = false;
    }
    
    public void setAppKey(final String s) {
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("Application Key must not be null or empty.");
        }
        // The key is stored URL-encoded, so getAppId() returns the encoded form.
        this.appKey = AdUtils.urlEncode(s);
    }
    
    public void setAuthDomain(final String authDomain) {
        if (authDomain == null) {
            throw new IllegalArgumentException();
        }
        if (!authDomain.equals(this.authDomain)) {
            this.authDomain = authDomain;
            this.settingsChanged = true;
            this.preferences.putString("amzn-ad-auth-domain", authDomain);
        }
    }
    
    public void load() {
        // Assigned directly rather than through setAdId(), so restoring the id neither writes it
        // back nor notifies AdIdManager.
        this.adId = this.preferences.getString("amzn-ad-id", null);
        // A stored domain that differs from the current one marks settingsChanged and is written
        // back to the same key; an equal one changes nothing.
        this.setAuthDomain(this.preferences.getString("amzn-ad-auth-domain", "3p"));
    }
    
    public boolean isSettingsChanged() {
        return this.settingsChanged;
    }
}
