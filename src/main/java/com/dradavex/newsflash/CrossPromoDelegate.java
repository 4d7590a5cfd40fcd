/*
 * Declares the callbacks through which the cross-promotion code reports on a placement: user
 * actions with the ad's JSON data, load results per image index with failure detail, data fetch
 * results and show outcomes. Every method except onDeepLink takes the placement name first.
 */
package com.dradavex.newsflash;

import org.json.JSONObject;

/**
 * Callbacks of the CrossPromo API, implemented by the game and handed to CrossPromo.init.
 */
public interface CrossPromoDelegate {
    void onClicked(String placement, JSONObject adData);
    void onDismissed(String placement, JSONObject adData);
    void onDeepLink(String data);
    void onLoadComplete(String placement);
    void onLoadSucceeded(String placement, int imgIndex);
    void onLoadFailed(String placement, int imgIndex, String detail);
    void onDataSucceeded(String placement);
    void onDataFailed(String placement, String detail);
    void onShowFailed(String placement, JSONObject adData);
    void onShowSucceeded(String placement, JSONObject adData);
}
