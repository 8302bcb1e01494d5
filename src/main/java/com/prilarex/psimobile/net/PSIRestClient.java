/*
 * Issues GET requests for channels and banners through the static PSIRestConnection with null
 * parameters, handing each JSON response to the caller's handler.
 */
package com.prilarex.psimobile.net;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

public class PSIRestClient {
    private static final String LOG_TAG = "RestClient";

    public void getChannel(JsonHttpResponseHandler responseHandler) {
        Log.d(LOG_TAG, "Request");
        PSIRestConnection.get("index.php/api/channels/index", null, responseHandler);
    }

    public void getBanners(JsonHttpResponseHandler responseHandler) {
        PSIRestConnection.get("index.php/api/banners", null, responseHandler);
    }
}
