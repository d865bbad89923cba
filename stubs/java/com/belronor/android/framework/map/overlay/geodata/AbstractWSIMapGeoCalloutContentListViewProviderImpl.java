package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Stand-in for the map SDK's list callout base: inflates the subclass's layout and sets the
 * subclass's adapter on its ListView (id geo_callout_content_list).
 */
public abstract class AbstractWSIMapGeoCalloutContentListViewProviderImpl implements WSIMapGeoCalloutContentViewProvider {

    protected abstract ListAdapter createListAdapter(Context context, WSIMapSettingsHolder settings,
                                                     List<GeoOverlayItem> geoObjects);

    protected abstract int getGeoCalloutContentViewLayout();

    @Override
    public WSIMapGeoCalloutContentView createContentView(Context context,
                                                         WSIMapSettingsHolder settingsHolder,
                                                         List<GeoOverlayItem> geoOverlayItems,
                                                         Object details,
                                                         Bundle calloutLocalInfo,
                                                         WSIMapController wsiMapController) {
        final View contentView = LayoutInflater.from(context).inflate(getGeoCalloutContentViewLayout(), null);
        ((ListView) contentView.findViewById(R.id.geo_callout_content_list))
                .setAdapter(createListAdapter(context, settingsHolder, geoOverlayItems));
        return new WSIMapGeoCalloutContentView(contentView);
    }
}
