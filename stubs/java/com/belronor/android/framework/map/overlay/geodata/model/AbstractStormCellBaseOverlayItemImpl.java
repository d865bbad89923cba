package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the map SDK's storm-cell marker base: holds the storm cell, which is all it writes
 * to a Parcel.
 */
public abstract class AbstractStormCellBaseOverlayItemImpl extends MarkerGeoOverlayItem implements Parcelable {

    private final SinglePointGeoObject mGeoObject;

    protected AbstractStormCellBaseOverlayItemImpl(Parcel in) {
        mGeoObject = in.readParcelable(AbstractStormCellBaseOverlayItemImpl.class.getClassLoader());
    }

    protected AbstractStormCellBaseOverlayItemImpl(SinglePointGeoObject geoObject) {
        mGeoObject = geoObject;
    }

    @Override
    public SinglePointGeoObject getGeoObject() {
        return mGeoObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mGeoObject, flags);
    }
}
