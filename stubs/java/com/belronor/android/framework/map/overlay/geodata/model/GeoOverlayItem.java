package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Stand-in for the map SDK's GeoOverlayItem: a geo object as the map shows it, drawn by the
 * item's drawer.
 */
public abstract class GeoOverlayItem {

    public abstract GeoObject getGeoObject();

    protected abstract GeoOverlayItemDrawer getDrawer();

    /**
     * This item as a marker, or null when it is not one.
     */
    public MarkerGeoOverlayItem asMarkerGeoOverlayItem() {
        return null;
    }

    public void draw(int zoom, WSIMapProjection mapProjection, RenderOverlayTaskCallback renderOverlayTaskCallback,
                     Canvas canvas, double bitmapToScreenPixelsScaleFactor, WSIMapSettingsHolder settingsManager,
                     Context context) {
        getDrawer().draw(this, zoom, mapProjection, renderOverlayTaskCallback, canvas, bitmapToScreenPixelsScaleFactor,
                settingsManager, context);
    }
}
