/*
 * Connects a Unity game to Android local alarms, GCM push registration, toasts, alert dialogs and
 * a web view. init must run first: it captures UnityPlayer.currentActivity, persists the debug
 * flag, builds the database helper and decides from cached preferences whether to request a new
 * GCM registration id. Most entry points check the captured activity and log an error and return
 * early when init has not run. A local notification is an alarm whose broadcast PendingIntent to
 * BBBNotificationReceiver is keyed by the caller's integer id, and whether that PendingIntent
 * still exists is how the code tells pending ids from finished ones. Registration and
 * unregistration run as AsyncTasks started on the UI thread and write their results to the shared
 * preferences.
 */
package com.dradavex.bbbsocial;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public class BBBNotifications {

    private static final String PROPERTY_REG_ID = "BBBNotificationsRegistrationId";
    private static final String PROPERTY_APP_VERSION = "BBBNotificationsAppVersion";
    private static final String PROPERTY_SERVICE_ENABLED = "BBBNotificationsNotificationsEnabled";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
            "BBBNotificationsOnServerExpirationTimeMs";
    /**
     * Default lifespan (7 days) of a registration until it is considered expired.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
    /**
     * GCM sender ID, set in init.
     */
    private static String SENDER_ID = "";
    /**
     * Tag used on log messages.
     */
    private static final String APP_TAG = "BBBNotifications";
    /**
     * Set true by init; AppInForeground lets the game update it.
     */
    public static boolean appInForeground = false;
    protected static GoogleCloudMessaging mGCM;
    private static String gameName_;
    private static String packageName_;
    private static Activity unityActivity_;
    private static SharedPreferences mSharedPrefs;
    private static NotificationManager notificationManager_;
    private static BBBNotificationDbHelper mDbHelper_;
    private static int mAppVersion;
    private static String mREGID = "";
    /**
     * In-memory copy of the debug flag for the private Log_; the public Log_(Context) reads the
     * persisted flag instead, so it works without this field being set.
     */
    private static boolean debug;
    public static void Log_(Context c, String s) {
        if (isDebug(c)) {
            Log.d(APP_TAG, s);
        }
    }

    private static void Log_(String s) {
        if (debug) {
            Log.d(APP_TAG, s);
        }
    }

    public static boolean isDebug(Context c) {
        SharedPreferences p = c.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
        if (p == null) {
            return false;
        }
        return p.getBoolean("is_debug", false);
    }

    public static void init(String senderID, boolean debug)
    {
        unityActivity_ = UnityPlayer.currentActivity;
        Log_("init ActivityName:" + unityActivity_.getClass().getName());
        mSharedPrefs = unityActivity_.getSharedPreferences(APP_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("is_debug", debug);
        // commit writes synchronously, so isDebug sees the new flag as soon as init returns.
        editor.commit();

        BBBNotifications.debug = debug;
        SENDER_ID = senderID;
        Log_("init SENDER_ID: *" + SENDER_ID + "*");
        packageName_ = unityActivity_.getApplicationContext().getPackageName();
        Log_("init PackageName:" + packageName_);
        notificationManager_ = (NotificationManager)unityActivity_.getSystemService(Context.NOTIFICATION_SERVICE);
        mDbHelper_ = new BBBNotificationDbHelper(unityActivity_);
        mDbHelper_.CleanOutOldNotifications();
        AppInForeground(true);
        // With no sender id, the local notification, toast and web view fields above are already
        // set, so only push registration is skipped.
        if (SENDER_ID == null || SENDER_ID.isEmpty()) {
            return;
        }

        try {
            PackageInfo packageInfo = unityActivity_.getPackageManager().getPackageInfo(packageName_, 0);
            mAppVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked, so init fails loudly instead of continuing with a zero app
            // version.
            throw new RuntimeException("Could not get package name: " + e);
        }

        mGCM = GoogleCloudMessaging.getInstance(unityActivity_);

        // Defaults to true, so a fresh install registers; a successful unregister stores false and
        // later inits skip registration until registerForRemoteNotifications succeeds and stores
        // true again.
        if (mSharedPrefs.getBoolean(PROPERTY_SERVICE_ENABLED, true)) {
            String registrationId = mSharedPrefs.getString(PROPERTY_REG_ID, "");
            if (registrationId.length() == 0) {
                Log_("Registration not found.");
                // Cleared first because registerForRemoteNotifications returns early while mREGID
                // is non-empty.
                mREGID = "";
                registerForRemoteNotifications();
            }
            else if (mSharedPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != mAppVersion ||
                    System.currentTimeMillis() > mSharedPrefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1)) {
                // Reached when the stored version differs from the installed versionCode or the
                // expiry has passed; a missing expiry defaults to -1 and so always counts as
                // expired.
                Log_("App version changed or registration expired.");
                mREGID = "";
                registerForRemoteNotifications();
            } else {
                Log_("Registration found.");
                mREGID = registrationId;
            }
        }
    }

    public static void scheduleLocalNotification(
			int id, String sId, long unixTime, String title, String message, String ticker, boolean playSound, boolean vibrate, boolean lights, String largeIcon, String smallIcon, int notificationColor, String bundle) {
        // This overload needs init for its context; the overload below takes one directly.
        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize? scheduleLocalNotification");
            return;
        }

        scheduleLocalNotification(id, sId, unixTime, title, message, ticker, playSound, vibrate, lights, largeIcon, smallIcon, notificationColor, bundle, unityActivity_);
    }

    public static void scheduleLocalNotification(
            int id, String sId, long unixTime, String title, String message, String ticker, boolean playSound, boolean vibrate, boolean lights, String largeIcon, String smallIcon, int notificationColor, String bundle, Context context) {
        // unixTime is milliseconds since the epoch, as both Date and the RTC alarm below expect.
        Log_("scheduleLocalNotification: " + id + " : " + message + " @ " + new Date(unixTime).toString());

        Intent notificationIntent = new Intent(context, BBBNotificationReceiver.class);

        // FLAG_NO_CREATE only looks up an existing PendingIntent; matching uses the request code
        // and the intent's component but not its extras, so any still-existing PendingIntent for
        // this id blocks the new one instead of being replaced.
        PendingIntent intentCheck = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_NO_CREATE);
        if (intentCheck != null) {
        	Log_("Attempt to schedule notification of id = " + id + " but a alarm of that id already exists, aborting");
			return;
        }

		notificationIntent.putExtra("id", id);
		notificationIntent.putExtra("s_id", sId);
		notificationIntent.putExtra("title", title);
		notificationIntent.putExtra("message", message);
		notificationIntent.putExtra("ticker", ticker);
		notificationIntent.putExtra("color", notificationColor);
		notificationIntent.putExtra("sound", playSound);
		notificationIntent.putExtra("vibrate", vibrate);
		notificationIntent.putExtra("lights", lights);
		notificationIntent.putExtra("l_icon", largeIcon);
		notificationIntent.putExtra("s_icon", smallIcon);
		notificationIntent.putExtra("bundle", bundle);
		notificationIntent.putExtra("local", 1);

        // FLAG_CANCEL_CURRENT guarantees the PendingIntent carries the extras just set rather than
        // older ones.
        PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        BBBNotificationDbHelper dbHelper = new BBBNotificationDbHelper(context);
        dbHelper.RecordScheduledNotification(id, sId, unixTime, title, message, ticker, playSound, vibrate, lights, largeIcon, smallIcon, notificationColor, bundle);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From KitKat, set() may be delayed in batches, so setExact keeps the requested time;
        // RTC_WAKEUP wakes the device at the wall-clock time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
        	alarmManager.setExact(AlarmManager.RTC_WAKEUP, unixTime, notificationPendingIntent);
        }else{
        	alarmManager.set(AlarmManager.RTC_WAKEUP, unixTime, notificationPendingIntent);
        }
    }

    public static void clearAllRecievedLocalNotifications() {
        Log_("clearAllRecievedLocalNotifications");

        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }

        // Removes notifications already shown; alarms that have not fired stay scheduled.
        notificationManager_.cancelAll();
    }

    /**
     * Returns the comma-separated ids with no existing PendingIntent, e.g. input "3,7,9" where
     * only 7 still exists gives "3,9"; empty input gives "", and null input, a non-numeric id or a
     * missing init gives null.
     */
    public static String GetFinishedNotificationList(String idListString){
    	if (unityActivity_==null) {
    		Log.e(APP_TAG, "ERROR; Did you initilize?");
    		return null;
    	}

		try {
	    	if(idListString.length()==0)
	    		return "";
	    	
	    	StringBuilder result = new StringBuilder("");
	    	String[] idList = idListString.split(",");

	    	Intent notificationIntent = new Intent(unityActivity_, BBBNotificationReceiver.class);
	    	
	    	for(int i=0; i<idList.length; i++)
	    	{
	            PendingIntent intentCheck = PendingIntent.getBroadcast(unityActivity_, Integer.parseInt(idList[i]), notificationIntent, PendingIntent.FLAG_NO_CREATE);
	            if (intentCheck == null) {
					result.append(idList[i]+",");
	            }
	    	}
	    	
	    	// A non-empty result always ends with a comma, which is dropped here.
	    	if((result.length()>1) && (result.charAt(result.length()-1)==','))
	    		result.deleteCharAt(result.length()-1);

	    	return result.toString();
		}
		catch(Exception e) {
			Log.e(APP_TAG, "GetFinishedNotificationList: " + e.toString());
		}
		return null;
    }

    public static void cancelFutureLocalNotification(int id) {
        Log_("cancelFutureLocalNotification: " + id);

        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }

        try {
         	Intent notificationIntent = new Intent(unityActivity_, BBBNotificationReceiver.class);
	    	// FLAG_UPDATE_CURRENT returns the existing PendingIntent for this id, or creates one,
	    	// so the cancels below always have an object; extras play no part in matching, so the
	    	// scheduled alarm is found.
	    	PendingIntent notificationPendingIntent = PendingIntent.getBroadcast(unityActivity_, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	AlarmManager alarmManager = (AlarmManager) unityActivity_.getSystemService(Context.ALARM_SERVICE);

	    	alarmManager.cancel(notificationPendingIntent);
	    	// Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null,
	    	// so the id counts as finished and can be scheduled again.
	    	notificationPendingIntent.cancel();
	    	// Uses the helper made by init, unlike scheduleLocalNotification, which builds one
	    	// from its context.
	    	mDbHelper_.RemoveNotification(id);
		}
		catch(Exception e) {
			Log.e(APP_TAG, "cancelFutureLocalNotification: " + e.toString());
		}
    }

    public static void showToast(final String message) {
        Log_("showToast: " + message);
        
        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }

        // Toasts must be made on the UI thread, and this method may be called from another thread.
        unityActivity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(unityActivity_, message, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    public static void showAlert(final String title, final String message) {
        Log_("showAlert: " + title + " " + message);
        
        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }
        
        unityActivity_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(unityActivity_)
											    .setTitle(title)
											    .setMessage(message)
											    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
											        // The empty listener still gives an OK button that
											        // dismisses the dialog.
											        @Override
											        public void onClick(DialogInterface dialog, int which) {
											        	
											        }
											     })
											    .create();
				// Only outside touches are ignored; the back key can still cancel the dialog.
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});
    }

    public static String getDeviceToken() {
        // Empty until a cached id is accepted by init or the background registration succeeds.
        return mREGID;
    }

    public static void AppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    /**
     * true means an id is already held or a registration task was started, not that registration
     * succeeded.
     */
    public static boolean registerForRemoteNotifications() {
        if ("".equals(SENDER_ID)) {
            return false;
        }
        Log_("registerForRemoteNotifications");
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return false;
        }

        if (mREGID != null && !mREGID.isEmpty()) {
        	return true;
        }

        // AsyncTask must be executed on the UI thread, hence the hop before execute.
        unityActivity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new registerInBackgroundTask().execute();
            }
        });
        return true;
    }
    public static void unregisterForRemoteNotifications() {
        if ("".equals(SENDER_ID)) {
            return;
        }
        Log_("unregisterForRemoteNotifications");
        if (unityActivity_ == null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }
        // Cleared at once so getDeviceToken returns "" and a later register call is not
        // short-circuited; the preferences change only when the background unregister succeeds.
        mREGID = "";
        unityActivity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new unRegisterInBackgroundTask().execute();
            }
        });
    }

    private static class registerInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String msg = "";
            Log_("Attempting to register in background");
            try {
                // Blocking network call, which is why it runs in doInBackground; mREGID is written
                // from this background thread.
                mREGID = mGCM.register(SENDER_ID);
                if (mREGID == null || mREGID.isEmpty()) {
                    Log.e(APP_TAG, "Error REGID is Blank");
                    return "Error REGID is Blank";
                }

                msg = "Device registered, registration id=" + mREGID;
                Log_(msg);
                Log_("Saving regId on app version " + mAppVersion);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(PROPERTY_REG_ID, mREGID);
                editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, true);
                // The id is treated as stale seven days after this save, which makes init request
                // a new one.
                long expirationTime =
                        System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

                Log_("Setting registration expiry time to " +
                        new Timestamp(expirationTime));
                editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
                editor.commit();

            } catch (IOException ex) {
                // On failure nothing is saved, so the next init tries again.
                msg = "Register Error :" + ex.getMessage();
                Log.e(APP_TAG, msg);
            }
            catch (Exception e) {
                Log.e(APP_TAG, "Register Error");
                e.printStackTrace();
                msg = "Register Error";
            }
            return msg;
        }
    }

    private static class unRegisterInBackgroundTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            Log_("Attempting to unregister in background");
            try {
                mGCM.unregister();     
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                // An empty id makes init take the not-found branch first, but the disabled flag
                // below stops it from reaching that check.
                editor.putString(PROPERTY_REG_ID, "");
                editor.putInt(PROPERTY_APP_VERSION, mAppVersion);
				editor.putBoolean(PROPERTY_SERVICE_ENABLED, false);
                editor.commit();
            }
            catch (IOException ex) {
                Log.e(APP_TAG, "Unregister Error :" + ex.getMessage());
            }
            catch (Exception e) {
               e.printStackTrace();
            }

            return "";
        }
    }

    /**
     * Delegates to BBBWebViewActivity with the captured activity.
     */
    public static void showWebview(String URL)
    {
        Log_("showWebview: " + URL);
        
        if (unityActivity_==null) {
            Log.e(APP_TAG, "ERROR; Did you initilize?");
            return;
        }
        BBBWebViewActivity.showWebview(unityActivity_, URL);
    }



}
