/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.playlists;

/** One media file (stream or download URL) of a playlist item. */
public class MediaSource {
    private final String file;

    public MediaSource(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }

    public static class Builder {
        private String file;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public MediaSource build() {
            return new MediaSource(file);
        }
    }
}
