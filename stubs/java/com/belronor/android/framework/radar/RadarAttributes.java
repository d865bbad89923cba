package com.belronor.android.framework.radar;

import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;

/**
 * Stand-in for the map SDK's RadarAttributes: how one radar is shown.
 */
public class RadarAttributes {

    public final String tesseraId;
    public final String title;
    public final SweepArmSpeed sweepArmSpeed;
    public final float rangeKm;
    public final int mosaicColor;

    public RadarAttributes(String tesseraId, String title, SweepArmSpeed sweepArmSpeed, float rangeKm, int mosaicColor) {
        this.tesseraId = tesseraId;
        this.title = title;
        this.sweepArmSpeed = sweepArmSpeed;
        this.rangeKm = rangeKm;
        this.mosaicColor = mosaicColor;
    }
}
