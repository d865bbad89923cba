package com.belronor.android.framework.map;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.overlay.geodata.WSIMapGeoCalloutContentViewProvider;
import com.belronor.android.framework.map.overlay.geodata.model.GeoObject;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.overlay.geodata.model.SinglePointGeoObject;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;
import com.belronor.android.framework.radar.RadarStatus;
import com.belronor.android.framework.radar.RadarStatusManager;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the map SDK's map view (its renderer is not rebuilt): a plain map, a background and
 * a dot at its centre, on a Web Mercator projection at a fixed zoom. What the licence key enables,
 * as SDKType tells, is all it shows: with weather data, the geo overlay items it holds, drawn
 * through their drawers, with a tap opening an item's callout through the provider for its
 * GeoDataType; with smart radar, a RadarStatusManager polling while the view is attached, and the
 * radar sites it reports. Traffic has no layer here. An unknown key enables nothing.
 */
public class WSIMapView extends FrameLayout implements WSIMapController, WSIMapProjection {

    private static final int ZOOM = 7;
    private static final int TILE_SIZE_DP = 256;
    private static final float DOT_RADIUS_DP = 4;
    private static final float TAP_RADIUS_DP = 24;
    private static final int MAP_COLOR = Color.rgb(0xE8, 0xE4, 0xD8);
    private static final int CENTER_COLOR = Color.DKGRAY;
    private static final int RADAR_SITE_COLOR = Color.rgb(0x00, 0x66, 0xCC);

    private final SDKType mSdkType;
    private final RadarStatusManager mRadarStatusManager;
    private final WSIMapSettingsHolder mSettings = new WSIMapSettingsHolder(WSIMapMeasurementUnitsSettings.IMPERIAL);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final RenderOverlayTaskCallback mRenderCallback = new RenderOverlayTaskCallback() {
        @Override
        public boolean isCanceled() {
            return false;
        }
    };
    private final BroadcastReceiver mRadarStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidate();
        }
    };

    private List<GeoOverlayItem> mGeoOverlayItems = Collections.emptyList();
    private LatLng mCenter = new LatLng(0, 0);
    private int mLayerAlpha = 255;
    private View mCallout;

    /**
     * memberId and mapId name the map account whose radar status smart radar polls.
     */
    public WSIMapView(Context context, String licenseKey, String memberId, String mapId) {
        super(context);
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mSdkType = SDKType.getTypeFromKey(licenseKey);
        mRadarStatusManager = mSdkType.isSmartRadarEnabled() ? new RadarStatusManager(context, memberId, mapId) : null;
    }

    public String getMapConfigFileName() {
        return mSdkType.getMapConfigFileName();
    }

    public void setMapCenter(LatLng center) {
        mCenter = center;
        invalidate();
    }

    /**
     * Percent, 0 (opaque) to 100 (invisible), for the data layers.
     */
    public void setLayerTransparency(int percent) {
        mLayerAlpha = 255 * (100 - percent) / 100;
        invalidate();
    }

    public void setGeoOverlayItems(List<GeoOverlayItem> geoOverlayItems) {
        mGeoOverlayItems = geoOverlayItems;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRadarStatusManager != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mRadarStatusReceiver,
                    new IntentFilter(RadarStatusManager.INTENT_RADAR_STATUS));
            mRadarStatusManager.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mRadarStatusManager != null) {
            mRadarStatusManager.stop();
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRadarStatusReceiver);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(MAP_COLOR);
        final PointF center = toScreenLocation(mCenter);
        mPaint.setColor(CENTER_COLOR);
        canvas.drawCircle(center.x, center.y, DOT_RADIUS_DP * mDensity, mPaint);
        if (!mSdkType.isWeatherDataEnabled() && mRadarStatusManager == null) {
            return;
        }
        canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), mLayerAlpha);
        if (mSdkType.isWeatherDataEnabled()) {
            for (GeoOverlayItem item : mGeoOverlayItems) {
                item.draw(ZOOM, this, mRenderCallback, canvas, 1, mSettings, getContext());
            }
        }
        if (mRadarStatusManager != null) {
            mPaint.setColor(RADAR_SITE_COLOR);
            for (RadarStatus radarStatus : mRadarStatusManager.getRadarStatusSet().values()) {
                if (radarStatus.center != null) {
                    final PointF site = toScreenLocation(radarStatus.center);
                    canvas.drawCircle(site.x, site.y, DOT_RADIUS_DP * mDensity, mPaint);
                    canvas.drawText(radarStatus.site + " " + radarStatus.status, site.x + 2 * DOT_RADIUS_DP * mDensity, site.y, mPaint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * With weather data, a tap closes the open callout, or opens the callout of the item under
     * it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSdkType.isWeatherDataEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mCallout != null) {
                removeView(mCallout);
                mCallout = null;
            } else {
                openCalloutAt(event.getX(), event.getY());
            }
        }
        return true;
    }

    private void openCalloutAt(float x, float y) {
        for (GeoOverlayItem item : mGeoOverlayItems) {
            final GeoObject geoObject = item.getGeoObject();
            final WSIMapGeoCalloutContentViewProvider provider = geoObject.getGeoDataType().createCalloutContentViewProvider();
            if (provider != null && geoObject instanceof SinglePointGeoObject) {
                final PointF p = toScreenLocation(((SinglePointGeoObject) geoObject).getPosition());
                if (Math.hypot(p.x - x, p.y - y) <= TAP_RADIUS_DP * mDensity) {
                    mCallout = provider.createContentView(getContext(), mSettings, Collections.singletonList(item), null,
                            new Bundle(), this).getView();
                    addView(mCallout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    return;
                }
            }
        }
    }

    /**
     * The position's pixel on this view, the map's centre being the view's centre.
     */
    @Override
    public PointF toScreenLocation(LatLng position) {
        final PointF p = worldPixel(position);
        final PointF c = worldPixel(mCenter);
        return new PointF(p.x - c.x + getWidth() / 2f, p.y - c.y + getHeight() / 2f);
    }

    private PointF worldPixel(LatLng position) {
        final double worldSize = TILE_SIZE_DP * mDensity * (1 << ZOOM);
        final double sinLatitude = Math.sin(Math.toRadians(position.latitude));
        return new PointF((float) ((position.longitude + 180) / 360 * worldSize),
                (float) ((0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * worldSize));
    }
}
