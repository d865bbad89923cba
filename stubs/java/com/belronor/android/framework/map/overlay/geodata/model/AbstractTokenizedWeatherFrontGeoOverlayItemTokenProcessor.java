package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the map SDK's weather-front token processor: each token is drawn as a line, then
 * its shape is added on the token's last getTokenAdditionalGeometrySegmentLength() pixels (a
 * token shorter than that gets no shape). The shape's points, as handed to
 * processTokenAdditionalGeometry: tokenLinePoints, the shape's base along the line;
 * tokenLineLastPoint and tokenLinePreLastPoint, the base's last two points; tokenPreLastPoint, the
 * shape's tip, half a segment length off the base's middle, to the left of the line's direction.
 */
public abstract class AbstractTokenizedWeatherFrontGeoOverlayItemTokenProcessor
        implements PolylineGeoOverlayItemTokinizationUtils.PolylineGeoOverlayItemTokenProcessor {

    protected abstract void doProcessToken(List<PointF> tokenLinePoints, int tokenIndex);

    protected abstract void processTokenAdditionalGeometry(int tokenIndex,
                                                           List<PointF> tokenLinePoints,
                                                           PointF tokenLineLastPoint,
                                                           PointF tokenLinePreLastPoint,
                                                           PointF tokenPreLastPoint,
                                                           float etalonTokenLength);

    protected abstract double getTokenAdditionalGeometrySegmentLength();

    @Override
    public void processToken(List<PointF> tokenLinePoints, int tokenIndex, float etalonTokenLength) {
        doProcessToken(tokenLinePoints, tokenIndex);
        final double segmentLength = getTokenAdditionalGeometrySegmentLength();
        final List<PointF> base = segmentLength > 0 ? lastPart(tokenLinePoints, segmentLength) : null;
        if (base == null) {
            return;
        }
        final PointF first = base.get(0);
        final PointF last = base.get(base.size() - 1);
        final float dx = last.x - first.x;
        final float dy = last.y - first.y;
        final float chord = (float) Math.hypot(dx, dy);
        if (chord == 0) {
            return;
        }
        final float half = (float) segmentLength / 2;
        final PointF tip = new PointF((first.x + last.x) / 2 + dy / chord * half, (first.y + last.y) / 2 - dx / chord * half);
        processTokenAdditionalGeometry(tokenIndex, base, last, base.get(base.size() - 2), tip, etalonTokenLength);
    }

    /**
     * The last length pixels of the line through points, or null when the line is shorter.
     */
    private static List<PointF> lastPart(List<PointF> points, double length) {
        final LinkedList<PointF> part = new LinkedList<>();
        part.addFirst(points.get(points.size() - 1));
        double missing = length;
        for (int i = points.size() - 1; i > 0; i--) {
            final PointF to = points.get(i);
            final PointF from = points.get(i - 1);
            final double segment = Math.hypot(from.x - to.x, from.y - to.y);
            if (segment >= missing) {
                part.addFirst(new PointF((float) (to.x + (from.x - to.x) * missing / segment),
                        (float) (to.y + (from.y - to.y) * missing / segment)));
                return new ArrayList<>(part);
            }
            part.addFirst(from);
            missing -= segment;
        }
        return null;
    }
}
