/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk.AppLovinSdk), only the members the ads layer
 * calls. One SDK per process; ads come from its ad service once the SDK is initialized. No ad
 * server and no money. Each call is logged under the tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String TAG = "AppLovin";
    public static final Handler main = new Handler(Looper.getMainLooper());
    private static AppLovinSdk instance;
    public static boolean initialized = false;
    private final AppLovinAdService adService = new AppLovinAdService();

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context) {
        Log.i(TAG, "initializeSdk");
        initialized = true;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public void setUserIdentifier(String userId) {
        Log.i(TAG, "setUserIdentifier " + userId);
    }
}
