/* Stand-in for the AppLovin SDK's callback interface AppLovinAdLoadListener (com.applovin.sdk). */
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);
    void failedToReceiveAd(int errorCode);
}
