package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Stand-in for the map SDK's front type: how a front's line is cut into tokens, in bitmap pixels.
 * Each token is getLineTokenEtalonLength() long and carries a shape (triangle, half circle) on a
 * getLineTokenAdditionalGeometrySegmentLength() long part of it.
 */
public interface WeatherFrontType {

    double getLineTokenEtalonLength();

    double getLineTokenAdditionalGeometrySegmentLength();
}
