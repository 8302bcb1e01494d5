/*
 * Joins each path to the server's base URL and sends it as a GET through one shared asynchronous
 * client, whose handler receives the reply.
 */
package com.prilarex.psimobile.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the REST requests of PSIRestClient through one AsyncHttpClient. The server's base URL is
 * read at each request from the system property psi.url.
 */
public class PSIRestConnection {
    private static final String BASE_URL = "http://localhost:8080/";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(System.getProperty("psi.url", BASE_URL) + url, params, responseHandler);
    }
}
