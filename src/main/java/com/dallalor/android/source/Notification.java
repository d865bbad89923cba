/*
 * Holds one inbox alert's values as strings, one getter and setter each, with no parsing or logic
 * between them.
 */
package com.dallalor.android.source;

/**
 * A push alert listed in the inbox; viewed is "true" or "false".
 */
public class Notification {

    /**
     * Every field starts as "", so an alert built with the no-argument constructor returns ""
     * rather than null from any getter that was not set.
     */
    private String alertCategory = "";
    /**
     * Kept as raw text; nothing here parses the date or orders alerts by it.
     */
    private String alertDate = "";
    private String alertText = "";
    private String alertTitle = "";
    /**
     * The story fields carry the linked story's id and title as given; an alert without a story
     * keeps "" in both.
     */
    private String storyID = "";
    private String storyTitle = "";
    private String appModule = "";
    /**
     * A string, so callers compare against "true" or "false"; a value never set reads "", which
     * matches neither.
     */
    private String viewed = "";

    public Notification() {
    }

    public String getAlertCategory() {
        return alertCategory;
    }

    public void setAlertCategory(String alertCategory) {
        this.alertCategory = alertCategory;
    }

    public String getAlertDate() {
        return alertDate;
    }

    public void setAlertDate(String alertDate) {
        this.alertDate = alertDate;
    }

    public String getAlertText() {
        return alertText;
    }

    public void setAlertText(String alertText) {
        this.alertText = alertText;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getStoryID() {
        return storyID;
    }

    public void setStoryID(String storyID) {
        this.storyID = storyID;
    }

    public String getStoryTitle() {
        return storyTitle;
    }

    public void setStoryTitle(String storyTitle) {
        this.storyTitle = storyTitle;
    }

    public String getAppModule() {
        return appModule;
    }

    public void setAppModule(String appModule) {
        this.appModule = appModule;
    }

    public String getViewed() {
        return viewed;
    }

    public void setViewed(String viewed) {
        this.viewed = viewed;
    }
}
