/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.playlists;

import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.captions.Caption;

import java.util.ArrayList;
import java.util.List;

/** One entry of a playlist: its media sources, ad schedule, caption tracks, poster image and media id. */
public class PlaylistItem {
    private List<MediaSource> sources = new ArrayList<>();
    private List<AdBreak> adSchedule = new ArrayList<>();
    private List<Caption> captions = new ArrayList<>();
    /**
     * image and mediaId are stored but never read in this stub. The library's PlaylistItem also
     * returns them.
     */
    private String image;
    private String mediaId;

    public PlaylistItem() {
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    public void setSources(List<MediaSource> sources) {
        this.sources = sources;
    }

    public List<AdBreak> getAdSchedule() {
        return adSchedule;
    }

    public void setAdSchedule(List<AdBreak> adSchedule) {
        this.adSchedule = adSchedule;
    }

    public void setCaptions(List<Caption> captions) {
        this.captions = captions;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public static class Builder {
        private final PlaylistItem item = new PlaylistItem();

        public Builder sources(List<MediaSource> sources) {
            item.setSources(sources);
            return this;
        }

        public Builder adSchedule(List<AdBreak> adSchedule) {
            item.setAdSchedule(adSchedule);
            return this;
        }

        public Builder tracks(List<Caption> tracks) {
            item.setCaptions(tracks);
            return this;
        }

        public Builder mediaId(String mediaId) {
            item.mediaId = mediaId;
            return this;
        }

        public PlaylistItem build() {
            return item;
        }
    }
}
