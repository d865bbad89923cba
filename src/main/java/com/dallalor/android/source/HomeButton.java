/*
 * Holds one home tile's setup strings, each starting as "" and stored by its setter without
 * checks.
 */
package com.dallalor.android.source;

/**
 * A home screen tile from the setup.
 */
public class HomeButton {

    private String title = "";
    private String data = "";
    private String extra = "";
    private String image = "";
    private String action = "";
    /**
     * The accessors are getAdzone and setAdzone, unlike ButtonSetup's getAdZone, so code reading
     * both types needs both spellings.
     */
    private String adzone = "";

    public HomeButton() {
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAdzone() {
        return adzone;
    }

    public void setAdzone(String adzone) {
        this.adzone = adzone;
    }
}
