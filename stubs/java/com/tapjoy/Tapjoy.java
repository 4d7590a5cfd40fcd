/*
 * Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy), only the members the ads layer calls. connect
 * with an SDK key connects (onConnectSuccess posted on the main looper); placements are served by
 * TJPlacement. No offer wall server and no money. Each call is logged under the tag "Tapjoy", so
 * a run shows what reached the SDK.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

/**
 * Keeps one static connected flag that connect sets on the main looper and TJPlacement reads
 * before serving content; the other calls only log.
 */
public class Tapjoy {
    static final String TAG = "Tapjoy";
    static final Handler main = new Handler(Looper.getMainLooper());
    private static boolean connected = false;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean connect(Context context, final String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        Log.i(TAG, "connect " + sdkKey + " " + flags);
        main.post(new Runnable() {
            public void run() {
                // Any non-empty key counts as connected, whereas the real SDK checks the key with
                // Tapjoy's servers.
                connected = sdkKey != null && !sdkKey.isEmpty();
                if (connected) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    private static void record(String call) {
        Log.i(TAG, call);
    }

    /**
     * These setters and the track calls below only log, whereas the real SDK applies and reports
     * them.
     */
    public static void setDebugEnabled(boolean enabled) { record("setDebugEnabled " + enabled); }
    public static void setUserID(String userId) { record("setUserID " + userId); }
    public static void setUserConsent(String consent) { record("setUserConsent " + consent); }
    public static void belowConsentAge(boolean below) { record("belowConsentAge " + below); }
    public static void onActivityStart(Activity activity) { record("onActivityStart"); }
    public static void onActivityStop(Activity activity) { record("onActivityStop"); }
    public static void actionComplete(String actionId) { record("actionComplete " + actionId); }
    public static void setUserLevel(int level) { record("setUserLevel " + level); }
    public static void setPushNotificationDisabled(boolean disabled) { record("setPushNotificationDisabled " + disabled); }
    public static void addUserTag(String tag) { record("addUserTag " + tag); }
    public static void removeUserTag(String tag) { record("removeUserTag " + tag); }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        record("trackPurchase " + productId + " " + currencyCode + " " + price + " " + campaignId);
    }

    public static void trackEvent(String name) { record("trackEvent " + name); }
    public static void trackEvent(String name, long value) { record("trackEvent " + name + " " + value); }
    public static void trackEvent(String category, String name, long value) {
        record("trackEvent " + category + " " + name + " " + value);
    }
    public static void trackEvent(String category, String name, String parameter1, String parameter2) {
        record("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2);
    }
    public static void trackEvent(String category, String name, String parameter1, String parameter2, long value) {
        record("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2 + " " + value);
    }
    public static void trackEvent(String category, String name, String parameter1, String parameter2,
                                  String value1Name, long value1, String value2Name, long value2, String value3Name, long value3) {
        record("trackEvent " + category + " " + name + " " + parameter1 + " " + parameter2 + " " + value1Name + "=" + value1
                + " " + value2Name + "=" + value2 + " " + value3Name + "=" + value3);
    }
}
