/*
 * Forwards each lifecycle, consent and user call to every listener it holds, passing the same
 * arguments unchanged. Listeners are stored in a shared map keyed by getClassName(), so each name
 * maps to at most one listener. getInstance creates one instance lazily and returns that same
 * object on every later call. The class extends BBBEventListener, so it can be passed anywhere a
 * listener is expected and relay calls to its own set. Callers register listeners with
 * addEventListener before calling a dispatch method; a listener added later does not receive calls
 * that were already made.
 */
package com.dradavex.ads;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class BBBEventBroadcaster extends BBBEventListener
{
	private static final String LOG_TAG = "BBBEventBroadcaster";

	/**
	 * Keyed by getClassName(), so at most one listener per class name is held. Concurrent, as the
	 * mediation response hands values out on its own thread while onCreate refills the map.
	 */
	public ConcurrentHashMap<String, BBBEventListener> listeners = new ConcurrentHashMap<String, BBBEventListener>();

	public String getClassName() {return BBBEventBroadcaster.class.getSimpleName();}

	private static BBBEventBroadcaster _instance;

	private BBBEventBroadcaster() {}

	/**
	 * The instance is created on the first call and the same object is returned on later calls.
	 */
	public static BBBEventBroadcaster getInstance()
	{
		if (_instance == null)
		{
			_instance = new BBBEventBroadcaster();
		}

		return _instance;
	}

	public void clearEventListeners()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "clearEventListeners");

		// Until new listeners are added, every dispatch method reaches no one.
		listeners.clear();
	}

	public void addEventListener(BBBEventListener listener)
	{
		// A null listener throws NullPointerException here, before the map is touched.
		BBBLogger.log(Log.INFO, LOG_TAG, "addEventListener: " + listener.getClassName());

		// A listener whose name is already a key is refused and the first one is kept; for
		// example, adding two instances whose getClassName returns "Foo" leaves only the first
		// registered.
		if (listeners.containsKey(listener.getClassName()) == false)
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "addEventListener: added");
			listeners.put(listener.getClassName(), listener);
		}
		else
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "addEventListener: failed");
		}
	}

	public void removeEventListener(BBBEventListener listener)
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "removeEventListener: " + listener.getClassName());

		// Removal matches by name only, so any object with the same getClassName removes the
		// registered listener, even when it is a different instance.
		if (listeners.containsKey(listener.getClassName()) == true)
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "removeEventListener: removed");
			listeners.remove(listener.getClassName());
		}
		else
		{
			BBBLogger.log(Log.INFO, LOG_TAG, "removeEventListener: failed");
		}
	}

	@Override
	public void onCreate()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onCreate");

		// The map's order is unspecified, so listeners run in no fixed order. Only
		// NullPointerException is caught; any other exception ends the loop and skips the
		// remaining listeners. A listener added or removed during the loop may or may not be
		// called. The same holds for every dispatch method below.
		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onCreate();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onCreate for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}

	@Override
	public void onStart()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onStart");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onStart();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onStart for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}

	@Override
	public void onResume()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onResume");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onResume();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onResume for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}

	@Override
	public void onPause()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onPause");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onPause();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onPause for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}

	@Override
	public void onStop()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onStop");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onStop();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onStop for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}

	@Override
	public void onDestroy()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "onDestroy");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.onDestroy();
			}
			catch (NullPointerException e)
			{
				// The log text names the failing listener and the exception, and the loop then
				// moves on to the next listener.
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onDestory for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}
	
	@Override
	public void grantDataConsent()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "grantDataConsent");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.grantDataConsent();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling onGrantDataConsent for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}
	}
	
	@Override
	public void revokeDataConsent()
	{
		BBBLogger.log(Log.INFO, LOG_TAG, "revokeDataConsent");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.revokeDataConsent();
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling revokeDataConsent for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}   	
	}
	
	@Override
	public void setUserId(String userId)
	{
		// userId is forwarded as given, including null; it is not written to the log.
		BBBLogger.log(Log.INFO, LOG_TAG, "setUserId");

		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.setUserId(userId);
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling setUserId for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}   	
	}
	
	@Override
	public void setUserAge(int age)
	{
		// Unlike the other dispatch methods, this one writes no entry log before the loop, so only
		// failures are logged.
		for (BBBEventListener listener : listeners.values())
		{
			try
			{
				listener.setUserAge(age);
			}
			catch (NullPointerException e)
			{
				BBBLogger.log(Log.VERBOSE, LOG_TAG, "failed calling setUserAge for: " + listener.getClassName() + " for reason: " + e.toString());
			}
		}   	
	}
	
	
}
