/*
 * Holds one stored story's fields: strings, an int placement and boolean flags. Each getter
 * returns exactly what its setter stored, with no parsing, checking or derived values.
 */
package com.dallalor.android.source;

/**
 * One stored headline story. The check methods report the feed's "true"/"false" flags.
 */
public class NewsArticle {

    /**
     * String fields start as "", so an article built with the no-argument constructor and only
     * partly filled returns "" from the other getters rather than null.
     */
    private String storyID = "";
    private String title = "";
    private String text = "";
    private String link = "";
    private String summary = "";
    private String date = "";
    /**
     * A primitive int defaulting to 0, so an article whose placement was never set reads as
     * placement 0 and cannot be told apart from one set to 0.
     */
    private int placement;
    private String author = "";
    private String thumbnail = "";
    private String image = "";
    private String gAddress = "";
    private String path = "";
    private String shortCaption = "";
    private String sidebar = "";
    private String embeddedHTML = "";
    /**
     * The flags default to false, so any flag the loader never sets reads as false from its check
     * method.
     */
    private boolean slideShow;
    private boolean video;
    private boolean breaking;
    private boolean docs;
    private boolean related;
    private boolean links;
    private boolean showComments;
    private boolean featureImages;
    private boolean nativeAd;

    public NewsArticle() {
    }

    public String getStoryID() {
        return storyID;
    }

    public void setStoryID(String storyID) {
        this.storyID = storyID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPlacement() {
        return placement;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Named getGAddress and setGAddress after the gAddress field.
     */
    public String getGAddress() {
        return gAddress;
    }

    public void setGAddress(String gAddress) {
        this.gAddress = gAddress;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getShortCaption() {
        return shortCaption;
    }

    public void setShortCaption(String shortCaption) {
        this.shortCaption = shortCaption;
    }

    public String getSidebar() {
        return sidebar;
    }

    public void setSidebar(String sidebar) {
        this.sidebar = sidebar;
    }

    /**
     * The HTML is kept and returned exactly as it was set; this class does not change it.
     */
    public String getEmbeddedHTML() {
        return embeddedHTML;
    }

    public void setEmbeddedHTML(String embeddedHTML) {
        this.embeddedHTML = embeddedHTML;
    }

    /**
     * The flag readers are named check rather than get or is, so bean-style tools that look for
     * getter pairs will not pair them with their setters.
     */
    public boolean checkSlideShow() {
        return slideShow;
    }

    public void setSlideShow(boolean slideShow) {
        this.slideShow = slideShow;
    }

    public boolean checkVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Pairs with setBreaking below even though the names differ.
     */
    public boolean checkBreakingStatus() {
        return breaking;
    }

    public void setBreaking(boolean breaking) {
        this.breaking = breaking;
    }

    public boolean checkDocs() {
        return docs;
    }

    public void setDocs(boolean docs) {
        this.docs = docs;
    }

    public boolean checkRelated() {
        return related;
    }

    public void setRelated(boolean related) {
        this.related = related;
    }

    public boolean checkLinks() {
        return links;
    }

    public void setLinks(boolean links) {
        this.links = links;
    }

    public boolean checkShowComments() {
        return showComments;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    public boolean checkFeatureImages() {
        return featureImages;
    }

    public void setFeatureImages(boolean featureImages) {
        this.featureImages = featureImages;
    }

    /**
     * Like every flag here, returns the stored boolean as set.
     */
    public boolean checkNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(boolean nativeAd) {
        this.nativeAd = nativeAd;
    }
}
