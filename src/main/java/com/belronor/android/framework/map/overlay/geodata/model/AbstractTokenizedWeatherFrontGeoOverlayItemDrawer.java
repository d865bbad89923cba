/*
 * Draws weather-front polylines token by token on a canvas. The drawer gets a token processor from
 * a subclass and loads it with the item, zoom, projection, render callback, canvas, scale factor,
 * settings and context. The processor then strokes each token's points and may close them into a
 * filled triangle or arc. Every coordinate is multiplied by the bitmap-to-screen scale factor just
 * before it enters a Path. Paint, Path and PointF objects come from shared pools and go back in
 * finally blocks, and drawing stops once the render callback reports cancellation.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.belronor.android.framework.map.overlay.RenderOverlayTaskCallback;
import com.belronor.android.framework.map.overlay.WSIMapProjection;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.List;

abstract class AbstractTokenizedWeatherFrontGeoOverlayItemDrawer extends AbstractTokenizedPolylineGeoOverlayItemDrawer {

    /**
     * Sign multiplied into each arc angle step; the negative value walks the angle downward from
     * the start angle, the positive one upward.
     */
    private static final int ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE = -1;
    private static final int ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_CLOCKWISE = 1;
    /**
     * Number of straight steps that approximate an arc; a sweep of 1.0 radian becomes 100 steps of
     * 0.01 radian each.
     */
    private static final int ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT = 100;

    @Override
    protected PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor getPolylineTokenProcessor(PolylineGeoOverlayItem polylineGeoOverlayItem,
                                                                             int zoom,
                                                                             WSIMapProjection mapProjection,
                                                                             RenderOverlayTaskCallback renderOverlayTaskCallback,
                                                                             Canvas canvas,
                                                                             double bitmapToScreenPixelsScaleFactor,
                                                                             WSIMapSettingsHolder settingsManager,
                                                                             Context context) {
        // Subclasses choose the concrete processor; every field it reads while drawing is set
        // below before it is returned, so stopProcessing and the draw methods can dereference
        // them.
        AbstractTokenProcessor tokenProcessor = getPolylineTokenProcessorInstance();

        tokenProcessor.setPolylineGeoOverlayItem(polylineGeoOverlayItem);
        tokenProcessor.setZoom(zoom);
        tokenProcessor.setMapProjection(mapProjection);
        tokenProcessor.setRenderOverlayTaskCallback(renderOverlayTaskCallback);
        tokenProcessor.setCanvas(canvas);
        tokenProcessor.setBitmapToScreenPixelsScaleFactor(bitmapToScreenPixelsScaleFactor);
        tokenProcessor.setSettingsManager(settingsManager);
        tokenProcessor.setContext(context);

        return tokenProcessor;
    }

    protected abstract AbstractTokenProcessor getPolylineTokenProcessorInstance();

    @Override
    protected double getTokenEtalonLength(PolylineGeoOverlayItem polylineGeoOverlayItem) {
        return polylineGeoOverlayItem.getGeoObject().asWeatherFront().getType().getLineTokenEtalonLength();
    }

    /**
     * Keeps the per-render state in package-private fields filled by the drawer's setters; the
     * draw methods read the canvas, context, item and scale factor from here rather than from
     * parameters.
     */
    protected static abstract class AbstractTokenProcessor extends AbstractTokenizedWeatherFrontGeoOverlayItemTokenProcessor {

        PolylineGeoOverlayItem mPolylineGeoOverlayItem;
        int mZoom;
        WSIMapProjection mMapProjection;
        RenderOverlayTaskCallback mRenderOverlayTaskCallback;
        Canvas mCanvas;
        double mBitmapToScreenPixelsScaleFactor;
        WSIMapSettingsHolder mSettingsManager;
        Context mContext;

        @Override
        public boolean stopProcessing() {
            return mRenderOverlayTaskCallback.isCanceled();
        }

        @Override
        protected void doProcessToken(List<PointF> tokenLinePoints, int tokenIndex) {
            // Checking before taking pool instances means a cancelled render takes nothing from
            // the pools.
            if (stopProcessing()) {
                return;
            }
            final Paint linePaint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
            linePaint.setAntiAlias(true);
            linePaint.setDither(true);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStyle(Paint.Style.STROKE);
            // The item's line width is scaled to screen pixels; a width of 2 at a factor of 1.5
            // strokes 3 pixels.
            linePaint.setStrokeWidth((float) (getTokenLineWidth(mContext.getResources(), tokenIndex) * mBitmapToScreenPixelsScaleFactor));
            linePaint.setColor(getTokenLineColor(mContext, tokenIndex));
            linePaint.setPathEffect(getTokenLineEffect(tokenIndex));

            Path linePath = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();
            // An early return inside this try still runs the finally block, so the pooled paint
            // and path are handed back on cancellation too.
            try {
                boolean isFirstPoint = true;
                for (PointF p : tokenLinePoints) {
                    if (stopProcessing()) {
                        return;
                    }
                    // The first point starts the subpath and later points extend it; an empty
                    // point list adds nothing to the path.
                    if (isFirstPoint) {
                        linePath.moveTo((float) (p.x * mBitmapToScreenPixelsScaleFactor),
                                (float) (p.y * mBitmapToScreenPixelsScaleFactor));
                        isFirstPoint = false;
                    } else {
                        linePath.lineTo((float) (p.x * mBitmapToScreenPixelsScaleFactor),
                                (float) (p.y * mBitmapToScreenPixelsScaleFactor));
                    }
                }
                if (stopProcessing()) {
                    return;
                }
                mCanvas.drawPath(linePath, linePaint);
            } finally {
                GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(linePaint);
                GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(linePath);
            }
        }

        /**
         * These token hooks ignore tokenIndex here and use the item's own colour, effect and
         * width; subclasses can override them to style single tokens differently.
         */
        int getTokenLineColor(Context context, int tokenIndex) {
            return mPolylineGeoOverlayItem.getLineColor(context);
        }

        PathEffect getTokenLineEffect(int tokenIndex) {
            return mPolylineGeoOverlayItem.getLineEffect();
        }

        float getTokenLineWidth(Resources resources, int tokenIndex) {
            return mPolylineGeoOverlayItem.getLineWidth(resources);
        }

        /**
         * Additional geometry is filled by default, so the closed triangle or arc shows as a solid
         * shape; a subclass can override this to change the style.
         */
        Paint.Style getTokenAdditionalGeometryPaintStyle(int tokenIndex) {
            return Paint.Style.FILL;
        }

        @Override
        protected void processTokenAdditionalGeometry(int tokenIndex,
                                                      List<PointF> tokenLinePoints,
                                                      PointF tokenLineLastPoint,
                                                      PointF tokenLinePreLastPoint,
                                                      PointF tokenPreLastPoint,
                                                      float etalonTokenLength) {
            if (stopProcessing()) {
                return;
            }
            // Unlike doProcessToken, no path effect is set here, and the paint style comes from
            // getTokenAdditionalGeometryPaintStyle.
            final Paint linePaint = GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.takeInstance();
            linePaint.setAntiAlias(true);
            linePaint.setDither(true);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStyle(getTokenAdditionalGeometryPaintStyle(tokenIndex));
            linePaint.setStrokeWidth((float) (getTokenLineWidth(mContext.getResources(), tokenIndex) * mBitmapToScreenPixelsScaleFactor));
            linePaint.setColor(getTokenLineColor(mContext, tokenIndex));

            Path linePath = GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.takeInstance();
            try {
                boolean isFirstPoint = true;
                for (PointF p : tokenLinePoints) {
                    if (stopProcessing()) {
                        return;
                    }
                    if (isFirstPoint) {
                        linePath.moveTo((float) (p.x * mBitmapToScreenPixelsScaleFactor),
                                (float) (p.y * mBitmapToScreenPixelsScaleFactor));
                        isFirstPoint = false;
                    } else {
                        linePath.lineTo((float) (p.x * mBitmapToScreenPixelsScaleFactor),
                                (float) (p.y * mBitmapToScreenPixelsScaleFactor));
                    }
                }
                if (stopProcessing()) {
                    return;
                }
                // The token line is traced first, so the subclass geometry continues from the last
                // line point and the closed figure includes the line itself.
                addAdditionalGeometry(tokenIndex,
                        tokenLinePoints,
                        tokenLineLastPoint,
                        tokenLinePreLastPoint,
                        tokenPreLastPoint,
                        etalonTokenLength,
                        linePath);
                mCanvas.drawPath(linePath, linePaint);
            } finally {
                GeoDataModelUtilityStuff.PAINT_INSTANCES_POOL.notifyInstanceNotInUse(linePaint);
                GeoDataModelUtilityStuff.PATH_INSTANCES_POOL.notifyInstanceNotInUse(linePath);
            }
        }

        @Override
        protected double getTokenAdditionalGeometrySegmentLength() {
            return mPolylineGeoOverlayItem.getGeoObject().asWeatherFront().getType().getLineTokenAdditionalGeometrySegmentLength();
        }

        void addTriangleAdditionalGeometry(Path linePath, List<PointF> tokenLinePoints, PointF tokenPreLastPoint) {
            // Continues the path from the last line point to tokenPreLastPoint and back to the
            // first line point, so together with the line it outlines a triangle with its apex at
            // tokenPreLastPoint.
            linePath.lineTo((float) (tokenPreLastPoint.x * mBitmapToScreenPixelsScaleFactor),
                    (float) (tokenPreLastPoint.y * mBitmapToScreenPixelsScaleFactor));
            final PointF firstLineSegmentPoint = tokenLinePoints.get(0);
            linePath.lineTo((float) (firstLineSegmentPoint.x * mBitmapToScreenPixelsScaleFactor),
                    (float) (firstLineSegmentPoint.y * mBitmapToScreenPixelsScaleFactor));
        }

        protected abstract void addAdditionalGeometry(int tokenIndex,
                                                      List<PointF> tokenLinePoints,
                                                      PointF tokenLineLastPoint,
                                                      PointF tokenLinePreLastPoint,
                                                      PointF tokenPreLastPoint,
                                                      float etalonTokenLength, Path linePath);

        void addArcAdditionalGeometry(final Path linePath, final List<PointF> tokenLinePoints, final PointF tokenPreLastPoint, final PointF tokenLineLastPoint, float etalonTokenLength) {
            // Extends the path with an arc centred on tokenPreLastPoint with radius
            // etalonTokenLength. The arc runs from the angle of the last line point to the angle
            // of the first line point, and tokenLineLastPoint only decides which way round it
            // goes.
            PointF tempPoint = GeoDataModelUtilityStuff.POINT_F_INSTANCES_POOL.takeInstance();
            try {
                final PointF lastLineSegmentPoint = tokenLinePoints.get(tokenLinePoints.size() - 1);
                final PointF firstLineSegmentPoint = tokenLinePoints.get(0);

                // All three angles are measured from the centre point through ServiceUtils.
                double radianAngle = ServiceUtils.calculateASin(tokenPreLastPoint, lastLineSegmentPoint);
                double radianStartAngle = ServiceUtils.convertToPositiveAngleIfNecessary(radianAngle);

                radianAngle = ServiceUtils.calculateASin(tokenPreLastPoint, firstLineSegmentPoint);
                double radianEndAngle = ServiceUtils.convertToPositiveAngleIfNecessary(radianAngle);

                radianAngle = ServiceUtils.calculateASin(tokenPreLastPoint, tokenLineLastPoint);
                double radianAngleMiddle = ServiceUtils.convertToPositiveAngleIfNecessary(radianAngle);

                // The arc runs from the last to the first line point on the side where the middle point lies
                int arcAngleDirection;
                // Example: start 0.5, end 1.5 and middle 1.0 put the middle between them, giving
                // step sign +1; a middle of 3.0 would give -1.
                if (radianEndAngle > radianStartAngle) {
                    if (radianAngleMiddle > radianEndAngle || radianAngleMiddle < radianStartAngle) {
                        arcAngleDirection = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE;
                    } else {
                        arcAngleDirection = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_CLOCKWISE;
                    }
                } else {
                    // When end is below start the test is reversed: start 5.0, end 1.0 and middle
                    // 3.0 put the middle between them, giving step sign -1.
                    if (radianAngleMiddle > radianEndAngle && radianAngleMiddle < radianStartAngle) {
                        arcAngleDirection = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_COUNTER_CLOCKWISE;
                    } else {
                        arcAngleDirection = ADDITIONAL_GEOMETRY_ARC_ANGLE_DIRECTION_CLOCKWISE;
                    }
                }

                // Sweep is end minus start taken upward and wrapped into one turn; start 5.0 and
                // end 1.0 give -4.0, which becomes 2π - 4.0 ≈ 2.28.
                double sweepAngle = radianEndAngle - radianStartAngle;
                if (0.0 > sweepAngle) {
                    sweepAngle = 2 * Math.PI - Math.abs(sweepAngle);
                }

                // A negative step sign covers the rest of the turn instead: the 2.28 above becomes
                // 4.0, so stepping down from 5.0 reaches 1.0 by way of 3.0.
                if (arcAngleDirection <= 0 ) {
                    sweepAngle = 2 * Math.PI - sweepAngle;
                }

                double radianAngleIncrement = sweepAngle / ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT;

                // Angles start at step i + 1 because the path already ends at the last line point,
                // in the start-angle direction; the hundredth step lands on the end angle.
                for (int i = 0; i < ADDITIONAL_GEOMETRY_ARC_SEGMENTS_COUNT; i++) {
                    ServiceUtils.calculatePointOnCircle(tokenPreLastPoint, radianStartAngle + arcAngleDirection * (i + 1) * radianAngleIncrement, etalonTokenLength, tempPoint);
                    linePath.lineTo((float) (tempPoint.x * mBitmapToScreenPixelsScaleFactor),
                            (float) (tempPoint.y * mBitmapToScreenPixelsScaleFactor));
                }

                // Ends exactly on the first line point, which closes the outline whatever that
                // point's distance from the centre.
                linePath.lineTo((float) (firstLineSegmentPoint.x * mBitmapToScreenPixelsScaleFactor),
                        (float) (firstLineSegmentPoint.y * mBitmapToScreenPixelsScaleFactor));
            } finally {
                // The one temporary point is reused for all 100 steps and is released here even if
                // a calculation throws.
                GeoDataModelUtilityStuff.POINT_F_INSTANCES_POOL.notifyInstanceNotInUse(tempPoint);
            }
        }

        void setSettingsManager(WSIMapSettingsHolder settingsManager) {
            this.mSettingsManager = settingsManager;
        }

        void setMapProjection(WSIMapProjection mapProjection) {
            this.mMapProjection = mapProjection;
        }

        void setPolylineGeoOverlayItem(PolylineGeoOverlayItem polylineGeoOverlayItem) {
            this.mPolylineGeoOverlayItem = polylineGeoOverlayItem;
        }

        void setRenderOverlayTaskCallback(RenderOverlayTaskCallback renderOverlayTaskCallback) {
            this.mRenderOverlayTaskCallback = renderOverlayTaskCallback;
        }

        void setCanvas(Canvas canvas) {
            this.mCanvas = canvas;
        }

        void setBitmapToScreenPixelsScaleFactor(double bitmapToScreenPixelsScaleFactor) {
            this.mBitmapToScreenPixelsScaleFactor = bitmapToScreenPixelsScaleFactor;
        }

        void setZoom(int zoom) {
            this.mZoom = zoom;
        }

        void setContext(Context context) {
            this.mContext = context;
        }

        /**
         * After this call, stopProcessing cannot be used until a callback is set again.
         */
        void restoreInitialState() {
            this.mPolylineGeoOverlayItem = null;
            this.mZoom = 0;
            this.mMapProjection = null;
            this.mRenderOverlayTaskCallback = null;
            this.mCanvas = null;
            this.mBitmapToScreenPixelsScaleFactor = 0;
            this.mSettingsManager = null;
            this.mContext = null;
        }
    }
}
