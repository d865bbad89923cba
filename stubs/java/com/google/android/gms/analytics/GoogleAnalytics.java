// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics): hands out trackers that keep and log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * One per process; makes a Tracker for a tracking id.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
