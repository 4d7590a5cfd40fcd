/*
 * Forwards back-button events from the activity to native code. onBackPressed always notifies the
 * native code. onKeyDown forwards only the first Back press on SDK levels above ECLAIR, returning
 * the native result, and returns false otherwise.
 */
package com.dradavex.platform;

import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

// Android activity special events
public class ActivityEvents
{
	public static void onBackPressed()
	{
		Log.d("ActivityEvents", "onBackPressed");
		onBackPressedEvent();
	}

	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.d("ActivityEvents", "onKeyDown");
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR
				&& keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d("ActivityEvents", "onKeyDown Back");
			return onBackPressedEvent();
		}

		return false;
	}

	// Implemented in the native library
	public static native boolean onBackPressedEvent();
}
