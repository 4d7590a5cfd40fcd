/*
 * Finds helper classes declared in the app manifest and relays activity lifecycle calls to them by
 * reflection. onCreate reads the application meta-data and keeps every key whose string value
 * equals metaDataValue, ignoring case. It loads each such key as a class name into _proxyClasses.
 * Every other method then looks up a public static method with the same name and parameter types
 * on each collected class, and invokes it in list order. onCreate must run first, because until it
 * fills the list every other call loops over nothing; lookup and invocation failures are
 * swallowed, so a class lacking a hook is skipped.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ActivityProxyObjectHelper {
	protected static final String TAG = "MasterActivityProxyHelper";	
	/**
	 * Manifest meta-data value that marks its key as a proxy class; the key must be a fully
	 * qualified class name, e.g. key com.example.Foo with this value loads class com.example.Foo.
	 */
	public static final String metaDataValue = "UnityPlayerActivityProxy";
	
	private Activity _context;
	/**
	 * Filled only by onCreate and never cleared, so a second onCreate call appends the same
	 * classes again.
	 */
	private List<Class<?>> _proxyClasses = new ArrayList<Class<?>>(); 
	
	public ActivityProxyObjectHelper(Activity context) {
		_context = context;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    try {
			 // Without GET_META_DATA the metaData field comes back null. When the manifest
			 // declares no meta-data, aBundle is null, keySet throws the NullPointerException
			 // caught below, and the list stays empty.
			 ApplicationInfo ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
			 Bundle aBundle = ai.metaData;
			 
			 for (String key : aBundle.keySet()) {
				 
				 try {
					 // Per-key try: a value that is not a matching string, or a key that fails to
					 // load, does not stop the scan of the remaining keys.
					 Object value = aBundle.get(key);
					 if (value instanceof String && ((String) value).equalsIgnoreCase(metaDataValue)) {
						 try {
							 Class<?> someClass = Class.forName(key);
							 _proxyClasses.add(someClass);
							 Log.i("MasterActivity", "found Activity proxy class: " + someClass);
						 }
						 catch (ClassNotFoundException ex) {
							 Log.e("MasterActivity", "no proxy class found for " + key);
						 }
					 }
				 }
				 catch (Exception e) {}
			 }
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e("MasterActivity","Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		catch (NullPointerException e) {
			Log.e("MasterActivity","Failed to load meta-data, NullPointer: " + e.getMessage());
		}
		
		 for (Class<?> proxyClass : _proxyClasses) {
			
			 try {
				 // Prefers onCreate(Bundle, Activity); if that lookup fails, or the method itself
				 // throws (wrapped by invoke), the single-argument onCreate(Bundle) is tried
				 // instead.
				 Method method = proxyClass.getMethod("onCreate", Bundle.class, Activity.class);
				 // A null receiver works only for static methods; an instance method here throws
				 // and falls through to the catch.
				 method.invoke(null, savedInstanceState, _context);
			 }
			 catch (Exception e) {
				 try {
					 Method method = proxyClass.getMethod("onCreate", Bundle.class);
					 method.invoke(null, savedInstanceState);
				 }
				 catch (Exception e2) {}
			 }		
		}
	}
	
	protected void onNewIntent(Intent intent) {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onNewIntent", Intent.class);
				 method.invoke(null, intent);
			}
			catch (Exception e) {}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 // The signature must use primitive int exactly; a proxy declaring Integer
				 // parameters would not be found.
				 Method method = proxyClass.getMethod("onActivityResult", int.class, int.class, Intent.class);
				 method.invoke(null, requestCode, resultCode, data);
			 }
			catch (Exception e) {}
		}
	}

	protected void onStart() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				Method method = proxyClass.getMethod("onStart");
				method.invoke(null);
			 }
			catch (Exception e) {}
		}
	}
	
	protected void onStop() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				Method method = proxyClass.getMethod("onStop");
				method.invoke(null);
			 }
			catch (Exception e) {}
		}
	}
	
	protected void onDestroy() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				Method method = proxyClass.getMethod("onDestroy");
				method.invoke(null);
			 }
			catch (Exception e) {}
		}
	}
	
	protected void onRestart() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				Method method = proxyClass.getMethod("onRestart");
				method.invoke(null);
			 }
			catch (Exception e) {}
		}
	}	
	
	public void onPause() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onPause");
				 method.invoke(null);
			 }
			 catch (Exception e) {}
		}
	}	
	
	public void onResume() {
		for (Class<?> proxyClass : _proxyClasses) {
			 try {
				Method method = proxyClass.getMethod("onResume");
				method.invoke(null);
			 }
			catch (Exception e) {}
		}
	}
	
	public void onBackPressed() {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onBackPressed");
				 method.invoke(null);
			 }
			catch (Exception e) {}
		 }
	}
	
	
	public void onSaveInstanceState(Bundle savedState) {
		for (Class<?> proxyClass : _proxyClasses ) {
			try {
				Method method = proxyClass.getMethod("onSaveInstanceState", Bundle.class);
				method.invoke(null, savedState);
			}
			catch (Exception e) {}
		}
	}
	
	public void onRestoreInstanceState(Bundle savedState) {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onRestoreInstanceState", Bundle.class);
				 method.invoke(null, savedState);
			 }
			catch (Exception e) {}
		 }
	}
	
	
	public void onConfigurationChanged(Configuration newConfig) {
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onConfigurationChanged", Configuration.class);
				 method.invoke(null, newConfig);
			 }
			catch (Exception e) {}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		 for (Class<?> proxyClass : _proxyClasses) {
			 try {
				 Method method = proxyClass.getMethod("onKeyDown", int.class, KeyEvent.class);
				 // A void or non-Boolean return makes the unboxing or cast throw, which the catch
				 // treats as not handled. The first proxy returning true ends the loop, so later
				 // classes never see that key.
				 boolean handled = (Boolean)method.invoke(null, keyCode, event);
				 if (handled)
					 return true;			 
			 }
			catch (Exception e) {}
		}
		

		return false;
	}
	
}
