// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.Tracker): keeps and logs each hit, as the collection server can't be had.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each sent hit is kept with the tracking id and the screen name set at that time under the keys
 * "trackingId" and "screen", and logged. Hits come from the UI thread and from WebView bridge threads.
 */
public class Tracker {

    private static final String TAG = "GATracker";

    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null)
            hit.put("screen", screenName);
        hits.add(hit);
        Log.i(TAG, hit.toString());
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
