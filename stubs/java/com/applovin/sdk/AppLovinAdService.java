/*
 * Stand-in for the AppLovin SDK's ad service (com.applovin.sdk). loadNextAd delivers a new ad on
 * the main looper once the SDK is initialized, and fails with code -1 before that. The last ad it
 * delivered waits until an interstitial dialog shows it.
 */
package com.applovin.sdk;

import android.util.Log;

public class AppLovinAdService {
    private static int nextId = 1;
    AppLovinAd waiting;

    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        Log.i(AppLovinSdk.TAG, "loadNextAd " + size);
        AppLovinSdk.main.post(new Runnable() {
            public void run() {
                if (!AppLovinSdk.initialized) {
                    listener.failedToReceiveAd(-1);
                    return;
                }
                waiting = newAd("REGULAR", false);
                listener.adReceived(waiting);
            }
        });
    }

    public static AppLovinAd newAd(String type, boolean video) {
        return new AppLovinAd(type, "", video, nextId++);
    }

    public boolean hasAd() {
        return waiting != null;
    }

    /** The ad waiting to be shown, or null; a dialog takes it when it shows. */
    public AppLovinAd take(AppLovinAd shown) {
        AppLovinAd ad = waiting;
        if (shown == null || shown == waiting) {
            waiting = null;
        }
        return ad;
    }
}
