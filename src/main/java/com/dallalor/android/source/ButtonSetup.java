/*
 * Holds one drawer button's setup strings; NavigationSlide shows getTitle as a row's text and
 * passes the whole object to ActionHandler.getAction when that row is tapped.
 */
package com.dallalor.android.source;

/**
 * A drawer button from the setup; container is the title of its container.
 */
public class ButtonSetup {

    /**
     * Fields start as "", so getters give "" until set; setters store values unchecked.
     */
    private String title = "";
    private String data = "";
    private String extra = "";
    private String action = "";
    private String adZone = "";
    private String container = "";

    public ButtonSetup() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAdZone() {
        return adZone;
    }

    public void setAdZone(String adZone) {
        this.adZone = adZone;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }
}
