package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

/**
 * Stand-in for the map SDK's storm-cell drawer base: a dot in the storm cell's colour at its
 * position. Drawers hold no state, so nothing is written to a Parcel.
 */
public abstract class AbstractStormCellBaseOverlayItemDrawerImpl implements GeoOverlayItemDrawer {

    private static final float DOT_RADIUS_DP = 6;

    protected abstract int getStormCellColor(StormCellBase stormCellItem);

    @Override
    public void draw(GeoOverlayItem item, int zoom, WSIMapProjection mapProjection,
                     RenderOverlayTaskCallback renderOverlayTaskCallback, Canvas canvas,
                     double bitmapToScreenPixelsScaleFactor, WSIMapSettingsHolder settingsManager, Context context) {
        if (renderOverlayTaskCallback.isCanceled()) {
            return;
        }
        final StormCellBase stormCell = (StormCellBase) item.getGeoObject();
        final PointF position = mapProjection.toScreenLocation(stormCell.getPosition());
        final Paint paint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
        try {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getStormCellColor(stormCell));
            canvas.drawCircle((float) (position.x * bitmapToScreenPixelsScaleFactor),
                    (float) (position.y * bitmapToScreenPixelsScaleFactor),
                    DOT_RADIUS_DP * context.getResources().getDisplayMetrics().density, paint);
        } finally {
            GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(paint);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
