/*
 * Turns broadcasts into posted notifications. onReceive handles two kinds: intents with the local
 * extra have their database row removed and are dropped while BBBNotifications.appInForeground is
 * true; other intents are ignored unless they carry a message extra. showNotification reads the
 * fields from intent extras, builds the tap action, creates the notification channel on Android 8
 * and later, posts the notification under its string tag and id, and then cancels the broadcast
 * PendingIntent for that id. Any exception is printed and swallowed.
 */
package com.dradavex.bbbsocial;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class BBBNotificationReceiver extends BroadcastReceiver {
    private static final String APP_TAG = "BBBNotifications";

    /**
     * Only the presence of this extra is checked, never its value.
     */
    public static final String IS_LOCAL_KEY = "local";

    private void showNotification(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        String ticker = intent.getStringExtra(BBBNotificationDataKeys.TICKER_KEY);
        String title = intent.getStringExtra(BBBNotificationDataKeys.TITLE_KEY);
        String message = intent.getStringExtra(BBBNotificationDataKeys.MESSAGE_KEY);
        String smallIcon = intent.getStringExtra(BBBNotificationDataKeys.S_ICON_KEY);
        String largeIcon = intent.getStringExtra(BBBNotificationDataKeys.l_ICON_KEY);
        // Missing extras fall back to color 0, false for sound, vibrate and lights, and id 0.
        int color = intent.getIntExtra(BBBNotificationDataKeys.COLOR_KEY, 0);
        String bundleId = intent.getStringExtra(BBBNotificationDataKeys.BUNDLE_KEY);
        Boolean sound = intent.getBooleanExtra(BBBNotificationDataKeys.SOUND_KEY, false);
        Boolean vibrate = intent.getBooleanExtra(BBBNotificationDataKeys.VIBRATE_KEY, false);
        Boolean lights = intent.getBooleanExtra(BBBNotificationDataKeys.LIGHTS_KEY, false);
        int id = intent.getIntExtra(BBBNotificationDataKeys.ID_KEY, 0);
        String stringId = intent.getStringExtra(BBBNotificationDataKeys.STRING_ID_KEY);

        BBBNotifications.Log_(context, "NOTIFY FIRED, ID: "+ id);

        Resources res = context.getResources();

        PackageManager pm = context.getPackageManager();
        // bundleId is used as a package name; its launch intent opens that app. Without one,
        // or when that package has no launch activity, this app opens instead.
        Intent resultIntent = bundleId == null ? null : pm.getLaunchIntentForPackage(bundleId);
        if (resultIntent == null)
            resultIntent = pm.getLaunchIntentForPackage(context.getPackageName());

        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications opening the same launch
        // intent share one PendingIntent, each post updating it in place.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // One channel per package, for example "channel_com.example.game", shared by every
        // notification.
        String channelId = "channel_" + context.getPackageName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once with the lights, color and vibrate values of the first
            // notification that reaches here; on Android 8 and later these channel settings apply
            // to later notifications, whose own values then do not change them.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                BBBNotifications.Log_(context, "Creating Notification Channel");
                ApplicationInfo appInfo = context.getApplicationInfo();

                CharSequence name = "";
                // labelRes 0 means the app label is a plain string rather than a resource.
                if (appInfo.labelRes == 0) {
                    name = appInfo.nonLocalizedLabel.toString();
                } else {
                    name = context.getString(appInfo.labelRes);
                }
                // This only runs the first time a notification is posted.
                NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(lights);
                channel.setLightColor(color);
                if (vibrate) {
                    // Pattern of 1000 ms off then 1000 ms on.
                    channel.setVibrationPattern(new long[]{1000, 1000});
                }
                notificationManager.createNotificationChannel(channel);
            }
        }
        builder.setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);

        // Empty or missing icon names are skipped, except the small icon, without which a
        // notification cannot be posted: it falls back to the app's icon, or the system's default
        // app icon when the app has none. getIdentifier returns 0 when the name is not found.
        if(smallIcon != null && smallIcon.length() > 0)
            builder.setSmallIcon(res.getIdentifier(smallIcon, "drawable" , context.getPackageName()));
        else
            builder.setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon);
        if(largeIcon != null && largeIcon.length() > 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(largeIcon, "drawable" , context.getPackageName())));
        if(ticker != null && ticker.length() > 0)
            builder.setTicker(ticker);

        // setColor tints the notification on API 21 and later, hence the check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(color);

        if(vibrate)
            builder.setVibrate(new long[] { 1000, 1000});

        // Green light blinking 3000 ms on and 3000 ms off.
        if(lights)
            builder.setLights(Color.GREEN, 3000, 3000);


        // The tag and id together identify the notification, so a later post with the same pair
        // replaces this one; a null tag is allowed.
        notificationManager.notify(stringId, id, builder.build());

        Intent intentAlarm = new Intent(context, BBBNotificationReceiver.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Matches any existing broadcast PendingIntent for this receiver with request code id,
        // since extras are ignored in the comparison; cancelling both it and the alarm stops
        // further delivery of that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context c, Intent intent) {
	    try {
            BBBNotifications.Log_(c, "onReceive");

            if (intent.hasExtra(IS_LOCAL_KEY)) {
                BBBNotificationDbHelper dbHelper = new BBBNotificationDbHelper(c);
                // The row is removed before the foreground check, so a notification dropped here
                // is not restored by RescheduleNotifications.
                dbHelper.RemoveNotification(intent.getIntExtra(BBBNotificationDataKeys.ID_KEY, 0));
                if(BBBNotifications.appInForeground) {
                    BBBNotifications.Log_(c, "Still in-game, throwing out");
                    // Cancels the broadcast PendingIntent for this id, as showNotification does
                    // after posting.
                    PendingIntent.getBroadcast(c, intent.getIntExtra(BBBNotificationDataKeys.ID_KEY, 0), new Intent(c, BBBNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
                    return;
                }
            } else {
                // Non-local broadcasts without a message extra post nothing.
                if(intent.hasExtra(BBBNotificationDataKeys.MESSAGE_KEY) == false) {
                    return;
                }
                intent.putExtra(BBBNotificationDataKeys.MESSAGE_KEY, intent.getStringExtra(BBBNotificationDataKeys.MESSAGE_KEY));
            }

            showNotification(c, intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
