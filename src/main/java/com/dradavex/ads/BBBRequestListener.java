package com.dradavex.ads;

/**
 * Receives the body of a request sent by BBBNativeAdManager, on the request's background thread.
 */
public interface BBBRequestListener {
    void onResponse(String response);
}
