/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

/** The player entered or left fullscreen. */
public class FullscreenEvent {
    private final boolean fullscreen;

    public FullscreenEvent(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean getFullscreen() {
        return fullscreen;
    }
}
