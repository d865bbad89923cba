/*
 * Holds a story document's title and address as strings that start as "" and are stored unchecked.
 */
package com.dallalor.android.source;

/**
 * A document attached to a story.
 */
public class Document {

    private String title = "";
    private String url = "";

    public Document() {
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
