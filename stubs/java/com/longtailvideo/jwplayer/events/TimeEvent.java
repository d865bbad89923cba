/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

/** Playback position and length in seconds; a length of -1 means a live stream. */
public class TimeEvent {
    private final double position;
    private final double duration;

    public TimeEvent(double position, double duration) {
        this.position = position;
        this.duration = duration;
    }

    public double getPosition() {
        return position;
    }

    public double getDuration() {
        return duration;
    }
}
