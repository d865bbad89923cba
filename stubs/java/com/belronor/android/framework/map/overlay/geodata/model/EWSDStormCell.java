package com.belronor.android.framework.map.overlay.geodata.model;

/**
 * Stand-in for the map SDK's EWSDStormCell: a storm cell with an icon code (0 strong storm, 1
 * hail, 2 severe hail, 3 mesocyclone, 4 tornadic signature, 5 tornado debris) and a type.
 */
public interface EWSDStormCell extends StormCellBase {

    int getIcon();

    int getType();
}
