/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.core;

/** The states the stand-in player passes through. */
public enum PlayerState {
    IDLE,
    PLAYING,
    PAUSED
}
