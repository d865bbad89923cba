/*
 * Plain data holder for one recipe. Each getter returns what its setter last stored; text fields
 * start as empty strings and the two flags start as false.
 */
package com.dallalor.android.source;

/**
 * One stored recipe; RID is its recipeid.
 */
public class Recipe {

    /**
     * Every text field starts empty rather than null. The recipe page calls equals and replace on
     * image, thumbnail, author and the body texts without null checks, so these stay non-null
     * unless a setter is given null.
     */
    private String title = "";
    private String rid = "";
    private String link = "";
    private String date = "";
    private String thumbnail = "";
    private String author = "";
    private String image = "";
    private String summary = "";
    private String ingredients = "";
    private String directions = "";
    /**
     * When true, the recipe page adds a play overlay to the image and looks up the stored videos
     * by the RID.
     */
    private boolean video;
    /**
     * When true, the recipe page appends a slide-show WebView whose URL carries the RID as its
     * sid.
     */
    private boolean slideShow;

    public Recipe() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRID() {
        return rid;
    }

    public void setRID(String rid) {
        this.rid = rid;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

    public String getDirections() {
        return directions;
    }

    public void setDirections(String directions) {
        this.directions = directions;
    }

    public boolean checkVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean checkSlideShow() {
        return slideShow;
    }

    public void setSlideShow(boolean slideShow) {
        this.slideShow = slideShow;
    }
}
