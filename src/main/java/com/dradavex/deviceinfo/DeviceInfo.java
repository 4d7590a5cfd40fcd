/*
 * Gathers device, app and locale details on Android and packs them into one URL query string for
 * the Unity side. getAndroidDeviceInfo takes the application context from
 * UnityPlayer.currentActivity, calls the single-value getters, URL-encodes each value and joins
 * the results as key=value pairs. The getters that catch failures return a fixed fallback string
 * instead of null. All methods are static and keep no state, so each getter can also be called on
 * its own.
 */
package com.dradavex.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;

public class DeviceInfo
{
    /**
     * Encodes with UTF-8 so values such as model names with spaces are safe in a query, e.g.
     * "Pixel 7" becomes "Pixel+7". The catch exists for the checked exception and falls back to
     * the raw value.
     */
    private static String encode(String value) 
    {
        try 
        {
            return URLEncoder.encode(value, "UTF-8");
        } 
        catch (UnsupportedEncodingException e) 
        {
            return value;
        }
    }

    /**
     * Requires UnityPlayer.currentActivity to be set. osName is appended unencoded, unlike every
     * other value. Keys come in a fixed order, and only the last one, lang, lacks a trailing
     * ampersand, e.g. "os_name=android&os_version=13&...&lang=en".
     */
    public static String getAndroidDeviceInfo(String osName)
    {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
            
        StringBuilder sb = new StringBuilder();
        sb.append("os_name=" + osName + "&");
        sb.append("os_version=" + encode(getReleaseVersion()) + "&");
        sb.append("android_id=" + encode(getAndroidId(context)) + "&");
        // device_id repeats android_id, since getDeviceId returns getAndroidId.
        sb.append("device_id=" + encode(getDeviceId(context)) + "&");

        String macAddress = getMacAddress(context);
        sb.append("mac_address=" + encode(macAddress) + "&");
        sb.append("gaid=" + encode(getGoogleAdvertisingId(context)) + "&");

        sb.append("package=" + encode(getPackageName(context)) + "&");
        sb.append("version=" + encode(getPackageVersion(context)) + "&");
        sb.append("device_model=" + encode(getModelName()) + "&");
        sb.append("device_vendor=" + encode(getManufacturer()) + "&");
        sb.append("lang=" + encode(getCurrentLocaleLanguage()));
        return sb.toString();
    }

    public static String getPackageName(Context context)
    {
        return context.getPackageName();
    }
    
    /**
     * Returns the version name of this package, or "unknown" if the package manager cannot find
     * it.
     */
    public static String getPackageVersion(Context context)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "unknown";
        }
    }

    /**
     * Uses the resource configuration's locale and its three-letter code (e.g. "eng"), whereas
     * getCurrentLocaleLanguage reads the default locale's language code (e.g. "en").
     */
    public static String getCurrentLocaleLang(Context context)
    {
        return context.getResources().getConfiguration().locale.getISO3Language();
    }

    public static String getCurrentLocaleCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static String getCurrentLocaleLanguage() 
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidId(Context context)
    {
        String result = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (result == null)
        {
            result = "unknown";
        }
        return result;
    }

    public static String getDeviceId(Context context)
    {
        return getAndroidId(context);
    }

    /**
     * Reads the telephony device id; a null result maps to "unknown" just like a denied
     * permission.
     */
    public static String getIMEI(Context context)
    {
        String result = null;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result =  telephonyManager.getDeviceId();
        }
        catch (SecurityException e)
        {
            // Missing permission to read the IMEI
            result = null;
        }
        if (result == null)
        {
            result = "unknown";
        }
        return result;
    }

    /**
     * Reads the MAC address of the current Wi-Fi connection; a denied permission or a null value
     * yields the fixed fallback string.
     */
    public static String getMacAddress(Context context)
    {
        String result = null;
        try
        {
            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            result = wifiInfo.getMacAddress();
        }
        catch (SecurityException e)
        {
            // Missing permission to read the MAC address
            result = null;
        }
        if (result == null)
        {
            result = "00:00:00:00:00:00";
        }
        return result;
    }

    // Reads the Google advertising id through reflection, so Play Services stays optional
    public static String getGoogleAdvertisingId(Context context) 
    {
        // A failed reflection lookup, an exception thrown by the invoked method, or a null info
        // object all land in the catch and return the fixed placeholder id.
        try
        {
            Class<?> advertiserClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method method = advertiserClass.getMethod("getAdvertisingIdInfo", Context.class);
            if (method == null)
            {
                throw new Exception();
            }
            // getAdvertisingIdInfo is static, so invoke ignores the receiver argument.
            Object adInfoObj = method.invoke(advertiserClass, context);

            if (adInfoObj == null)
            {
                throw new Exception();
            }

            // getId is looked up on the runtime class of the returned info object, since no
            // compile-time type is available.
            method = adInfoObj.getClass().getMethod("getId");

            if (method == null)
            {
                throw new Exception();
            }
            return (String) method.invoke(adInfoObj);
        }
        catch (Exception e) 
        {
            return "00000000-0000-0000-0000-000000000000";
        }    
    }

    public static String getModelName()
    {
        return Build.MODEL;
    }
    
    public static String getDeviceName()
    {
        return Build.DEVICE;
    }
    
    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }
    
    public static String getReleaseVersion()
    {
        return Build.VERSION.RELEASE;
    }
    
    /**
     * Returns the API level as a decimal string, e.g. 33 becomes "33".
     */
    public static String getSDKVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }
}
