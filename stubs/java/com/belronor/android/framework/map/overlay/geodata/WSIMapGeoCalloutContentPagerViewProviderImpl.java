package com.belronor.android.framework.map.overlay.geodata;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronor.android.framework.R;
import com.belronor.android.framework.map.overlay.WSIMapController;
import com.belronor.android.framework.map.overlay.geodata.model.GeoOverlayItem;
import com.belronor.android.framework.map.settings.WSIMapSettingsHolder;

import java.util.List;

/**
 * Stand-in for the map SDK's pager callout base: inflates the subclass's layout and sets the
 * subclass's page adapter, and its page listener when there is one, on its ViewPager (id
 * geo_callout_content_pager).
 */
public abstract class WSIMapGeoCalloutContentPagerViewProviderImpl implements WSIMapGeoCalloutContentViewProvider {

    protected abstract ViewPager.OnPageChangeListener createOnPageChangeListener(PagerAdapter pageAdapter);

    protected abstract PagerAdapter createPageAdapter(Context context,
                                                      WSIMapSettingsHolder settingsHolder,
                                                      List<GeoOverlayItem> geoOverlayItems,
                                                      Object details);

    protected abstract int getGeoCalloutContentViewLayout();

    @Override
    public WSIMapGeoCalloutContentView createContentView(Context context,
                                                         WSIMapSettingsHolder settingsHolder,
                                                         List<GeoOverlayItem> geoOverlayItems,
                                                         Object details,
                                                         Bundle calloutLocalInfo,
                                                         WSIMapController wsiMapController) {
        final View contentView = LayoutInflater.from(context).inflate(getGeoCalloutContentViewLayout(), null);
        return prepareContentView(contentView, settingsHolder, geoOverlayItems, details, calloutLocalInfo, wsiMapController);
    }

    protected WSIMapGeoCalloutContentView prepareContentView(View contentView,
                                                             WSIMapSettingsHolder settingsHolder,
                                                             List<GeoOverlayItem> geoOverlayItems,
                                                             Object details,
                                                             Bundle calloutLocalInfo,
                                                             WSIMapController wsiMapController) {
        final ViewPager pager = contentView.findViewById(R.id.geo_callout_content_pager);
        final PagerAdapter pageAdapter = createPageAdapter(contentView.getContext(), settingsHolder, geoOverlayItems, details);
        pager.setAdapter(pageAdapter);
        final ViewPager.OnPageChangeListener pageChangeListener = createOnPageChangeListener(pageAdapter);
        if (pageChangeListener != null) {
            pager.addOnPageChangeListener(pageChangeListener);
        }
        return new WSIMapGeoCalloutContentView(contentView);
    }
}
