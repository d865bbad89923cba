package com.belronor.android.framework.map.settings;

import android.util.Log;

/**
 * Stand-in for the map SDK's MapConfigInfo logging: errors always go to the log, debug lines only
 * while DEBUG is set.
 */
public final class MapConfigInfo {

    public static boolean DEBUG = false;

    private MapConfigInfo() {
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
