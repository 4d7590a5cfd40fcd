/*
 * Static helpers that read device and app details through the application context of NewsFlash's
 * current activity, and return each value URL-encoded with UTF-8. Failures are caught per getter
 * and turned into "unknown", or into a fixed placeholder for the advertising id, so those paths
 * give the caller a string instead of an exception. getLanguage returns the raw locale code, and
 * getUserLocation returns a constant. NewsFlash must have an activity set before the context-based
 * getters are called.
 */
package com.dradavex.newsflash;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;

public class DeviceDataGrabber {

    /**
     * Looks up the static getAdvertisingIdInfo by reflection, so the library need not be on the
     * classpath; because the method is static, a null receiver works. A null info object falls
     * through to the placeholder without logging, while any exception is logged at level 2 first.
     */
    public static String getAndroidAdvertisingID(){

        String androidGoogleIDString;
        try {
            Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = clientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = method.invoke(null,NewsFlash.getInstance().getActivity().getApplicationContext());
            if(adInfo != null){
                method = adInfo.getClass().getDeclaredMethod("getId");
                String adID = (String) method.invoke(adInfo);
                androidGoogleIDString = URLEncoder.encode(adID,"UTF-8");
                return androidGoogleIDString;
            }
        }
        catch (Exception e)
        {
            NewsFlash.log(2, "DeviceDataGrabber", "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
        }
        // This is the value if it cannot be found.
        return "00000000-0000-0000-0000-000000000000";
    }

    public static String getAndroidID () {
        String androidIDString;
        String androidID;
        // Only a null id and an encoding failure become "unknown"; the settings lookup itself sits
        // outside the try.
        androidID = Settings.Secure.getString(NewsFlash.getInstance().getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null)
            return "unknown";
        try {
            androidIDString = URLEncoder.encode(androidID, "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return androidIDString;
    }

    public static String getDevice () {
        String deviceTypeString;
        try {
            deviceTypeString = URLEncoder.encode(android.os.Build.DEVICE, "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return deviceTypeString;
    }

    public static String getGameVersionCode () {
        String versionCodeString;
        try {
            // The integer version code is turned into text before encoding, e.g. 42 becomes "42";
            // a missing package or activity lands in the catch.
            int versionCode = NewsFlash.getInstance().getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName(), 0).versionCode;
            versionCodeString = URLEncoder.encode(Integer.toString(versionCode), "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return versionCodeString;
    }

    public static String getGameVersionName () {
        String versionNameString;
        try {
            String versionName = NewsFlash.getInstance().getActivity().getApplicationContext().getPackageManager().getPackageInfo(NewsFlash.getInstance().getActivity().getApplicationContext().getPackageName(), 0).versionName;
            versionNameString = URLEncoder.encode(versionName, "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return versionNameString;
    }

    /**
     * Returns the default locale's language code, e.g. "en", without URL encoding.
     */
    public static String getLanguage () {
        return Locale.getDefault().getLanguage();
    }

    public static String getModel () {
        String modelString;
        try {
            modelString = URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return modelString;
    }

    public static String getOSVersion () {
        String osVersionString;
        try {
            osVersionString = URLEncoder.encode(android.os.Build.VERSION.RELEASE, "UTF-8");
        }
        catch (Exception e) {
            return "unknown";
        }
        return osVersionString;
    }

    // Not implemented yet
    public static String getUserLocation () {
        return "not_yet_implemented";
    }
}
