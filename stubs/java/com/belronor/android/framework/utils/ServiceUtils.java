package com.belronor.android.framework.utils;

import android.graphics.PointF;

import com.belronor.android.framework.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the map SDK's ServiceUtils: fetching a URL's body, and the angle helpers the
 * weather-front drawer uses (angles in radians, measured as atan2 of screen coordinates).
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * GETs url and returns its body decoded with charset. Throws when the request fails or the
     * answer is not a 2xx.
     */
    public static String loadResourceAsString(String url, String charset) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new ConnectionException(url + ": HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return body.toString(charset);
            }
        } catch (IOException e) {
            throw new ConnectionException(url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The angle of p about center, in (-π, π].
     */
    public static double calculateASin(PointF center, PointF p) {
        return Math.atan2(p.y - center.y, p.x - center.x);
    }

    /**
     * The same angle in [0, 2π).
     */
    public static double convertToPositiveAngleIfNecessary(double angleRad) {
        final double angle = angleRad % (2 * Math.PI);
        return angle < 0 ? angle + 2 * Math.PI : angle;
    }

    /**
     * Sets out to the point at angleRad (as calculateASin measures it) and radius from center.
     */
    public static void calculatePointOnCircle(PointF center, double angleRad, float radius, PointF out) {
        out.set((float) (center.x + radius * Math.cos(angleRad)), (float) (center.y + radius * Math.sin(angleRad)));
    }
}
