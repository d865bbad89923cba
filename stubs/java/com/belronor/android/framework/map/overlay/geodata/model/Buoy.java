package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Stand-in for the map SDK's Buoy: one buoy's readings as text, "*" where a reading is missing.
 */
public interface Buoy extends SinglePointGeoObject {

    String getName();

    String getDate();

    String getTime();

    String getTemp();

    String getFeelsLike();

    String getDewpt();

    String getHumidity();

    String getWaterTemp();

    String getVisibility();

    String getWindSpeed();

    String getGustSpeed();

    String getWaveHt();

    String getWavePd();

    String getPressure();
}
