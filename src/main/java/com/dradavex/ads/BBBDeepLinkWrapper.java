/*
 * Forwards deep link lifecycle, save and handle calls to the Unity GameObject BBBDeepLink through
 * UnitySendMessage. saveDeepLink joins action and params with "&", so an action buy with params {}
 * arrives as "buy&{}".
 */
package com.dradavex.ads;

import com.unity3d.player.UnityPlayer;

public class BBBDeepLinkWrapper {

    private static final String LOG_TAG = "BBBDeepLinkWrapper";

    public static void onCreate() {
        UnityPlayer.UnitySendMessage("BBBDeepLink", "onCreate", "");
    }

    public static void onDestroy() {
        UnityPlayer.UnitySendMessage("BBBDeepLink", "onDestroy", "");
    }

    public static void saveDeepLink(String action, String params) {
        UnityPlayer.UnitySendMessage("BBBDeepLink", "saveDeepLink", action + "&" + params);
    }

    public static void handleDeepLink(String deepLink)
    {
        UnityPlayer.UnitySendMessage("BBBDeepLink", "handleDeepLink", deepLink);
    }
}
