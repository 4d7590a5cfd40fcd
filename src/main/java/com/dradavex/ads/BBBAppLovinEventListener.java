/*
 * Carries user consent, age restriction and user id into AppLovin's privacy settings and SDK, and
 * initializes the SDK on create. Every call goes through BBBAds.getContext, so BBBAds.init must
 * have run first.
 */
package com.dradavex.ads;

import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

/**
 * AppLovin consent class for GDPR/CCPA compliance
 */

public class BBBAppLovinEventListener extends BBBEventListener{
    private static final String LOG_TAG = "BBBAppLovinEventListener";

    public BBBAppLovinEventListener() {
        super();
        BBBLogger.log(Log.INFO, LOG_TAG, "()");
    }

    public String getClassName(){
        return BBBAppLovinEventListener.class.getSimpleName();
    }

    public void grantDataConsent(){
        AppLovinPrivacySettings.setHasUserConsent(true, BBBAds.getContext());
    }

    public void revokeDataConsent(){
        AppLovinPrivacySettings.setHasUserConsent(false, BBBAds.getContext());
    }

    @Override
    public void setUserId(String userId) {
        BBBLogger.log(Log.INFO, LOG_TAG, "setUserId: " + userId);
        // The id is logged in full before it is handed to the SDK.
        AppLovinSdk.getInstance(BBBAds.getContext()).setUserIdentifier(userId);
    }

    @Override
    public void onCreate() {
        BBBLogger.log(Log.VERBOSE, LOG_TAG, "onCreate");
        // Initialization uses the stored application context, not the current activity.
        AppLovinSdk.initializeSdk(BBBAds.getContext());
    }

    /**
     * Users less than 16 years old are marked as age restricted.
     * @param age user's age
     */
    @Override
    public void setUserAge(int age) {
        BBBLogger.log(Log.DEBUG, LOG_TAG, "setUserAge: " + age);
        // The cutoff is strict: age 15 is marked restricted and age 16 is not.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(age < 16, BBBAds.getContext());
    }
}
