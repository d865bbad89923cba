package com.belronor.android.framework.map.overlay;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map SDK's projection: where a position lies on the map's bitmap, in pixels.
 */
public interface WSIMapProjection {

    PointF toScreenLocation(LatLng position);
}
