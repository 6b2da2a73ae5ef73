/*
 * Common base for requests that describe the device and app as a query string. Subclasses pass a
 * name, metric and path, and getQueryString() builds "key=value" pairs from AdConfiguration,
 * AdIdentity and AdContextHolder. Pairs are joined with "&", and pairs whose values are null or
 * whose conditions are false are left out.
 */
package com.amazon.device.ads;

abstract class BaseSisRequest implements AdRequest2
{
    private final AdConfiguration adConfig;
    private final AdContextHolder appInfo;
    private final AdIdentity deviceInfo;
    private final Metrics.MetricType metric;
    private final String path;
    private final String requestName;
    
    protected BaseSisRequest(final String requestName, final Metrics.MetricType metric, final String path, final AdConfiguration adConfig, final AdIdentity deviceInfo, final AdContextHolder appInfo) {
        this.requestName = requestName;
        this.metric = metric;
        this.path = path;
        this.adConfig = adConfig;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
    }
    
    /**
     * Adds an "&"-prefixed pair only when the value is not null.
     */
    private static void appendParam(final StringBuilder sb, final String s, final String s2) {
        appendKeyValueIfNotNull(sb, s, s2, false);
    }
    
    private static void appendKeyValueIfNotNull(final StringBuilder sb, final String s, final String s2, final boolean b) {
        appendKeyValue(sb, s, s2, s2 != null, b);
    }
    
    /**
     * Adds an "&"-prefixed pair only when the flag is true, whatever the value.
     */
    private static void appendKeyValueIf(final StringBuilder sb, final String s, final String s2, final boolean b) {
        appendKeyValue(sb, s, s2, b, false);
    }
    
    /**
     * b decides whether anything is appended, and b2 drops the leading "&" for the first pair.
     * Values are appended as given, so callers must URL-encode them first.
     */
    private static void appendKeyValue(final StringBuilder sb, final String s, final String s2, final boolean b, final boolean b2) {
        if (b) {
            String s3;
            if (b2) {
                s3 = "";
            } else {
                s3 = "&";
            }
            sb.append(String.format("%s%s=%s", s3, s, s2));
        }
    }
    
    /**
     * Builds the JSON text from AdIdentity's static make, model, os and osVersion;
     * getQueryString() URL-encodes it before sending.
     */
    public static String getDeviceInfoJson() {
        return String.format("{\"make\":\"%s\",\"model\":\"%s\",\"os\":\"%s\",\"osVersion\":\"%s\"}", AdIdentity.getMake(), AdIdentity.getModel(), AdIdentity.getOs(), AdIdentity.getOsVersion());
    }
    
    @Override
    public AdConfiguration getAdConfig() {
        return this.adConfig;
    }
    
    @Override
    public String getName() {
        return this.requestName;
    }
    
    @Override
    public String getQueryString() {
        final StringBuilder sb = new StringBuilder();
        // Only dt is written without a leading "&". If the device type is null it is skipped, and
        // the string then begins with "&app=...".
        appendKeyValueIfNotNull(sb, "dt", AdIdentity.getDeviceType(), true);
        appendParam(sb, "app", this.adConfig.getAppType());
        appendParam(sb, "aud", this.adConfig.getAuthDomain());
        // User agent, device JSON and package name are encoded here; the hashed ids are appended
        // unencoded.
        appendParam(sb, "ua", AdUtils.urlEncode(AdIdentity.getUserAgent()));
        appendParam(sb, "dinfo", AdUtils.urlEncode(getDeviceInfoJson()));
        appendParam(sb, "pkg", AdUtils.urlEncode(this.appInfo.getPackageName()));
        appendParam(sb, "sha1_mac", this.deviceInfo.getMacSha1());
        appendParam(sb, "sha1_serial", this.deviceInfo.getSerialSha1());
        appendParam(sb, "sha1_udid", this.deviceInfo.getUdidSha1());
        // The bad-id markers appear only when true. For example, a bad MAC adds "&badMac=true",
        // and nothing is added otherwise.
        appendKeyValueIf(sb, "badMac", "true", this.deviceInfo.isMacBad());
        appendKeyValueIf(sb, "badSerial", "true", this.deviceInfo.isSerialBad());
        appendKeyValueIf(sb, "badUdid", "true", this.deviceInfo.isUdidBad());
        return sb.toString();
    }
    
    @Override
    public Metrics.MetricType getMetric() {
        return this.metric;
    }
    
    @Override
    public String getPath() {
        return this.path;
    }
}
