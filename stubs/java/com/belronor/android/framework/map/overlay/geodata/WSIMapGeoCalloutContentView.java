package com.belronor.android.framework.map.overlay.geodata;

import android.view.View;

/**
 * Stand-in for the map SDK's callout content view: the prepared content of one callout.
 */
public final class WSIMapGeoCalloutContentView {

    private final View mView;

    WSIMapGeoCalloutContentView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }
}
