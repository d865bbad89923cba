package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Stand-in for the map SDK's WeatherFront: a front line of some type.
 */
public interface WeatherFront extends GeoObject {

    WeatherFrontType getType();
}
