package com.belronor.android.framework.map.overlay.geodata;

/**
 * Stand-in for the map SDK's GeoDataType: the kinds of geo data, each with its callout content.
 */
public enum GeoDataType {
    BUOYS,
    EWSD_STORM_CELLS,
    WEATHER_FRONTS;

    /**
     * A new provider of callout content for objects of this type, or null when they open no
     * callout.
     */
    public WSIMapGeoCalloutContentViewProvider createCalloutContentViewProvider() {
        switch (this) {
            case BUOYS:
                return new BuoyWSIMapGeoCalloutContentListViewProviderImpl();
            case EWSD_STORM_CELLS:
                return new EWSDWSIMapGeoCalloutContentPagerViewProviderImpl();
            default:
                return null;
        }
    }
}
