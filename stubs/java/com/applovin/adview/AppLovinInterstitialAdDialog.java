/*
 * Stand-in for the AppLovin SDK's interstitial dialog (com.applovin.adview). It shows the ad that
 * the SDK's ad service loaded last (show) or a given ad (showAndRender): adDisplayed, for a video
 * ad playback began and ended fully watched, then adHidden, posted on the main looper.
 */
package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private final AppLovinSdk sdk;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener playbackListener;

    AppLovinInterstitialAdDialog(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {}
    public void setAdDisplayListener(AppLovinAdDisplayListener listener) { displayListener = listener; }
    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) { playbackListener = listener; }
    /**
     * The listener is dropped, so adClicked never comes, unlike AppLovin, which calls it when the
     * user taps the ad.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {}

    public boolean isAdReadyToDisplay() {
        return sdk.getAdService().hasAd();
    }

    public void show() {
        show(null);
    }

    public void show(String placement) {
        AppLovinAd ad = sdk.getAdService().take(null);
        if (ad != null) {
            play(ad, placement);
        }
    }

    public void showAndRender(AppLovinAd ad) {
        showAndRender(ad, null);
    }

    public void showAndRender(AppLovinAd ad, String placement) {
        sdk.getAdService().take(ad);
        play(ad, placement);
    }

    private void play(final AppLovinAd ad, String placement) {
        Log.i(AppLovinSdk.TAG, "show interstitial " + ad.getAdIdNumber() + " placement " + placement);
        final AppLovinAdDisplayListener display = displayListener;
        final AppLovinAdVideoPlaybackListener playback = playbackListener;
        AppLovinSdk.main.post(new Runnable() {
            public void run() {
                if (display != null) display.adDisplayed(ad);
                if (ad.isVideoAd() && playback != null) {
                    playback.videoPlaybackBegan(ad);
                    // Playback is always reported as 100 percent and fully watched, where AppLovin
                    // reports what was actually watched.
                    playback.videoPlaybackEnded(ad, 100, true);
                }
                if (display != null) display.adHidden(ad);
            }
        });
    }
}
