package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PathEffect;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Stand-in for the map SDK's PolylineGeoOverlayItem: an item shown as a line through its points.
 */
public abstract class PolylineGeoOverlayItem extends GeoOverlayItem {

    public abstract List<LatLng> getPoints();

    public abstract int getLineColor(Context context);

    public abstract PathEffect getLineEffect();

    /**
     * In bitmap pixels.
     */
    public abstract float getLineWidth(Resources resources);
}
