package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Parcel;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's tokenized polyline drawer: projects the line's points and hands its
 * tokens to the subclass's token processor. Drawers hold no state, so nothing is written to a
 * Parcel.
 */
public abstract class AbstractTokenizedPolylineGeoOverlayItemDrawer implements GeoOverlayItemDrawer {

    protected abstract PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(
            PolylineGeoOverlayItem polylineGeoOverlayItem,
            int zoom,
            WSIMapProjection mapProjection,
            RenderOverlayTaskCallback renderOverlayTaskCallback,
            Canvas canvas,
            double bitmapToScreenPixelsScaleFactor,
            WSIMapSettingsHolder settingsManager,
            Context context);

    /**
     * The length of one token, in bitmap pixels.
     */
    protected abstract double getTokenEtalonLength(PolylineGeoOverlayItem polylineGeoOverlayItem);

    @Override
    public void draw(GeoOverlayItem item, int zoom, WSIMapProjection mapProjection,
                     RenderOverlayTaskCallback renderOverlayTaskCallback, Canvas canvas,
                     double bitmapToScreenPixelsScaleFactor, WSIMapSettingsHolder settingsManager, Context context) {
        final PolylineGeoOverlayItem polyline = (PolylineGeoOverlayItem) item;
        final List<PointF> points = new ArrayList<>();
        for (LatLng position : polyline.getPoints()) {
            points.add(mapProjection.toScreenLocation(position));
        }
        PolylineGeoOverlayItemTokinizationUtils.processTokens(points, getTokenEtalonLength(polyline),
                getPolylineTokenProcessor(polyline, zoom, mapProjection, renderOverlayTaskCallback, canvas,
                        bitmapToScreenPixelsScaleFactor, settingsManager, context));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
