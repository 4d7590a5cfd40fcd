/* Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk): logs what it is given. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
        Log.i(AppLovinSdk.TAG, "setHasUserConsent " + consent);
    }

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
        Log.i(AppLovinSdk.TAG, "setIsAgeRestrictedUser " + restricted);
    }
}
