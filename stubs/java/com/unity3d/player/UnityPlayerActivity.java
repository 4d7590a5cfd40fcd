/*
 * Stand-in for the Unity engine's UnityPlayerActivity (com.unity3d.player), not Unity's code.
 * Like Unity, it hands the activity to plug-ins and loads the game's native library (here the
 * stand-in built from stubs/native/game.c); it renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
		System.loadLibrary("game");
	}

	@Override
	protected void onStart() { super.onStart(); }

	@Override
	protected void onStop() { super.onStop(); }

	@Override
	protected void onDestroy() { super.onDestroy(); }

	@Override
	protected void onRestart() { super.onRestart(); }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() { super.onPause(); }

	@Override
	public void onResume() { super.onResume(); }

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

	@Override
	public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { return super.onKeyDown(keyCode, event); }
}
