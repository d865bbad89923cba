/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.ads;

/** The ad client that serves an ad break. */
public enum AdSource {
    IMA
}
