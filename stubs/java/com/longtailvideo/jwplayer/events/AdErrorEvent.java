/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

/** An ad could not be played; carries its ad tag and the reason. */
public class AdErrorEvent {
    private final String tag;
    private final String message;

    public AdErrorEvent(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }
}
