// Stand-in for Quantcast measurement (com.quantcast.measurement.service.QuantcastClient): keeps and logs the session and each activity start and stop.
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * A session opens with the first activity start and closes when as many stops have come. A start
 * without an API key keeps the key and labels of the last start that gave them.
 */
public class QuantcastClient {

    private static final String TAG = "QuantcastClient";

    private static String apiKey;
    private static String[] labels;
    private static int startedActivities;

    public static synchronized void activityStart(Context context, String apiKey, String userId, String[] labels) {
        QuantcastClient.apiKey = apiKey;
        QuantcastClient.labels = labels;
        activityStart(context);
    }

    public static synchronized void activityStart(Context context) {
        if (startedActivities == 0)
            Log.i(TAG, "session start, key " + apiKey + ", labels " + Arrays.toString(labels));
        startedActivities++;
        Log.i(TAG, "activity start " + context.getClass().getSimpleName() + " " + Arrays.toString(labels));
    }

    public static synchronized void activityStop() {
        if (startedActivities == 0)
            return;
        startedActivities--;
        Log.i(TAG, "activity stop");
        if (startedActivities == 0)
            Log.i(TAG, "session end");
    }
}
