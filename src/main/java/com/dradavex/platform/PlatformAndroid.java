package com.dradavex.platform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Platform helper singleton. Each construction replaces the global instance.
 */
public class PlatformAndroid
{
	// Singleton instance
	protected static PlatformAndroid mInstance;
	
	// Tag for logcat
	protected final String APP_TAG = "PlatformAndroid";

	// Context and Activity
	protected final Context mContext;
	protected final Activity mActivity;
	
	protected static String mGoogleAdId;
	
	
	public PlatformAndroid(Activity activity)
	{
		// Cache context
		mContext = activity.getApplicationContext();

		// Cache activity
		mActivity = activity;
		
		// Retain singleton instance
		mInstance = this;
	}

	/**
	 * Null until a PlatformAndroid has been constructed.
	 */
	public static PlatformAndroid GetInstance()
	{
		return mInstance;
	}

	
	// Get context
	public Context getContext()
	{
		return mContext;
	}

	// Get activity
	public Activity getActivity()
	{
		// First check cached activity
		Activity activity = mActivity;
		
		// If for some reason it is null...
		if (activity == null)
		{
			// Cast cached context to activity?
			activity = (Activity)mContext;
		}
		
		// Return acquired activity
		return activity;
	}

	
	// Get cached Google Advertising ID
	public String getCachedGoogleAdvertisingId()
	{
		// The fallback ID is cached as well, so a failed lookup is never retried here.
		// getAdvertisingIdInfo throws when called on the main thread, which also yields the
		// fallback.
		if (mGoogleAdId == null)
		{
			// Cache Google Advertising ID
			mGoogleAdId = getGoogleAdvertisingId(getContext());
		}
		return mGoogleAdId;
	}

	// Fetch Google Advertising ID on a background thread
	public static void fetchGoogleAdvertisingId(Context context)
	{
		final AsyncTask<Context, Void, Void> task = new AsyncTask<Context, Void, Void>()
		{
			@Override 
			protected Void doInBackground(Context... params)
			{
				setGoogleAdvertisingId(getGoogleAdvertisingId(params[0]));
				return null;
			}
		};
		task.execute(context);
	}

	protected static void setGoogleAdvertisingId(String adId)
	{
		mGoogleAdId = adId;
	}

	// Get Google Advertising ID via reflection, or an all-zero ID on failure
	protected static String getGoogleAdvertisingId(Context context)
	{
		String id = null;
		try
		{
			final String className = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
			final String methodName = "getAdvertisingIdInfo";
			// Looked up by reflection, so a missing Play services class ends in the fallback
			// instead of a link error.
			final Class< ? > clazz = Class.forName(className);
			Method m = clazz.getMethod(methodName, Context.class);
			if (m == null)
			{
				throw new Exception();
			}
			// Static method, so the receiver argument is ignored.
			Object info = m.invoke(clazz, context);
			if (info == null)
			{
				throw new Exception();
			}
			Method method = info.getClass().getMethod("getId");
			if (method == null)
			{
				throw new Exception();
			}
			id = (String)method.invoke(info);
		}
		catch (Exception e)
		{
			id = "00000000-0000-0000-0000-000000000000";
		}

		return id;		 
	}	
	
	// Get file path for app internal file storage
	public String GetFilePath()
	{
		// Get the path where our app's files are stored
		return getContext().getFilesDir().getAbsolutePath();
	}

    // Get file path for app internal cache storage
    public String GetCachePath()
    {
        // Get the path where our app's cache files are stored
        return getContext().getCacheDir().getAbsolutePath();
    }

	// Get the APK path
	public String getApkPath()
	{
		return getContext().getApplicationInfo().sourceDir;
	}

	public String getAndroidID() {
		String aid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing ANDROID_ID is reported as an empty string.
		if(aid == null) aid = "";
		return aid;	
	}
	
	// Get the package name for our app
	public String getPackage() {
		return getContext().getPackageName();
	}

	// Create all parent directories recursively for the given file/directory path
	public boolean CreateParentDirs(String path)
	{
		try
		{
			// Use a file to get the parent directory
			File childFile = new File(path);
			File parentFile = childFile.getParentFile();
			
			// If the parent directory doesn't exist yet
			if (!parentFile.exists())
			{
				// Create all the parent directories
				return parentFile.mkdirs();
			}
			else
			{
				return true;
			}
		}
		catch(SecurityException se)
		{
			// Log the failure
			Log.e(APP_TAG, "ERROR: Unable to create parent directories for '" + path + "'", se);
			return false;
		}
	}

	public String getVersion()
	{
		try
		{
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			// Returns "unknown" when the package info can't be found.
			return "unknown";
		}
	}
	
	// Get the current locale language
	public String GetCurrentLocaleLang() {
		// Three-letter ISO 639-2 code, for example "eng" rather than "en".
		return getContext().getResources().getConfiguration().locale.getISO3Language();
	}

	// Write out the secure storage data
	public void writeSecureStorage(String name, Hashtable<String,String> inStorageMap) {
		SharedPreferences outStorage = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor outEditor = outStorage.edit();
		// Clears the whole file first, so keys missing from the map are deleted. commit writes
		// synchronously.
		outEditor.clear();
		Enumeration<String> e = inStorageMap.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			outEditor.putString(key, inStorageMap.get(key));
		}
		outEditor.commit();
	}
	
	// Read out the secure storage data
	public void readSecureStorage(String name, Hashtable<String,String> outStorageMap) {
		SharedPreferences inStorage = getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
		Map<String,?> all = inStorage.getAll();
		// The map is emptied first; only String values are copied, and entries of other types are
		// skipped.
		outStorageMap.clear();
		Iterator<? extends Entry<String,?>> i = all.entrySet().iterator();
		while(i.hasNext()) {
			Entry<String,?> entry = i.next();
			String key = entry.getKey();
			Object val = entry.getValue();
			if(val instanceof String) {
				outStorageMap.put(key, (String)val);
			}
		}			
	}

	// Launch specified web page
	public void launchWebpage(String url)
	{
		try
		{
			// Log
			Log.d(APP_TAG, "Launching web page '" + url + "'");
			
			// Create intent
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			
			// Use activity
			getActivity().startActivity(urlIntent);
		}
		catch(ActivityNotFoundException nfe)
		{
			// Log failure
			Log.e(APP_TAG, "ERROR: Unable to launch web page '" + url + "'", nfe);
		}
	}
}
