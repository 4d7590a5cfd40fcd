/*
 * On each broadcast it receives, reads every stored notification back through
 * BBBNotificationDbHelper and schedules it again; exceptions are printed and swallowed so they do
 * not escape the receiver.
 */
package com.dradavex.bbbsocial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BBBNotificationBootScheduler extends BroadcastReceiver {
    private static final String APP_TAG = "BBBNotifications";

	@Override
	public void onReceive(Context c, Intent intent) {
		try {
			BBBNotifications.Log_(c, "Rescheduling notifications on boot");
			BBBNotificationDbHelper dbHelper = new BBBNotificationDbHelper(c);
			dbHelper.RescheduleNotifications(c);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
