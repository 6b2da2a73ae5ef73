package com.amazon.device.ads;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to SIS
 */
class SisRequest {

    private final q_2 request;
    /**
     * This holds request.b() and is passed as the first argument to each t_2 call here. The
     * address actually posted to is built by buildUrl.
     */
    private final String url;
	/**
	 * The same limit applies separately to connecting and to each socket read, so one call can
	 * take longer than 20 s in total.
	 */
	private static int timeoutMs = 20000;


    public SisRequest(final q_2 request) {
       this.request = request;
       this.url = request.b();
    }

    /**
     * Main method which issues the HTTP request and interprets the response
     */
    protected void run()
    {
    	String query = buildUrl();
    	t_2.c(url, "Sending: %s", query);

    	String sisResponse = postRequest(query);
    	if (sisResponse == null) {
    		return;
    	}

		JSONObject root;
		try {
			root = new JSONObject(sisResponse);
		} catch (JSONException e) {
			t_2.f(url, "Unable to parse the JSON response");
			return;
		}

		// Check the status
		int rcode = s_2.b(root, "rcode", 0);
		String msg = s_2.e(root, "msg", "");

		if (rcode != 1) {
			t_2.r(url, "Result - code: %d, msg: %s", rcode, msg);
		} else {
			t_2.l(url, "Result - code: %d, msg: %s", rcode, msg);
			// Only a parsed reply with rcode exactly 1 reaches the request. Every other outcome
			// ends in a log line and nothing else.
			request.e(root);
		}
	}

	/**
	 * Post request to server
	 *
	 * @param query the URL to post to
	 *
	 * @return the Response string from server, null if not 200
	 */
	protected String postRequest(String query)
	{

		BasicHttpParams params;

		// Create and initialize HTTP parameters
		params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Create an HttpClient with the parameters
		HttpClient httpclient = new DefaultHttpClient(params);

		// Set up POST Request
		HttpPost httppost = new HttpPost(query);

		HttpResponse response = null;

		// Send POST request

		u_2.c().a().e(request.d());
		try {
			response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			t_2.f(url, "HTTP call failed due to a ClientProtocolException");
			return null;
		} catch (IOException e) {
			t_2.f(url, "HTTP call failed due to an IOException");
			return null;
		} finally {
			u_2.c().a().g(request.d());
		}

		// Get the response entity from the server
		HttpEntity entity = response.getEntity();

		// Check HTTP status code and abort if not HTTP/OK or empty
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
				|| entity == null || entity.getContentLength() == 0) {
			t_2.g(url, "HTTP call failed - code: %d", response.getStatusLine().getStatusCode());
			return null;
		}

		StringBuffer sb;
		try {
			// Get the content of HTTP response
			sb = AdUtils.readStream(entity.getContent());
		} catch (IllegalStateException e) {
			t_2.f(url, "Extracting response failed due to an IllegalStateException");
			return null;
		} catch (IOException e) {
			t_2.f(url, "Extracting response failed due to an IOException");
			return null;
		}

		return sb.toString();
	}

	/**
	 * Build the query url
     *
     * @return a String representing the URL
	 */
	protected String buildUrl() {

		StringBuilder sb;

		// Form complete URL query

		sb = new StringBuilder("https://");
		sb.append(Configuration.b().d());
		sb.append("/");
		sb.append(request.g());
		sb.append("?appId=");
		sb.append(request.a().c());
		sb.append("&sdkVer=");
		sb.append(SdkVersion.getSdkVersion());
		String cr = request.c();
		if (cr != null) {
			sb.append("&");
			sb.append(cr);
		}

		return sb.toString();
	}

	/**
	 * Performs the request asynchronously
	 */
    public void executeAsync() {
        // Returns at once. run() executes on a background thread and nothing is reported back to
        // the caller.
        new AsyncRequestTask().execute(this);
    }

    /**
     * AsyncRequestTask is the AsyncTask implementation of SisRequest
     */
    private static class AsyncRequestTask extends AsyncTask<SisRequest, Void, Void> {

        /**
         * Execute the request in the background
         *
         * @param requests request to run
         * @return always null
         */
        @Override
        protected Void doInBackground(SisRequest... requests) {
        	// Only the first element is used; executeAsync always passes exactly one request.
        	SisRequest r = requests[0];
            r.run();
            return null;
        }
    }
}
