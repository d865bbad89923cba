/*
 * Maps a key string to a fixed set of map features. The constructor compares the key against five
 * Base64-encoded constants in order, and the first match sets the map config file name and the
 * weather, traffic and smart radar flags. A key that matches none of them gets the undefined
 * config file with every flag false. Instances are immutable and are made only through
 * getTypeFromKey, and the package-private getters expose the result to the rest of the map
 * package.
 */
package com.belronor.android.framework.map;

import android.util.Base64;

import com.belronor.android.framework.utils.ObjUtils;

public final class SDKType {
    private static final String SDK_KEY_WEATHER_B64 = "N0I0OTY2REUtOTM2Ri00QTg4LUJENDUtOTVGREE2OTc3NjZG";
    private static final String SDK_KEY_TRAFFIC_B64 = "M0MzMzg4QjMtRDYzMy00RDQyLUExMzYtQzJCNkRGMzNCQTE4";
    private static final String SDK_KEY_SMARTRADAR_AND_WX_B64 = "QzZBNkYxQkYtMEE4QS00RkQ4LTg3MkEtMkZBN0YyNjc4MTIx";
    private static final String SDK_KEY_SMARTRADAR_AND_FULL_B64 = "NUMzOTM4RjgtREJFMy00NUM2LUFFRjgtREIzNjhEOEY5M0Y=";
    private static final String SDK_KEY_FULL_B64 = "RDc4MEEzQTEtNTdDNy00MDA0LTgwOTMtRjk2RjYwMEIzMzk3";

    private final boolean mIsSmartRadarEnabled;
    private final boolean mIsTrafficDataEnabled;
    private final boolean mIsWeatherDataEnabled;
    private final String mMapConfigFile;

    /**
     * Smart radar starts as false and is set only by the two smart radar branches. The other two
     * flags and the file name are assigned in every branch, so each final field gets exactly one
     * value.
     */
    private SDKType(final String pKey) {
        String mapFileName;
        boolean isSmartRadarEnabled = false;
        boolean isTrafficDataEnabled;
        boolean isWeatherDataEnabled;

        if (isEqual(pKey, SDK_KEY_WEATHER_B64)) {
            mapFileName = "weather_sdk_map_config.xml";
            isTrafficDataEnabled = false;
            isWeatherDataEnabled = true;

        } else if (isEqual(pKey, SDK_KEY_TRAFFIC_B64)) {
            mapFileName = "traffic_sdk_map_config.xml";
            isTrafficDataEnabled = true;
            isWeatherDataEnabled = true;

        } else if (isEqual(pKey, SDK_KEY_SMARTRADAR_AND_WX_B64)) {
            mapFileName = "weather_sdk_map_config.xml";
            isTrafficDataEnabled = false;
            isWeatherDataEnabled = true;
            isSmartRadarEnabled = true;
        } else if (isEqual(pKey, SDK_KEY_SMARTRADAR_AND_FULL_B64)) {
            mapFileName = "full_sdk_map_config.xml";
            isTrafficDataEnabled = true;
            isWeatherDataEnabled = true;
            isSmartRadarEnabled = true;
        } else if (isEqual(pKey, SDK_KEY_FULL_B64)) {
            mapFileName = "full_sdk_map_config.xml";
            isTrafficDataEnabled = true;
            isWeatherDataEnabled = true;
        } else {
            mapFileName = "undefined_sdk_map_config.xml";
            isTrafficDataEnabled = false;
            isWeatherDataEnabled = false;
        }

        mMapConfigFile = mapFileName;
        mIsTrafficDataEnabled = isTrafficDataEnabled;
        mIsWeatherDataEnabled = isWeatherDataEnabled;
        mIsSmartRadarEnabled = isSmartRadarEnabled;
    }

    /**
     * Builds a new instance on each call with no caching, so every call decodes the constants
     * again until one matches.
     */
    public static SDKType getTypeFromKey(final String pKey) {
        return new SDKType(pKey);
    }

    /**
     * Decodes the constant with the default Base64 flags and the platform default charset on every
     * call. It then compares the result with the given key through ObjUtils.equals.
     */
    private static boolean isEqual(final String pKey, final String pKeyB64) {
        final String SDKKey = new String(Base64.decode(pKeyB64, 0));
        return ObjUtils.equals(pKey, SDKKey);
    }

    boolean isWeatherDataEnabled() {
        return mIsWeatherDataEnabled;
    }

    boolean isTrafficDataEnabled() {
        return mIsTrafficDataEnabled;
    }

    boolean isSmartRadarEnabled() {
        return mIsSmartRadarEnabled;
    }

    String getMapConfigFileName() {
        return mMapConfigFile;
    }
}
