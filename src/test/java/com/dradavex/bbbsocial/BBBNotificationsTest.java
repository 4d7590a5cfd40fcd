/*
 * Tests BBBNotifications. Local notifications become exact RTC_WAKEUP alarms plus rows in the
 * BBBNotificationDbHelper database. A fired alarm is posted only while the game is in the
 * background, and either way its row is removed and its id counts as finished. Boot reschedules
 * the stored rows, and a remote token is kept in shared preferences. Toasts, alerts and a web view
 * page are shown on the UI thread. Every test starts from a fresh launch and init("", true), and
 * calls made before init have no effect.
 */
package com.dradavex.bbbsocial;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dradavex.cidle.R;
import com.dradavex.host.StartApp;
import com.dradavex.unitygame.MasterPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BBBNotificationsTest {
	private static final String PACKAGE = "com.dradavex.cidle";

	private ActivityController<MasterPlayerActivity> controller;
	private Context context;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager tray;
	/**
	 * A wall-clock time one hour ahead, taken before each test so that every alarm lies in the
	 * future.
	 */
	private long inAnHour;

	@Before
	public void startTheAppAndInit() {
		controller = StartApp.launch();
		BBBNotifications.init("", true);
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		tray = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		inAnHour = System.currentTimeMillis() + 3600000;
	}

	/**
	 * Uses tag "s" + id together with the id, the pair that the posted notification is found by.
	 */
	private void schedule(int id, long time) {
		BBBNotifications.scheduleLocalNotification(id, "s" + id, time, "Title " + id, "Message " + id, "Ticker " + id,
				false, true, true, "noteiconlarge", "noteiconsmall", Color.RED, PACKAGE);
	}

	private void fireNextAlarm() {
		// peek leaves the alarm in the shadow's list for fireAlarm; idling then runs the work the
		// receiver posted.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean stored(int id) {
		// A new helper on each call reads the same database file the class writes.
		BBBNotificationDbHelper db = new BBBNotificationDbHelper(context);
		return db.rowWithIdExists(db.getReadableDatabase(), id);
	}

	@Test
	public void scheduleSetsAnExactAlarmAndStoresTheRowInBothForms() {
		schedule(3, inAnHour);
		// The overload that takes a context must schedule and store just like the one without it.
		BBBNotifications.scheduleLocalNotification(7, "s7", inAnHour + 1, "T", "M", "", false, false, false, "", "", 0, PACKAGE, context);

		assertEquals(2, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(inAnHour, alarm.getTriggerAtMs());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		// getNextScheduledAlarm removes the alarm it returns, so this second call yields id 7's
		// alarm.
		assertEquals(inAnHour + 1, alarms.getNextScheduledAlarm().getTriggerAtMs());
		assertTrue(stored(3) && stored(7));
	}

	@Test
	public void alarmInTheBackgroundIsPostedWithItsContent() {
		// The game counts as in the foreground after init, so this is needed for the alarm to be
		// posted instead of dropped.
		BBBNotifications.AppInForeground(false);
		schedule(3, inAnHour);
		fireNextAlarm();

		Notification note = tray.getNotification("s3", 3);
		assertEquals("Title 3", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Message 3", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Ticker 3", note.tickerText.toString());
		// The small icon is resolved from its drawable name to the resource id.
		assertEquals(R.drawable.noteiconsmall, note.getSmallIcon().getResId());
		assertNotNull(note.getLargeIcon().getBitmap());
		assertEquals(Color.RED, note.color);
		assertEquals(MasterPlayerActivity.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		// Firing removes the row, and the id is then reported as finished.
		assertFalse(stored(3));
		assertEquals("3", BBBNotifications.GetFinishedNotificationList("3"));
	}

	@Test
	public void alarmInTheForegroundIsDroppedAndFinished() {
		schedule(3, inAnHour);
		fireNextAlarm();

		// In the foreground nothing reaches the tray, yet the row still goes and the id is
		// finished.
		assertEquals(0, tray.size());
		assertFalse(stored(3));
		assertEquals("3", BBBNotifications.GetFinishedNotificationList("3"));
	}

	@Test
	public void cancelStopsTheAlarmAndDropsTheRow() {
		schedule(3, inAnHour);
		BBBNotifications.cancelFutureLocalNotification(3);

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertFalse(stored(3));
	}

	@Test
	public void finishedListNamesTheIdsThatNoLongerWait() {
		schedule(3, inAnHour);
		schedule(7, inAnHour);
		// Waiting ids are left out, so two waiting ids give an empty string.
		assertEquals("", BBBNotifications.GetFinishedNotificationList("3,7"));

		BBBNotifications.cancelFutureLocalNotification(7);
		assertEquals("7", BBBNotifications.GetFinishedNotificationList("3,7"));
		BBBNotifications.cancelFutureLocalNotification(3);
		// The finished ids keep the order of the input list, not the order of cancelling.
		assertEquals("3,7", BBBNotifications.GetFinishedNotificationList("3,7"));
	}

	@Test
	public void clearAllEmptiesTheTray() {
		BBBNotifications.AppInForeground(false);
		schedule(3, inAnHour);
		fireNextAlarm();
		assertEquals(1, tray.size());

		BBBNotifications.clearAllRecievedLocalNotifications();
		assertEquals(0, tray.size());
	}

	@Test
	public void bootReschedulesTheStoredRows() {
		schedule(3, inAnHour);
		// Cancelling the PendingIntent leaves only the stored row to rebuild the alarm from.
		alarms.getNextScheduledAlarm().operation.cancel(); // a reboot drops alarms and their intents

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// The rescheduled alarm keeps the originally stored time.
		assertEquals(inAnHour, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void remoteRegistrationStoresATokenAndUnregistrationClearsIt() throws Exception {
		// A non-empty sender id starts remote registration, and the token appears in preferences
		// later.
		BBBNotifications.init("1234", true);
		awaitInBackground(() -> !storedToken().isEmpty());
		String token = storedToken();
		assertEquals(token, BBBNotifications.getDeviceToken());

		BBBNotifications.unregisterForRemoteNotifications();
		// getDeviceToken is empty at once, while the stored copy is cleared in the background.
		assertEquals("", BBBNotifications.getDeviceToken());
		awaitInBackground(() -> storedToken().isEmpty());

		assertTrue(BBBNotifications.registerForRemoteNotifications());
		awaitInBackground(() -> !storedToken().isEmpty());
		// Registering again yields a token other than the first.
		assertNotEquals(token, BBBNotifications.getDeviceToken());
	}

	private String storedToken() {
		return context.getSharedPreferences("BBBNotifications", Context.MODE_PRIVATE)
				.getString("BBBNotificationsRegistrationId", "");
	}

	private static void awaitInBackground(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 seconds), running posted main-thread work
		// between checks; the final assert fails if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void pushWithAMessageIsShown() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(PACKAGE);
		// Title and message become the notification's text; the extra "bundle" names the package
		// to open.
		push.putExtra("title", "News").putExtra("message", "A new event started").putExtra("bundle", PACKAGE);
		context.sendBroadcast(push);
		idle();

		Notification note = tray.getAllNotifications().get(0);
		assertEquals("A new event started", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void toastAndAlertShowOnTheUiThread() throws Exception {
		// Both calls come from a thread other than the main one and must be posted there; join and
		// then idle make sure they have run.
		Thread game = new Thread(() -> {
			BBBNotifications.showToast("Saved");
			BBBNotifications.showAlert("Title", "Body");
		});
		game.start();
		game.join();
		idle();

		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Title", shadowOf(alert).getTitle().toString());
		assertEquals("Body", shadowOf(alert).getMessage().toString());
	}

	@Test
	public void webviewOpensOnTheUrlAndBackClosesIt() {
		BBBNotifications.showWebview("https://www.example.com/news");
		idle();
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		// The page is built from the intent the game started, and its WebView is the content
		// view's first child.
		BBBWebViewActivity page = Robolectric.buildActivity(BBBWebViewActivity.class, started).setup().get();
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.example.com/news", shadowOf(view).getLastLoadedUrl());

		// A full down-then-up back press must finish the page.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	/** Records the process-wide web view timers, which the framework's web view shadow does not. */
	@Implements(WebView.class)
	public static class ShadowTimedWebView extends ShadowWebView {
		/**
		 * Static, so it carries over between web views and is reset at the start of the test that
		 * uses it.
		 */
		static boolean timersPaused;

		@Implementation
		protected void pauseTimers() {
			timersPaused = true;
		}

		@Implementation
		protected void resumeTimers() {
			timersPaused = false;
		}
	}

	@Test
	@Config(shadows = ShadowTimedWebView.class)
	public void timersPausedByBackRunAgainInTheNextWebview() {
		ShadowTimedWebView.timersPaused = false;
		BBBNotifications.showWebview("https://www.example.com/news");
		idle();
		BBBWebViewActivity page = Robolectric.buildActivity(BBBWebViewActivity.class,
				shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Closing with back pauses the web view timers for the whole process.
		assertTrue(ShadowTimedWebView.timersPaused);

		BBBNotifications.showWebview("https://www.example.com/events");
		idle();
		Robolectric.buildActivity(BBBWebViewActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		// Opening the next page has to resume the timers that the previous one paused.
		assertFalse(ShadowTimedWebView.timersPaused);
	}

	@Test
	public void aWebviewRecreatedInANewProcessOpensAndCloses() throws Exception {
		Field caller = BBBWebViewActivity.class.getDeclaredField("appContext");
		caller.setAccessible(true);
		// With the static context cleared, the page is built with no starting intent.
		caller.set(null, null); // the system brings the page back after the process restarted
		BBBWebViewActivity page = Robolectric.buildActivity(BBBWebViewActivity.class).setup().get();
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void notificationsWithoutAnOpenablePackageOrSmallIconStillShowAndOpenTheGame() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(PACKAGE);
		context.sendBroadcast(push.putExtra("title", "News").putExtra("message", "A new event started"));
		idle();
		BBBNotifications.AppInForeground(false);
		BBBNotifications.scheduleLocalNotification(3, "s3", inAnHour, "T", "M", "", false, false, false, "", "", 0,
				"com.example.nolauncher");
		fireNextAlarm();

		assertEquals(2, tray.size());
		for (Notification note : tray.getAllNotifications()) {
			assertNotNull(note.getSmallIcon());
			assertEquals(MasterPlayerActivity.class.getName(),
					shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void aSecondScheduleOfAWaitingIdIsRefused() {
		schedule(3, inAnHour);
		schedule(3, inAnHour + 60000);

		// While id 3 is waiting, the second schedule adds no alarm and keeps the first time.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(inAnHour, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void aCancelledIdCanBeScheduledAgain() {
		schedule(3, inAnHour);
		BBBNotifications.cancelFutureLocalNotification(3);
		schedule(3, inAnHour + 60000);

		// After a cancel the same id schedules again, with the new time and a new row.
		assertEquals(inAnHour + 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
		assertTrue(stored(3));
	}

	@Test
	public void finishedListOfEmptyOrNonNumericInput() {
		assertEquals("", BBBNotifications.GetFinishedNotificationList(""));
		// An empty list gives "", and any non-numeric entry makes the whole answer null.
		assertNull(BBBNotifications.GetFinishedNotificationList("3,seven"));
	}

	@Test
	public void callsBeforeInitDoNothing() throws Exception {
		Field activity = BBBNotifications.class.getDeclaredField("unityActivity_");
		activity.setAccessible(true);
		// Clearing the stored activity puts the class back in its state before init.
		activity.set(null, null);

		schedule(3, inAnHour);
		BBBNotifications.cancelFutureLocalNotification(3);
		BBBNotifications.clearAllRecievedLocalNotifications();
		BBBNotifications.showToast("Saved");
		BBBNotifications.showWebview("https://www.example.com/news");
		idle();

		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Before init the finished list is null, registration returns false, no toast is shown and
		// no page is started.
		assertNull(BBBNotifications.GetFinishedNotificationList("3"));
		assertFalse(BBBNotifications.registerForRemoteNotifications());
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
