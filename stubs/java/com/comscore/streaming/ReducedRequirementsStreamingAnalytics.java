// Stand-in for comScore streaming analytics (com.comscore.streaming.ReducedRequirementsStreamingAnalytics): keeps and logs the part being played and its stop.
package com.comscore.streaming;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * One streaming session: the labels and type of the content part or advertisement playing, until
 * stop.
 */
public class ReducedRequirementsStreamingAnalytics {

    private static final String TAG = "comScoreStreaming";

    private Map<String, String> labels;
    private int type;
    private boolean playing;

    public synchronized void playVideoContentPart(Map<String, String> labels, int contentType) {
        play("content part", labels, contentType);
    }

    public synchronized void playVideoAdvertisement(Map<String, String> labels, int adType) {
        play("advertisement", labels, adType);
    }

    public synchronized void stop() {
        if (playing)
            Log.i(TAG, "stop " + type + " " + labels);
        playing = false;
    }

    private void play(String what, Map<String, String> labels, int type) {
        this.labels = new HashMap<>(labels);
        this.type = type;
        playing = true;
        Log.i(TAG, "play " + what + " " + type + " " + this.labels);
    }
}
