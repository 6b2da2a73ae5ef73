/*
 * Sends the current ad id to the "ping" path and ignores the response. Unlike BaseSisRequest, its
 * query carries only the ad id.
 */
package com.amazon.device.ads;

import org.json.JSONObject;

class SisPingRequest implements AdRequest2
{
    private static final Metrics.MetricType PING_METRIC;
    private final String adId;
    private final AdConfiguration adConfig;
    
    static {
        PING_METRIC = Metrics.MetricType.SIS_LATENCY_PING;
    }
    
    public SisPingRequest(final AdConfiguration adConfig, final String adId) {
        this.adId = adId;
        this.adConfig = adConfig;
    }
    
    @Override
    public AdConfiguration getAdConfig() {
        return this.adConfig;
    }
    
    @Override
    public String getName() {
        return "SISPingRequest";
    }
    
    @Override
    public Metrics.MetricType getMetric() {
        return SisPingRequest.PING_METRIC;
    }
    
    @Override
    public String getPath() {
        return "ping";
    }
    
    @Override
    public String getQueryString() {
        // A debug override takes precedence over the id given at construction.
        final String debugAdId = DebugProperties.getString("debug.adid", this.adId);
        String s;
        if (debugAdId == null) {
            AdLog.warn("SISPingRequest", "AmazonDeviceId is null");
            // With no id, a warning is logged and a null query string is returned.
            s = null;
        }
        else {
            // The id is inserted without URL encoding, so an id "abc" yields "adId=abc".
            s = String.format("adId=%s", debugAdId);
        }
        return s;
    }
    
    @Override
    public void parseResponse(final JSONObject jsonObject) {
    }
}
