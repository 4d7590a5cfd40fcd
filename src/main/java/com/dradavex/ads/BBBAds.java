/*
 * Holds the activity, application context, layout and GL surface that the ad code shares, set by
 * init and cleared by close, and relays ad, mediation, deep link, news-flash and metric events to
 * the Unity GameObject UnityAdManager through UnitySendMessage. Each relay passes one string,
 * joining several fields with "&", so placement, network and error arrive as
 * "placement&network&error". The static accessors, getHashedDeviceId and queueEvent all read
 * through the single instance, so init must run before any of them.
 */
package com.dradavex.ads;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class BBBAds {

    private Activity mActivity;
    private Context mContext;
    private RelativeLayout mLayout;
    private GLSurfaceView mSurface;
    /**
     * The single instance. Once it exists, init keeps it and only overwrites its four fields, so
     * calling init again with a new activity changes what every accessor returns.
     */
    private static BBBAds mAds = null;

    public static synchronized void init(Activity activity, RelativeLayout layout, GLSurfaceView surface) {
        if (mAds == null) {
            mAds = new BBBAds();
        }
        mAds.mActivity = activity;
        // Stores the application context rather than the activity, so getContext returns a
        // process-wide context even though init receives an activity.
        mAds.mContext = activity.getApplicationContext();
        mAds.mLayout = layout;
        mAds.mSurface = surface;
    }

    /**
     * Clears the four references and the instance itself. Until init runs again, the accessors
     * below have no instance to read through.
     */
    public static synchronized void close() {
        Log.w("BBBAds", "close close close Bad Bad BAD");
        mAds.mActivity = null;
        mAds.mContext = null;
        mAds.mLayout = null;
        mAds.mSurface = null;
        mAds = null;
    }

    public static BBBAds getInstance() {
        return mAds;
    }

    public static Activity getActivity() { return mAds.mActivity; }
    public static Context getContext() { return mAds.mContext; }
    public static RelativeLayout getLayout() { return mAds.mLayout; }
    public static GLSurfaceView getSurface() { return mAds.mSurface; }

    /**
     * Hashes ANDROID_ID with MD5 and renders the 16 digest bytes as 32 lowercase hex characters.
     * It returns null only when MD5 is unavailable.
     */
    public static String getHashedDeviceId() {
        String android_id = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(android_id.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Setting bit 8 forces a three-digit hex string, so substring keeps a leading
                // zero: byte 0x0A becomes 0x10A, which is "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Runs the runnable on the GL surface's render thread through GLSurfaceView.queueEvent. When
     * no surface is stored, the runnable is logged and never run.
     */
    public static void queueEvent(final Runnable runnable) {

        final GLSurfaceView surface = mAds.mSurface;
        if (surface != null) {
            surface.queueEvent(runnable);
        }
        else {
            Log.w("BBBAds", "No surface set, Runnable will be dropped");
        }
    }

    public static void adDidLoad(String placement, String networkName) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adDidLoad", placement + "&" + networkName);
    }

    public static void adDidShow(String placement, String networkName) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adDidShow", placement + "&" + networkName);
    }

    public static void adDidFailLoad(String placement, String networkName, String error) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFailLoad", placement + "&" + networkName + "&" + error);
    }

    public static void mediationSucceeded() {
        UnityPlayer.UnitySendMessage("UnityAdManager", "mediationSucceeded", "");
    }

    public static void mediationFailed() {
        UnityPlayer.UnitySendMessage("UnityAdManager", "mediationFailed", "");
    }

    public static void adDidDismiss(String placement, String networkName) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adDidDismiss", placement + "&" + networkName);
    }

    public static void adDidFailShow(String placement, String networkName, String error) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adDidFailShow", placement + "&" + networkName + "&" + error);
    }

    public static void adWasClicked(String placement, String networkName, String data) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adWasClicked", placement + "&" + networkName + "&" + data);
    }

    /**
     * The amount is appended in decimal, so 5 on placement p from network n arrives as "p&n&5".
     */
    public static void adRewarded(String placement, String networkName, int amount) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "adRewarded", placement + "&" + networkName + "&" + amount);
    }

    /**
     * Sends a JSON object holding the action and the params parsed as JSON. If params does not
     * parse, the exception is caught before either key is added, and Unity still receives the
     * message as "{}".
     */
    public static void sendDeepLinkMsg(String action, String params) {
        JSONObject message = new JSONObject();
        JSONObject paramsJSON = null;
        try {
            paramsJSON = new JSONObject(params);
            message.accumulate("action", action);
            message.accumulate("params", paramsJSON);
        } catch (JSONException e) {
            Log.e("BBBAds BBBDeepLink:", "error: " + e.getMessage());
        }
        UnityPlayer.UnitySendMessage("UnityAdManager", "sendDeepLinkMsg", message.toString());
    }

    public static void newsFlashJsonDataDownloaded(String jsonString) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataDownloaded", jsonString);
    }

    public static void newsFlashJsonDataFailed(String errorDetails, String errorCode) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashJsonDataFailed", errorDetails + "&" + errorCode);
    }

    public static void newsFlashImageDataDownloaded(String locFile, int id) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataDownloaded", locFile);
    }

    public static void newsFlashImageDataFailed(String url, int id, String error) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "newsFlashImageDataFailed", url + "&" + error);
    }

    public static void newsFlashImageDataDownloadComplete(String url) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "imageDataDownloadComplete", url);
    }

    public static void sendMetricEvent(String eventName) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "sendMetricEvent", eventName);
    }

    /**
     * Unlike the one-argument overload, this goes to the Unity method sendReport, with name,
     * params and timestamp joined by "&".
     */
    public static void sendMetricEvent(String eventName, String eventParams, String timestamp) {
        UnityPlayer.UnitySendMessage("UnityAdManager", "sendReport", eventName + "&" + eventParams + "&" + timestamp);
    }

    public static void sendUaEvent(String eventName) {}

    public static String getLocalizedPrice(String sku)
    {
        return "";
    }
}
