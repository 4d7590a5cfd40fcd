/*
 * Stand-in for the AdColony SDK's filled ad (com.adcolony.sdk.AdColonyInterstitial). show plays
 * the ad: onOpened, the reward listener's onReward, onClosed. An ad plays once; after that it
 * counts as expired.
 */
package com.adcolony.sdk;

import android.util.Log;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean expired = false;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        Log.i(AdColony.TAG, "show " + zoneId);
        AdColony.main.post(new Runnable() {
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                if (AdColony.rewardListener != null) {
                    AdColony.rewardListener.onReward(new AdColonyReward(zoneId));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
