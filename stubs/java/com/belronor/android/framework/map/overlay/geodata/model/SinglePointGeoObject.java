package com.belronor.android.framework.map.overlay.geodata.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map SDK's SinglePointGeoObject: geo data at one position.
 */
public interface SinglePointGeoObject extends GeoObject {

    LatLng getPosition();
}
