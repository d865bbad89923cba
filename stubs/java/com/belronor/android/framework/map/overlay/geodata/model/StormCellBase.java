package com.belronor.android.framework.map.overlay.geodata.model;

import java.util.Date;

/**
 * Stand-in for the map SDK's StormCellBase: a storm cell, its movement (speed in m/s, direction
 * as an azimuth in degrees) and the time it is valid for.
 */
public interface StormCellBase extends SinglePointGeoObject {

    float getSpeed();

    float getDirection();

    Date getValidTime();
}
