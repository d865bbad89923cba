package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Stand-in for the map SDK's GeoOverlayItemDrawer: draws an item on the map's canvas. Positions
 * from the projection are bitmap pixels; bitmapToScreenPixelsScaleFactor turns them into canvas
 * pixels.
 */
public interface GeoOverlayItemDrawer extends Parcelable {

    void draw(GeoOverlayItem item,
              int zoom,
              WSIMapProjection mapProjection,
              RenderOverlayTaskCallback renderOverlayTaskCallback,
              Canvas canvas,
              double bitmapToScreenPixelsScaleFactor,
              WSIMapSettingsHolder settingsManager,
              Context context);
}
