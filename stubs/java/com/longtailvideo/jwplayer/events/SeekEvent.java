/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events;

/** The viewer moved to another position of the content. */
public class SeekEvent {
}
