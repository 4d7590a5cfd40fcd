/*
 * Static cross-promotion facade over the NewsFlash singleton. init builds the one CrossPromo
 * instance, which stores the game and platform, initialises NewsFlash, and is handed to NewsFlash
 * as the delegate on each load. load, show and the query methods are static pass-throughs keyed by
 * placement name. The NewsFlashDelegate callbacks arrive on the instance and are forwarded, under
 * renamed methods, to the CrossPromoDelegate given at init. init must run before load, because
 * load reads game and platform from the stored instance.
 */
package com.dradavex.newsflash;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class CrossPromo implements NewsFlashDelegate {

    private static final String LOG_TAG = "CrossPromo";
    private CrossPromoDelegate cpDel;
    public String game = "";
    public String platform = "";
    /**
     * Set only by init; null until then, and replaced if init runs again.
     */
    private static CrossPromo mInstance;

    private CrossPromo(Activity activity, String game, String platform, CrossPromoDelegate cpDel) {
        this.game = game;
        this.cpDel = cpDel;
        this.platform = platform;
        // NewsFlash receives the platform as a ready-made "platform=<value>" parameter; the log
        // level is then forced to 1, overriding any earlier setLogLevel call.
        NewsFlash.getInstance().init(activity, this.game, "platform=" + platform);
        NewsFlash.setLogLevel(1);
    }

    /**
     * Joins query parameters without encoding. A null or empty value returns the input unchanged,
     * and a null key appends the value raw. Example: ("", null, "a=b") gives "a=b", then ("a=b",
     * "game", "g") gives "a=b&game=g".
     */
    private static String appendParams(String returnUrl, String paramKey, String paramValue) {
        if ((paramValue == null) || paramValue.isEmpty()) {
            return returnUrl;
        }
        String outputUrl = "";
        if (returnUrl == null || returnUrl.isEmpty()) {
            if (paramKey != null) {
                outputUrl = paramKey + "=" + paramValue;
            } else {
                outputUrl = paramValue;
            }
        } else {
            if (paramKey != null) {
                outputUrl = returnUrl + "&" + paramKey + "=" + paramValue;
            } else {
                outputUrl = returnUrl + "&" + paramValue;
            }
        }
        return outputUrl;
    }

    public static String getIconFilePath(String placement) {
        return getIconFilePath(placement, 0);
    }

    /**
     * Returns null when NewsFlash has no native ad at that placement and index.
     */
    public static String getIconFilePath(String placement, int imageIndex) {
        NativeAd nativeAd = NewsFlash.getInstance().getNativeAd(placement, imageIndex);
        if (nativeAd == null) return null;
        return nativeAd.getIconImgUri();
    }

    public static String getIconURL(String placement) {
        return getIconURL(placement, 0);
    }

    public static String getIconURL(String placement, int imageIndex) {
        NativeAd nativeAd = NewsFlash.getInstance().getNativeAd(placement, imageIndex);
        if (nativeAd == null) return null;
        return nativeAd.getIconImgUri();
    }

    public static String getJsonData(String placement) {
        return NewsFlash.getInstance().getNativePlacementJson(placement);
    }

    public static void giveDataTrackingConsent(boolean consent) {
        NewsFlash.getInstance().giveDataTrackingConsent(consent);
    }

    public static void init(Activity activity, String game, String platform, CrossPromoDelegate cpDel) {
        Log.d(LOG_TAG, "init");
        mInstance = new CrossPromo(activity, game, platform, cpDel);
    }

    public static boolean isLoaded(String placement) {
        return NewsFlash.getInstance().isPlacementLoaded(placement);
    }

    /**
     * Builds the load parameters in this order: target, then game and platform from the init
     * instance, then load_images=true unless the text already contains "load_images". Example:
     * target "x=1", game "g", platform "android" gives
     * "x=1&game=g&platform=android&load_images=true"; an empty target starts at "game=g".
     */
    public static void load(String placement, String target) {
        String loadUrl = "";
        loadUrl = appendParams(loadUrl, null, target);
        loadUrl = appendParams(loadUrl, "game", mInstance.game);
        loadUrl = appendParams(loadUrl, "platform", mInstance.platform);

        if(!loadUrl.contains("load_images")) {
            loadUrl = appendParams(loadUrl, "load_images", "true");
        }
        NewsFlash.getInstance().load(placement, loadUrl, mInstance);
    }

    public static void setLogLevel(int logLevel) {
        NewsFlash.setLogLevel(logLevel);
    }

    public static void show(String placement) {
        show(placement, 0);
    }

    /**
     * Does nothing when no ad is available, and this method reports no failure to the caller in
     * that case.
     */
    public static void show(String placement, int imageIndex) {
        NativeAd nativeAd = NewsFlash.getInstance().getNativeAd(placement, imageIndex);
        if (nativeAd != null) {
            NewsFlash.getInstance().show(nativeAd);
        }
    }

    /**
     * Each callback forwards only when a delegate was supplied at init; with a null delegate the
     * events are silently dropped.
     */
    @Override
    public void onAdClicked(String placement, JSONObject adData) {
        if (cpDel != null)
            cpDel.onClicked(placement, adData);
    }

    @Override
    public void onDismissed(String placement, JSONObject adData) {
        if (cpDel != null)
            cpDel.onDismissed(placement, adData);
    }

    /**
     * Intent data is passed on as a deep link.
     */
    @Override
    public void onHandleIntent(String data) {
        if (cpDel != null)
            cpDel.onDeepLink(data);
    }

    /**
     * onImageDataDownloadComplete becomes onLoadComplete, while the per-index image callbacks
     * become onLoadSucceeded and onLoadFailed with the same index.
     */
    @Override
    public void onImageDataDownloadComplete(String placement) {
        if (cpDel != null)
            cpDel.onLoadComplete(placement);
    }

    @Override
    public void onImageDataDownloaded(String placement, int imgIndex) {
        if (cpDel != null)
            cpDel.onLoadSucceeded(placement, imgIndex);
    }

    @Override
    public void onImageDataFailed(String placement, int imgIndex, String detail) {
        if (cpDel != null)
            cpDel.onLoadFailed(placement, imgIndex, detail);
    }

    @Override
    public void onJsonDataDownloaded(String placement) {
        if (cpDel != null)
            cpDel.onDataSucceeded(placement);
    }

    @Override
    public void onJsonDataFailed(String placement, String detail) {
        if (cpDel != null)
            cpDel.onDataFailed(placement, detail);
    }

    @Override
    public void onShowFailed(String placement, JSONObject adData) {
        if (cpDel != null)
            cpDel.onShowFailed(placement, adData);
    }

    @Override
    public void onShowSucceeded(String placement, JSONObject adData) {
        if (cpDel != null)
            cpDel.onShowSucceeded(placement, adData);
    }

    /**
     * Logs at level 2 and returns an empty price string.
     */
    @Override
    public String getLocalizedPrice(String productId) {
        NewsFlash.log(2, LOG_TAG, "getLocalizedPrice is not yet supproted for CrossPromotion");
        return "";
    }
}
