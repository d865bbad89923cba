package com.belronor.android.framework.map.settings.rasterlayer;

/**
 * Stand-in for the map SDK's SweepArmSpeed: how fast a radar's sweep arm turns.
 */
public enum SweepArmSpeed {
    SLOW,
    NORMAL,
    FAST
}
