package com.dradavex.newsflash;

/**
 * Receives the response text of a request sent by NativeAdManager.
 */
public interface RequestListener {
    void onResponse(String response);
}
