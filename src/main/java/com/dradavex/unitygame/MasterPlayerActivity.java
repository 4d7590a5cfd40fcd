/*
 * Unity player activity that creates an ActivityProxyObjectHelper in onCreate and forwards each
 * lifecycle, intent, result, configuration and key callback to it, so the manifest-declared proxy
 * classes receive them. Most callbacks run the superclass first and the helper second.
 */
package com.dradavex.unitygame;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

public class MasterPlayerActivity extends UnityPlayerActivity  { 

	private ActivityProxyObjectHelper _proxyHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		try {
			// Created after super.onCreate, so proxies run after the Unity player's own setup; any
			// exception is logged, not rethrown.
			_proxyHelper = new ActivityProxyObjectHelper(this);
			_proxyHelper.onCreate(savedInstanceState);
		}
		catch (Exception ex) {
			Log.i("MasterActivity","Failed to create proxyHelper: " + ex.getMessage());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		_proxyHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		_proxyHelper.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		_proxyHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		_proxyHelper.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		_proxyHelper.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();	
		_proxyHelper.onRestart();
	}
	
	@Override
	public void onPause() {
		super.onPause();		
		_proxyHelper.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_proxyHelper.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// The superclass handles back first; proxies are told afterward and cannot consume it.
		super.onBackPressed();
		_proxyHelper.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {	
		// Reversed order: proxies write into savedState before the superclass saves it.
		_proxyHelper.onSaveInstanceState(savedState);
		super.onSaveInstanceState(savedState);		
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		_proxyHelper.onRestoreInstanceState(savedState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);	
		_proxyHelper.onConfigurationChanged(newConfig);		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Proxies get the key first; super sees it only when none of them returns true.
		if (_proxyHelper.onKeyDown(keyCode, event)) {
			// if plugin app has already handled this key exit
			return true;			
		}
		return super.onKeyDown(keyCode,  event);  	 
	}
	
}
