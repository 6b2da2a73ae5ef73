package com.amazon.device.ads;

/**
 * Component that controls sending requests to SIS.
 */
class SisCheckin {

	/**
	 * Both the in-memory value and the stored value use 0 to mean "never checked in". As a result,
	 * getLastCheckinTime re-reads preferences on every call until a check-in is stored.
	 */
	private final h_2 adContext;
	private final P_2 settings;
	private final k_2 identity;
	private final DeferredPreferences preferences;

	private long lastCheckinTime;

	public SisCheckin(final h_2 adContext, final k_2 identity,
                final P_2 settings) {
		this.adContext = adContext;
		this.identity = identity;
		this.settings = settings;
		this.preferences = DeferredPreferences.getInstance();
	}

	private long getLastCheckinTime() {
		if (lastCheckinTime == 0) {
			lastCheckinTime = preferences.getLong("amzn-ad-sis-last-checkin", 0);
		}
		return lastCheckinTime;
	}

	/**
	 * Updates the cached field and the persisted value together, so a new instance starts from the
	 * same timestamp.
	 */
	private void setLastCheckinTime(long lastCheckinTimeStamp) {
		lastCheckinTime = lastCheckinTimeStamp;
		preferences.putLong("amzn-ad-sis-last-checkin", lastCheckinTimeStamp);
	}

	/**
	 * Force a SIS init request, this call does not wait for the device check in
	 */
	protected void sendInitRequest() {
		final T_2 request = new T_2(settings, settings.b());
		final SisRequest task = new SisRequest(request);
		task.executeAsync();
	}

	/**
	 * Force a SIS register request, this call does not wait for the device check in
	 */
	protected void sendRegisterRequest() {
		final S_2 request = new S_2(settings, identity, adContext);
		final SisRequest task = new SisRequest(request);
		task.executeAsync();
	}

	/**
	 * Check in with the SIS server
	 */
	public synchronized void checkin() {
		long currentTime = System.currentTimeMillis();
		if (settings.b() == null) {
			// No ad ID yet
			setLastCheckinTime(currentTime);
			sendRegisterRequest();
		} else {
			// Have an ad ID, check if update or init are needed (at most once a day unless settings changed)
			if (((currentTime - getLastCheckinTime()) > 86400000L)
					|| settings.k()) {
				// The time is stored before the requests are sent, so a request that fails is not
				// retried until the window passes again.
				setLastCheckinTime(currentTime);
				sendUpdateRequest();
				sendInitRequest();
			}
		}
	}

    /**
     * Force a SIS update request, this call does not wait for the device check in
     */
    protected void sendUpdateRequest() {
        final W_2 task = new W_2(settings, identity, adContext, settings.b());
        final SisRequest request = new SisRequest(task);
        request.executeAsync();
    }
}
