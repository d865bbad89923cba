/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.configuration;

/** How captions are drawn (the stand-in draws none; it keeps the setting). */
public class CaptionsConfig {
    private final int fontSize;

    private CaptionsConfig(int fontSize) {
        this.fontSize = fontSize;
    }

    public static class Builder {
        private int fontSize;

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public CaptionsConfig build() {
            return new CaptionsConfig(fontSize);
        }
    }
}
