/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.captions;

/** The kind of a text track. */
public enum CaptionType {
    CAPTIONS
}
