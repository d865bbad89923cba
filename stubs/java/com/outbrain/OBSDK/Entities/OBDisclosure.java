// Stand-in for the Outbrain SDK (the disclosure of com.outbrain.OBSDK.Entities.OBRecommendation): the sponsor disclosure icon and where it leads.
package com.outbrain.OBSDK.Entities;

public class OBDisclosure {
    private final String iconUrl;
    private final String clickUrl;

    OBDisclosure(String iconUrl, String clickUrl) {
        this.iconUrl = iconUrl;
        this.clickUrl = clickUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
