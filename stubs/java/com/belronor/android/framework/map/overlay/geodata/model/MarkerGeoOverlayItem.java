package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the map SDK's MarkerGeoOverlayItem: an item shown at one point, with an icon.
 */
public abstract class MarkerGeoOverlayItem extends GeoOverlayItem {

    public abstract Drawable getDrawable(Context context);

    @Override
    public MarkerGeoOverlayItem asMarkerGeoOverlayItem() {
        return this;
    }
}
