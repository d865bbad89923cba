/*
 * Holds one saved location's strings, each starting as "" and stored as given by its setter.
 */
package com.dallalor.android.source;

/**
 * A saved weather location; isGPS is "true" for the current (GPS) location.
 */
public class Locations {

    private String placeID = "";
    private String name = "";
    private String zip = "";
    /**
     * A string, not a boolean, so callers must compare its text; a location never given a value
     * reads "".
     */
    private String isGPS = "";

    public Locations() {
    }

    public void setPlaceID(String placeID) {
        this.placeID = placeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getIsGPS() {
        return isGPS;
    }

    public void setIsGPS(String isGPS) {
        this.isGPS = isGPS;
    }
}
