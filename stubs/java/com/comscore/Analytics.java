// Stand-in for comScore analytics (com.comscore.Analytics): keeps and logs the session (its publisher clients) and each view event.
package com.comscore;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clients are added to the configuration before start. View events come from the UI thread and
 * from WebView bridge threads.
 */
public class Analytics {

    static final String TAG = "comScore";

    private static final Configuration configuration = new Configuration();
    private static final List<Map<String, String>> viewEvents = new ArrayList<>();
    private static boolean started;

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static synchronized void start(Context context) {
        started = true;
        Log.i(TAG, "session start, publishers " + configuration.publisherIds());
    }

    public static synchronized void notifyViewEvent(Map<String, String> labels) {
        viewEvents.add(new HashMap<>(labels));
        Log.i(TAG, "view event " + labels + (started ? "" : " (before start)"));
    }
}
