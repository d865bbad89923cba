/*
 * Holds one related story's title and URL, both empty strings until set.
 */
package com.dallalor.android.source;

/**
 * A related story listed under a story.
 */
public class RelatedStory {

    /**
     * Empty-string defaults keep both getters non-null unless a setter stores null.
     */
    private String title = "";
    private String url = "";

    public RelatedStory() {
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
