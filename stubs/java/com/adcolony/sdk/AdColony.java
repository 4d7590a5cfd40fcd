/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk.AdColony), only the members the ads layer calls.
 * No ad server and no money: a zone given to configure fills every request, any other zone does
 * not. Callbacks are posted on the main looper, as the SDK delivers them. Each call is logged under
 * the tag "AdColony".
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdColony {
    static final String TAG = "AdColony";
    static final Handler main = new Handler(Looper.getMainLooper());
    static AdColonyRewardListener rewardListener;
    private static final List<String> zones = new ArrayList<>();

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        Log.i(TAG, "configure app " + appId + " zones " + Arrays.toString(zoneIds));
        zones.clear();
        zones.addAll(Arrays.asList(zoneIds));
        setAppOptions(options);
        return activity != null && appId != null && !appId.isEmpty();
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        Log.i(TAG, "setAppOptions " + options);
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        Log.i(TAG, "requestInterstitial " + zoneId);
        final boolean filled = zones.contains(zoneId);
        main.post(new Runnable() {
            public void run() {
                if (filled) {
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId, false));
                }
            }
        });
        return true;
    }
}
