package com.belronor.android.framework.map.overlay;

/**
 * Stand-in for the map SDK's map controller: the map that opened a callout (the map stand-in
 * WSIMapView), handed through to the callout content.
 */
public interface WSIMapController {
}
