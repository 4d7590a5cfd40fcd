/*
 * Drives the ad test overlay through its buttons, covering the settings text, the log level
 * choice, loading and showing a placement with the network log, the consent toggle and removal.
 * Views are found by resource name at each step, and button grids are nested LinearLayouts
 * flattened row by row. The tests pair mark() with await() to wait for a game callback recorded
 * after that point.
 */
package com.dradavex.ads;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradavex.unitygame.MasterPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dradavex.host.StartApp.await;
import static com.dradavex.host.StartApp.launchWithAds;
import static com.dradavex.host.StartApp.mark;
import static com.dradavex.host.StartApp.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ad test overlay that a test_mode mediation config brings up, used as a tester would. */
@RunWith(RobolectricTestRunner.class)
public class BBBAdTestTest {
	private MasterPlayerActivity activity;

	private View view(String name) {
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private void tap(String name) throws Exception {
		view(name).performClick();
		runUntil(() -> true);
	}

	/** The texts of the buttons in a grid of the overlay. */
	private List<Button> buttons(String grid) {
		List<Button> found = new ArrayList<Button>();
		LinearLayout rows = (LinearLayout) view(grid);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				found.add((Button) row.getChildAt(j));
			}
		}
		return found;
	}

	/** Starts the app with a test_mode config and waits for its overlay. */
	private void open() throws Exception {
		activity = launchWithAds("mediation_test_mode").get();
		assertTrue(runUntil(() -> BBBAdTest.isActive() && view("ad_test_show") != null));
	}

	private String log() {
		return ((TextView) view("ad_text_log")).getText().toString();
	}

	@Test
	public void overlayLoadsShowsAndSetsUp() throws Exception {
		open();

		tap("ad_test_settings");
		assertTrue(log(), log().contains("USER ID: player-1\nPLATFORM NAME: android\nMEDIATION ID: med-2026-12-test\nDATA CONSENT: true\n"));
		tap("ad_test_hide");

		tap("ad_test_logs");
		List<Button> levels = buttons("ad_test_log_level_grid");
		// Buttons run in level order, so the third is Level 3 and the first Level 1; a click sets
		// BBBLogger's level directly.
		assertEquals("Level 3", levels.get(2).getText().toString());
		levels.get(2).performClick();
		assertEquals(3, BBBLogger.getLevel());
		// The log panel is opened again, and the grid read afresh, before the first level is
		// picked.
		view("ad_test_logs").performClick();
		runUntil(() -> true);
		buttons("ad_test_log_level_grid").get(0).performClick();
		assertEquals(1, BBBLogger.getLevel());

		tap("ad_test_show");
		Button rewarded = null;
		// Keeps the last button titled rewarded; if none matches, the click below throws.
		for (Button button : buttons("ad_test_placement_grid")) {
			rewarded = button.getText().toString().equals("rewarded") ? button : rewarded;
		}
		rewarded.performClick();
		runUntil(() -> true);
		assertEquals("rewarded", ((TextView) view("ad_placement_title")).getText().toString());
		int from = mark();
		tap("ad_test_load");
		await(from, "UnityAdManager.adDidLoad");
		tap("ad_test_show");
		String report = await(from, "UnityAdManager.sendReport(ad_report_v2&ad_data&{\"name\":\"rewarded\"");
		assertTrue(report, report.contains("\"tester\":true"));
		// The whole log of one load and show: Supersonic fails, AdColony loads, then shows and is
		// dismissed. This is the same network order BBBMediatorTest expects for this placement.
		assertEquals("Networks = Supersonic, AdColony, AppLovin\nRequested: Load placement\n"
				+ "Response : Load failed on network = Supersonic\nResponse : Load succeeded on network = AdColony\n"
				+ "Requested: Show placement\nResponse : Show succeed on network = AdColony\n"
				+ "Response : Ad dismissed = AdColony\n", log());

		tap("ad_test_back");
		// Two toggles revoke and then regrant consent, and the button text reflects the consent it
		// would set next.
		tap("ad_test_toggle_data_consent");
		assertFalse(BBBMediator.checkForDataConsent());
		assertEquals("Grant Consent", ((Button) view("ad_test_toggle_data_consent")).getText().toString());
		tap("ad_test_toggle_data_consent");
		assertTrue(BBBMediator.checkForDataConsent());

		tap("ad_test_delete");
		assertFalse(BBBAdTest.isActive());
		// Deleting the overlay removes its views, so the lookup finds nothing.
		assertNull(view("ad_test_show"));
	}

	@Test
	public void lateLinesKeepTheirText() throws Exception {
		open();
		tap("ad_test_show");
		for (Button button : buttons("ad_test_placement_grid")) {
			if (button.getText().toString().equals("late")) {
				button.performClick();
			}
		}
		runUntil(() -> true);
		int from = mark();
		view("ad_test_load").performClick();
		await(from, "UnityAdManager.adDidFailLoad(late");
		// For the late placement, the network's failure line and the all-failed line must be the
		// last two lines, in that order.
		assertTrue(log(), log().endsWith("Response : Load failed on network = Network\nResponse : All networks failed load\n"));
	}
}
