/*
 * Holds one calendar event's text fields, each a string that starts as "" so getters return ""
 * rather than null until set.
 */
package com.dallalor.android.source;

/**
 * A community calendar event; date is MM/dd/yyyy.
 */
public class Event {

    private String title = "";
    private String location = "";
    private String summary = "";
    private String information = "";
    private String time = "";
    /**
     * Kept as text; nothing here parses or checks the MM/dd/yyyy form, so a wrongly shaped date
     * passes through unchanged.
     */
    private String date = "";

    public Event() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
