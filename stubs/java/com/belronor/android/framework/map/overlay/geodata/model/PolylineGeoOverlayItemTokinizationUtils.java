package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map SDK's polyline tokenizer: cuts a line into tokens of one length.
 */
public final class PolylineGeoOverlayItemTokinizationUtils {

    private PolylineGeoOverlayItemTokinizationUtils() {
    }

    /**
     * Receives a line's tokens in order.
     */
    public interface PolylineGeoOverlayItemTokenProcessor {

        boolean stopProcessing();

        void processToken(List<PointF> tokenLinePoints, int tokenIndex, float etalonTokenLength);
    }

    /**
     * Cuts the line through points into consecutive tokens etalonTokenLength long (the last one
     * may be shorter) and hands each to processor, until it asks to stop.
     */
    static void processTokens(List<PointF> points, double etalonTokenLength, PolylineGeoOverlayItemTokenProcessor processor) {
        if (points.size() < 2 || etalonTokenLength <= 0) {
            return;
        }
        List<PointF> token = new ArrayList<>();
        token.add(points.get(0));
        double missing = etalonTokenLength;
        int tokenIndex = 0;
        for (int i = 1; i < points.size(); i++) {
            final PointF from = points.get(i - 1);
            final PointF to = points.get(i);
            final double segment = Math.hypot(to.x - from.x, to.y - from.y);
            double used = 0;
            while (segment - used >= missing) {
                used += missing;
                final PointF cut = new PointF((float) (from.x + (to.x - from.x) * used / segment),
                        (float) (from.y + (to.y - from.y) * used / segment));
                token.add(cut);
                if (processor.stopProcessing()) {
                    return;
                }
                processor.processToken(token, tokenIndex++, (float) etalonTokenLength);
                token = new ArrayList<>();
                token.add(cut);
                missing = etalonTokenLength;
            }
            if (segment > used) {
                token.add(to);
                missing -= segment - used;
            }
        }
        if (token.size() > 1 && !processor.stopProcessing()) {
            processor.processToken(token, tokenIndex, (float) etalonTokenLength);
        }
    }
}
