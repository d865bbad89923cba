/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.media.captions;

/** A text track of a playlist item (the stand-in shows no captions; it keeps them with the item). */
public class Caption {
    private String file;
    private CaptionType kind = CaptionType.CAPTIONS;
    private boolean isDefault;

    public Caption(String file) {
        this.file = file;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public static class Builder {
        private String file;
        private CaptionType kind = CaptionType.CAPTIONS;
        private boolean isDefault;

        public Builder file(String file) {
            this.file = file;
            return this;
        }

        public Builder kind(CaptionType kind) {
            this.kind = kind;
            return this;
        }

        public Builder isdefault(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Caption build() {
            Caption caption = new Caption(file);
            caption.kind = kind;
            caption.isDefault = isDefault;
            return caption;
        }
    }
}
