package com.dradavex.unitygame;

import com.dradavex.host.StartApp;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayerActivityTest {

	@Test
	public void startingRunsTheManifestProxiesAndTheBackKeyReachesTheGame() {
		UnityPlayer.messages.clear();
		ActivityController<MasterPlayerActivity> controller = StartApp.launch();

		assertTrue(StartApp.pressBack(controller.get()));
		assertTrue(UnityPlayer.messages.contains("Native.onBackPressedEvent()"));
		controller.pause().stop().destroy();
	}
}
