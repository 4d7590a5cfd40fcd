package com.dradavex.ads;

import android.content.Context;
import android.util.Log;

/**
 * Log output for the ads layer. A message prints when its level is at or below the current level:
 * 1 error, 2 warn, 3 debug, 4 and above verbose. The level is kept in prefs for the next run.
 */
public class BBBLogger {
    private static int level = 1;

    public static void log(int msgLevel, String tag, String msg) {
        if (msgLevel > level) {
            return;
        }
        if (msgLevel <= 1) {
            Log.e(tag, msg);
        } else if (msgLevel == 2) {
            Log.w(tag, msg);
        } else if (msgLevel == 3) {
            Log.d(tag, msg);
        } else {
            Log.v(tag, msg);
        }
    }

    public static int getLevel() {
        return level;
    }

    /**
     * Saves the level where BBBMediator.onCreate reads it and tells the test overlay when it is
     * shown.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
        BBBAds.getContext().getSharedPreferences(BBBAds.getContext().getPackageName() + ".bbb.loggerlevel", Context.MODE_PRIVATE)
                .edit().putInt("bbb.loggerlevel", newLevel).apply();
        if (BBBAdTest.isActive()) {
            BBBAdTest.logLevelChange("Level " + newLevel);
        }
    }
}
