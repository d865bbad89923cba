package com.belronor.android.framework.utils;

/**
 * Stand-in for the map SDK's ParserUtils.
 */
public final class ParserUtils {

    private ParserUtils() {
    }

    /**
     * The number in value (surrounding spaces allowed), or fallback when value is null or no number.
     */
    public static float floatValue(String value, float fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
