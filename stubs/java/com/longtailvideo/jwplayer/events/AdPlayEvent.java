/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.core.PlayerState;

/** An ad started playing; carries the player's state before it. */
public class AdPlayEvent {
    private final PlayerState oldState;

    public AdPlayEvent(PlayerState oldState) {
        this.oldState = oldState;
    }

    public PlayerState getOldState() {
        return oldState;
    }
}
