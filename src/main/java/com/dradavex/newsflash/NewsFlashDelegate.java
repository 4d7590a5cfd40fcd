/*
 * Callbacks a caller supplies with each load, stored per placement. NewsFlash calls them on load
 * progress, load failure, show results and prefixed intent URLs, and the delegate also returns
 * localized prices by product id.
 */
package com.dradavex.newsflash;

import org.json.JSONObject;

public interface NewsFlashDelegate
{
    void onImageDataDownloadComplete(String placement);
    void onJsonDataDownloaded(String placement);
    void onJsonDataFailed(String placement, String error);
    void onImageDataFailed(String placement, int index, String reason);
    void onImageDataDownloaded(String placement, int index);
    void onShowFailed(String eventName, JSONObject args);
    void onShowSucceeded(String eventName, JSONObject args);
    void onAdClicked(String eventName, JSONObject args);
    void onDismissed(String eventName, JSONObject args);
    String getLocalizedPrice(String productId);
    void onHandleIntent(String data);
}
