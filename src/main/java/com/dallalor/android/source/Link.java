/*
 * Holds a story link's title and address as strings that start as "" and are stored unchecked.
 */
package com.dallalor.android.source;

/**
 * A link attached to a story.
 */
public class Link {

    private String title = "";
    private String url = "";

    public Link() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
