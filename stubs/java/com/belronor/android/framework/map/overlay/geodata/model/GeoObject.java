package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcelable;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

/**
 * Stand-in for the map SDK's GeoObject: one piece of geo data (storm cell, buoy, front). The as…
 * methods return this object as that kind, or null when it is another kind.
 */
public interface GeoObject extends Comparable<GeoObject>, Parcelable {

    GeoDataType getGeoDataType();

    boolean isEWSDStormCell();

    EWSDStormCell asEWSDStormCell();

    Buoy asBuoy();

    WeatherFront asWeatherFront();

    GeoOverlayItem getOverlayItem();
}
