/*
 * Static hooks shaped for the reflective lookup in ActivityProxyObjectHelper: each forwards a
 * lifecycle event to BBBMediator, and the create and new-intent paths also store any data URI of
 * the intent with BBBDeepLink.
 */
package com.dradavex.unitygame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dradavex.ads.BBBAds;
import com.dradavex.ads.BBBDeepLink;
import com.dradavex.ads.BBBMediator;

public class CustomActivity {

	public static void onCreate(Bundle savedInstanceState, Activity activity) {
		BBBAds.init(activity, null, null);
		BBBMediator.onCreate();
		
		if (null != activity.getIntent().getData())
			BBBDeepLink.saveDeepLink(activity.getIntent().getData());
	}
	
	/**
	 * Reached only when the two-argument onCreate cannot be found or fails; it only logs.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		Log.d("CustomActivity", "custom on create failed");
	}
	
	public static void onNewIntent(Intent intent) {
		Log.d("CustomActivity", "onNewIntent");
		
		// Covers links that arrive while the activity already exists.
		if (null != intent.getData())
			BBBDeepLink.saveDeepLink(intent.getData());
	}
	
	public static void onStart() {
		BBBMediator.onStart();
	}
	
	public static void onPause() {				
		BBBMediator.onPause();
	}	
	
	public static void onResume() {
		BBBMediator.onResume();
	}
	
	public static void onStop() {
		BBBMediator.onStop();
	}
	
	public static void onDestroy() {
		BBBMediator.onDestroy();
	}
	
	public static void onBackPressed() {
		if (BBBMediator.onBackPressed() == true)
		{
		} else {
		}	
	}
	
}
