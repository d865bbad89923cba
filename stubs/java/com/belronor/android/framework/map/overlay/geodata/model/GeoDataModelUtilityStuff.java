package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belronor.android.framework.utils.instantiation.InstancesPool;
import com.belronor.android.framework.utils.instantiation.InstancesPoolDelegate;
import com.belronor.android.framework.utils.instantiation.InstancesPoolFactory;

/**
 * Stand-in for the map SDK's shared drawing pools: Paints, Paths and PointFs, reset when given
 * back.
 */
public final class GeoDataModelUtilityStuff {

    private static final int POOL_SIZE = 16;

    public static final InstancesPool<Paint> PAINT_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<Paint>() {
                @Override
                public Paint createInstance() {
                    return new Paint();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PaintInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(Paint paint) {
                    paint.reset();
                }
            });

    public static final InstancesPool<Path> PATH_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<Path>() {
                @Override
                public Path createInstance() {
                    return new Path();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PathInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(Path path) {
                    path.reset();
                }
            });

    public static final InstancesPool<PointF> POINT_F_INSTANCES_POOL = InstancesPoolFactory.createInstancesPool(POOL_SIZE,
            new InstancesPoolDelegate<PointF>() {
                @Override
                public PointF createInstance() {
                    return new PointF();
                }

                @Override
                public String getInstancesPoolName() {
                    return "PointFInstancesPool";
                }

                @Override
                public void restoreInstanceInitialState(PointF point) {
                    point.set(0, 0);
                }
            });

    private GeoDataModelUtilityStuff() {
    }
}
