/*
 * Asks the service for an ad id through the "generate_did" path. A non-empty adId in the response
 * is stored through AdConfiguration.setAdId().
 */
package com.amazon.device.ads;

import org.json.JSONObject;

class SisGenerateDidRequest extends BaseSisRequest
{
    private static final Metrics.MetricType METRIC;
    /**
     * Kept here because the base class holds its configuration privately.
     */
    private final AdConfiguration adConfig;
    
    static {
        METRIC = Metrics.MetricType.SIS_LATENCY_REGISTER;
    }
    
    public SisGenerateDidRequest(final AdConfiguration adConfig, final AdIdentity adIdentity, final AdContextHolder adContextHolder) {
        super("SISGenerateDIDRequest", SisGenerateDidRequest.METRIC, "generate_did", adConfig, adIdentity, adContextHolder);
        this.adConfig = adConfig;
    }
    
    @Override
    public void parseResponse(final JSONObject jsonObject) {
        final String adId = JsonUtils.getString(jsonObject, "adId", "");
        // A missing key falls back to "", so an absent or empty id leaves the configuration
        // untouched.
        if (adId.length() > 0) {
            this.adConfig.setAdId(adId);
        }
    }
}
