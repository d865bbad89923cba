package com.belronor.android.framework.map.settings.measurementunits;

/**
 * Stand-in for the map SDK's measurement-units settings: the unit system values are shown in.
 */
public enum WSIMapMeasurementUnitsSettings {
    IMPERIAL,
    METRIC
}
