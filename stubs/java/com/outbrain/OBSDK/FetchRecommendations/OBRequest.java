// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.FetchRecommendations.OBRequest): the page url and widget id recommendations are asked for.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {
    private String url;
    private String widgetId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(String widgetId) {
        this.widgetId = widgetId;
    }
}
