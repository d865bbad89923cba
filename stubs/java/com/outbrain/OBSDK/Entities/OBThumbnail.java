// Stand-in for the Outbrain SDK (the thumbnail of com.outbrain.OBSDK.Entities.OBRecommendation): the image url.
package com.outbrain.OBSDK.Entities;

public class OBThumbnail {
    private final String url;

    OBThumbnail(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
