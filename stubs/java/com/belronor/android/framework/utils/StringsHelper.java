package com.belronor.android.framework.utils;

import android.content.res.Resources;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.settings.measurementunits.WSIMapMeasurementUnitsSettings;

import java.util.Locale;

/**
 * Stand-in for the map SDK's StringsHelper: readings as text in the chosen unit system. Readings
 * come in metric units: °C, km (statute miles when so flagged), m/s, metres, hPa.
 */
public final class StringsHelper {

    private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private StringsHelper() {
    }

    private static boolean isMetric(WSIMapMeasurementUnitsSettings units) {
        return units == WSIMapMeasurementUnitsSettings.METRIC;
    }

    public static String applyTemperatureUnits(Resources res, float celsius, WSIMapMeasurementUnitsSettings units) {
        return isMetric(units) ? Math.round(celsius) + "°C" : Math.round(celsius * 9 / 5 + 32) + "°F";
    }

    public static String applyDistanceUnitsForValue(Resources res, float value, boolean valueInMiles,
                                                    WSIMapMeasurementUnitsSettings units) {
        final float km = valueInMiles ? value * 1.609344f : value;
        return isMetric(units) ? String.format(Locale.US, "%.1f km", km)
                : String.format(Locale.US, "%.1f mi", km / 1.609344f);
    }

    public static String applySpeedUnitsForMpsValue(Resources res, float mps, WSIMapMeasurementUnitsSettings units) {
        return getSpeedString(res, mps, true, units);
    }

    public static String applyHeightUnitsForValue(Resources res, float metres, WSIMapMeasurementUnitsSettings units) {
        return isMetric(units) ? String.format(Locale.US, "%.1f m", metres)
                : String.format(Locale.US, "%.1f ft", metres * 3.28084f);
    }

    public static String applyPressureUnitsForValue(Resources res, float hPa, WSIMapMeasurementUnitsSettings units) {
        return isMetric(units) ? Math.round(hPa) + " mb" : String.format(Locale.US, "%.2f inHg", hPa * 0.02953f);
    }

    /**
     * |value| with two decimals and posLetter (value ≥ 0) or negLetter, e.g. "25.50N".
     */
    public static String formatMapCoordinates(String posLetter, String negLetter, float value) {
        return String.format(Locale.US, "%.2f%s", Math.abs(value), value >= 0 ? posLetter : negLetter);
    }

    /**
     * The 16-point compass direction of azimuthDeg (0 = north, clockwise), spelled with the
     * wind_direction letters, e.g. 100 → "E".
     */
    public static String getStrDirectionFromAzimuth(Resources res, int azimuthDeg, WSIMapMeasurementUnitsSettings units) {
        final String point = COMPASS_POINTS[(int) Math.round(((azimuthDeg % 360 + 360) % 360) / 22.5) % 16];
        final StringBuilder direction = new StringBuilder();
        for (char letter : point.toCharArray()) {
            direction.append(res.getString(letter == 'N' ? R.string.wind_direction_n
                    : letter == 'S' ? R.string.wind_direction_s
                    : letter == 'E' ? R.string.wind_direction_e : R.string.wind_direction_w));
        }
        return direction.toString();
    }

    /**
     * A speed given in m/s, as whole mph or km/h, with the unit when withUnits.
     */
    public static String getSpeedString(Resources res, float mps, boolean withUnits, WSIMapMeasurementUnitsSettings units) {
        final long speed = Math.round(isMetric(units) ? mps * 3.6f : mps * 2.236936f);
        return withUnits ? speed + (isMetric(units) ? " km/h" : " mph") : String.valueOf(speed);
    }
}
