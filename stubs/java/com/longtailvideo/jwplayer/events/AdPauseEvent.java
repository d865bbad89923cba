/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

/** An ad was paused. */
public class AdPauseEvent {
}
