package com.dallalor.android.source;

/**
 * A video of a story or recipe. The category is the stored VAST tag.
 */
public class Video {

    private String videoID = "";
    private String title = "";
    private String duration = "";
    private String hdURL = "";
    private String sdURL = "";
    private String captionURL = "";
    private String category = "";
    private String publishDate = "";

    public Video() {
    }

    public String getVideoID() {
        return videoID;
    }

    public void setVideoID(String videoID) {
        this.videoID = videoID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getHdURL() {
        return hdURL;
    }

    public void setHdURL(String hdURL) {
        this.hdURL = hdURL;
    }

    public String getSdURL() {
        return sdURL;
    }

    public void setSdURL(String sdURL) {
        this.sdURL = sdURL;
    }

    public String getCaptionURL() {
        return captionURL;
    }

    public void setCaptionURL(String captionURL) {
        this.captionURL = captionURL;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }
}
