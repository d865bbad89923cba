// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.Entities.OBRecommendation): one recommendation of the service's answer.
package com.outbrain.OBSDK.Entities;

import org.json.JSONObject;

/**
 * Read from one entry of the answer's "recommendations" array. Empty image and disclosure urls
 * read as null.
 */
public class OBRecommendation {
    private final String content;
    private final String sourceName;
    private final String url;
    private final boolean paid;
    private final OBThumbnail thumbnail;
    private final OBDisclosure disclosure;

    public OBRecommendation(JSONObject json) {
        content = json.optString("content");
        sourceName = json.optString("source_name");
        url = json.optString("url");
        paid = json.optBoolean("paid");
        thumbnail = new OBThumbnail(emptyAsNull(json.optString("thumbnail_url")));
        disclosure = new OBDisclosure(emptyAsNull(json.optString("disclosure_icon_url")),
                emptyAsNull(json.optString("disclosure_click_url")));
    }

    public String getContent() {
        return content;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** The click url; the app asks Outbrain.getUrl for it. */
    public String getUrl() {
        return url;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean shouldDisplayDisclosureIcon() {
        return disclosure.getIconUrl() != null && disclosure.getClickUrl() != null;
    }

    public OBThumbnail getThumbnail() {
        return thumbnail;
    }

    public OBDisclosure getDisclosure() {
        return disclosure;
    }

    private static String emptyAsNull(String s) {
        return s.isEmpty() ? null : s;
    }
}
