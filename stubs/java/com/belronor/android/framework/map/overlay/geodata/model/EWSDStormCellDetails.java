package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Stand-in for the map SDK's EWSDStormCellDetails: a storm cell's 29 detail values, given in the
 * order of the getters below.
 */
public class EWSDStormCellDetails {

    private final float[] mValues;

    public EWSDStormCellDetails(float... valuesInGetterOrder) {
        mValues = valuesInGetterOrder.clone();
    }

    public float getHotStormIndex() {
        return mValues[0];
    }

    public float getTornadoImpact() {
        return mValues[1];
    }

    public float getHailImpact() {
        return mValues[2];
    }

    public float getWindImpact() {
        return mValues[3];
    }

    public float getLightningImpact() {
        return mValues[4];
    }

    public float getFloodingImpact() {
        return mValues[5];
    }

    public float getMixedLayerCAPE() {
        return mValues[6];
    }

    public float getMixedLayerCIN() {
        return mValues[7];
    }

    public float getMixedLayerLiftedIndex() {
        return mValues[8];
    }

    public float getShear01KM() {
        return mValues[9];
    }

    public float getShear06KM() {
        return mValues[10];
    }

    public float getStmRelativeHelicity03KM() {
        return mValues[11];
    }

    public float getFreezingLevelHeight() {
        return mValues[12];
    }

    public float getEnergyHelicityIndex() {
        return mValues[13];
    }

    public float getVIL() {
        return mValues[14];
    }

    public float getHeightOfMaxDBZ() {
        return mValues[15];
    }

    public float getHeightOf50DBZ() {
        return mValues[16];
    }

    public float getReflectivityAtn20Isotherm() {
        return mValues[17];
    }

    public float getMaxDBZ() {
        return mValues[18];
    }

    public float getMaxHailSize() {
        return mValues[19];
    }

    public float getProbOfSevereHail() {
        return mValues[20];
    }

    public float getProbOfHail() {
        return mValues[21];
    }

    public float getPrecipRate() {
        return mValues[22];
    }

    public float getStormTopAt30DBZ() {
        return mValues[23];
    }

    public float getStormVolume() {
        return mValues[24];
    }

    public float getMesoLowLevelVelocity() {
        return mValues[25];
    }

    public float getMesoMaxGateToGateShear() {
        return mValues[26];
    }

    public float getTVSLowLevelGateToGateShear() {
        return mValues[27];
    }

    public float getTotalCGLightningStrikes() {
        return mValues[28];
    }
}
