/*
 * Reads single device and app properties, logs each through BBBLogger and returns it URL-encoded
 * as UTF-8, ready to be placed in a query string. The device and app properties come from the
 * context returned by BBBAds.getContext(), the OS and hardware values from Build. When a lookup
 * inside a method's try block fails, the exception is swallowed and a fixed fallback string is
 * returned instead.
 */
package com.dradavex.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.URLEncoder;

public class BBBDeviceDataGrabber
{
	private static String LOG_TAG = "BBBDeviceDataGrabber";

	public static String getAndroidID()
	{
		// This read sits outside the try block, so an exception raised by the context lookup here
		// reaches the caller instead of producing "unknown".
		String android_id = Settings.Secure.getString(BBBAds.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id != null)
		{
			try
			{
				BBBLogger.log(Log.INFO, LOG_TAG, "Android ID: " + android_id);
				// An encoding exception is swallowed, and control falls through to the "unknown"
				// return below.
				return URLEncoder.encode(android_id, "UTF-8");
			}
			catch (Exception e)
			{
			}
		}

		BBBLogger.log(Log.INFO, LOG_TAG, "Android ID: unknown");
		return "unknown";
	}

	public static String getAndroidAdvertisingID()
	{
		try
		{
			// The class is looked up by name, so this code builds without the Play services
			// library; when the class is absent, ClassNotFoundException lands in the catch and the
			// fallback ID is returned.
			Class<?> AdvertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Method getAdvertisingIdInfoMethod = AdvertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", new Class[] { Context.class });
			// The receiver is null because getAdvertisingIdInfo is static; an exception thrown
			// inside it arrives wrapped in InvocationTargetException and is caught below.
			Object infoObj = getAdvertisingIdInfoMethod.invoke(null, BBBAds.getContext());
			if (infoObj != null)
			{
				Class<?> AdvertisingIdClientInfoClass = infoObj.getClass();
				Method getIdMethod = AdvertisingIdClientInfoClass.getDeclaredMethod("getId", new Class[] {});
				String id = (String)getIdMethod.invoke(infoObj);

				BBBLogger.log(Log.DEBUG, LOG_TAG, "Android Ad ID: " + id);

				// A null id makes encode throw, which also leads to the fallback.
				return URLEncoder.encode(id, "UTF-8");
			}
		}
		catch(Exception e)
		{
			Log.d(LOG_TAG, "Make sure your game is including the google play services lib. Cannot get android advertising ID for this reason: " + e.toString());
		}

		// Reached when infoObj is null or after any caught exception.
		BBBLogger.log(Log.DEBUG, LOG_TAG, "Android Ad ID: 00000000-0000-0000-0000-000000000000");
		return "00000000-0000-0000-0000-000000000000";
	}
	
	public static String getGameVersionName()
	{
		try
		{
			// Flags of 0 request no extra package details; an unknown package name or a null
			// versionName (which makes encode throw) ends in "unknown".
			PackageInfo pinfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
			BBBLogger.log(Log.INFO, LOG_TAG, "Game Version Name: " + pinfo.versionName);
			return URLEncoder.encode(pinfo.versionName, "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		BBBLogger.log(Log.INFO, LOG_TAG, "Game Version Name: unknown");	
		return "unknown";			
	}
	
	public static String getGameVersionCode()
	{
		try
		{
			PackageInfo pinfo = BBBAds.getContext().getPackageManager().getPackageInfo(BBBAds.getContext().getPackageName(), 0);
			BBBLogger.log(Log.INFO, LOG_TAG, "Game Version Code: " + pinfo.versionCode);
			// The int is turned into decimal text first, so a versionCode of 42 yields "42", which
			// encoding leaves unchanged.
			return URLEncoder.encode(Integer.toString(pinfo.versionCode), "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		BBBLogger.log(Log.INFO, LOG_TAG, "Game Version Code: unknown");		
		return "unknown";
	}

	public static String getOSVersion()
	{
		try
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "Game OS Version: " + Build.VERSION.RELEASE);
			// Digits and dots need no escaping, so a release such as "8.1.0" comes back unchanged.
			return URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		BBBLogger.log(Log.INFO, LOG_TAG, "Game OS Version: unknown");
		return "unknown";
	}

	public static String getDevice()
	{
		try
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "device: " + Build.DEVICE);
			return URLEncoder.encode(Build.DEVICE, "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		BBBLogger.log(Log.INFO, LOG_TAG, "device: unknown");
		return "unknown";
	}

	public static String getModel()
	{
		try
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "model: " + Build.MODEL);
			// A space in a model name is encoded as '+', so "Pixel 3" becomes "Pixel+3".
			return URLEncoder.encode(Build.MODEL, "UTF-8");
		}
		catch (Exception e)
		{
		}
		
		BBBLogger.log(Log.INFO, LOG_TAG, "model: unknown");
		return "unknown";
	}

	public static String getUserLocation()
	{
		// Returns this fixed string without reading anything from the device.
		return "not_yet_implemented";
	}
}
