/*
 * Stand-in for the AppLovin SDK's rewarded ad (com.applovin.adview.AppLovinIncentivizedInterstitial).
 * preload delivers a video ad once the SDK is initialized (code -1 before that); show plays it:
 * adDisplayed, playback began and ended fully watched, reward verified, adHidden, posted on the
 * main looper.
 */
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        Log.i(AppLovinSdk.TAG, "preload rewarded");
        AppLovinSdk.main.post(new Runnable() {
            public void run() {
                if (!AppLovinSdk.initialized) {
                    listener.failedToReceiveAd(-1);
                    return;
                }
                ad = AppLovinAdService.newAd("INCENTIVIZED", true);
                listener.adReceived(ad);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    public void show(Context context, AppLovinAdRewardListener reward, AppLovinAdVideoPlaybackListener playback,
                     AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        show(context, null, reward, playback, display, click);
    }

    /**
     * The click listener is never called and the reward always comes after full playback, unlike
     * AppLovin, where both depend on what the user does.
     */
    public void show(Context context, String placement, final AppLovinAdRewardListener reward,
                     final AppLovinAdVideoPlaybackListener playback, final AppLovinAdDisplayListener display,
                     AppLovinAdClickListener click) {
        final AppLovinAd shown = ad;
        ad = null;
        Log.i(AppLovinSdk.TAG, "show rewarded " + shown.getAdIdNumber() + " placement " + placement);
        AppLovinSdk.main.post(new Runnable() {
            public void run() {
                display.adDisplayed(shown);
                playback.videoPlaybackBegan(shown);
                playback.videoPlaybackEnded(shown, 100, true);
                reward.userRewardVerified(shown, new HashMap<String, String>());
                display.adHidden(shown);
            }
        });
    }
}
