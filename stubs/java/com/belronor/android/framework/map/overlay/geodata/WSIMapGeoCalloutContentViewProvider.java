package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;

import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Stand-in for the map SDK's callout content provider: builds the content of a tapped item's
 * callout.
 */
public interface WSIMapGeoCalloutContentViewProvider {

    WSIMapGeoCalloutContentView createContentView(Context context,
                                                  WSIMapSettingsHolder settingsHolder,
                                                  List<GeoOverlayItem> geoOverlayItems,
                                                  Object details,
                                                  Bundle calloutLocalInfo,
                                                  WSIMapController wsiMapController);
}
