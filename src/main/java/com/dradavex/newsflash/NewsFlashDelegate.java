package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Callbacks for a placement. NewsFlash keeps only the latest delegate registered per placement
 * name and replaces earlier ones.
 */
public interface NewsFlashDelegate
{
    void onImageDataDownloadComplete(String placement);
    void onJsonDataDownloaded(String placement);
    void onJsonDataFailed(String placement, String error);
    void onImageDataFailed(String placement, int index, String reason);
    void onImageDataDownloaded(String placement, int index);
    void onShowFailed(String launchUrl, JSONObject args);
    void onShowSucceeded(String placement, JSONObject args);
    void onAdClicked(String placement, JSONObject args);
    void onDismissed(String launchUrl, JSONObject args);
    String getLocalizedPrice(String productId);
    void onHandleIntent(String data);
}
