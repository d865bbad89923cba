/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/** A player's setup: its playlist, caption settings and whether it starts playing on setup. */
public class PlayerConfig {
    private List<PlaylistItem> playlist = new ArrayList<>();
    private CaptionsConfig captionsConfig;
    private boolean autostart;

    private PlayerConfig() {
    }

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public boolean getAutostart() {
        return autostart;
    }

    public static class Builder {
        private final PlayerConfig config = new PlayerConfig();

        public Builder playlist(List<PlaylistItem> playlist) {
            config.playlist = playlist;
            return this;
        }

        public Builder captionsConfig(CaptionsConfig captionsConfig) {
            config.captionsConfig = captionsConfig;
            return this;
        }

        public Builder autostart(boolean autostart) {
            config.autostart = autostart;
            return this;
        }

        public PlayerConfig build() {
            return config;
        }
    }
}
