/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.ads;

/** One break of an ad schedule: when it plays ("pre" = before the content), its client and its ad tag. */
public class AdBreak {
    private final String offset;
    private final AdSource source;
    private final String tag;

    public AdBreak(String offset, AdSource source, String tag) {
        this.offset = offset;
        this.source = source;
        this.tag = tag;
    }

    public String getOffset() {
        return offset;
    }
}
