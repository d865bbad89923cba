package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;

import com.belronor.android.framework.map.overlay.geodata.GeoDataType;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

/**
 * Stand-in for the map SDK's storm-cell base: the fields every storm cell has. It is written to a
 * Parcel in constructor order: position, data type, label, valid time, speed, motion, zoom range.
 */
public abstract class AbstractStormCellBase implements StormCellBase {

    private final LatLng mPosition;
    private final GeoDataType mGeoDataType;
    private final String mLabel;
    private final Date mValidTime;
    private final float mSpeed;
    private final float mMotion;
    private final int mMinZoom;
    private final int mMaxZoom;

    protected AbstractStormCellBase(Parcel p) {
        mPosition = new LatLng(p.readDouble(), p.readDouble());
        mGeoDataType = GeoDataType.valueOf(p.readString());
        mLabel = p.readString();
        mValidTime = new Date(p.readLong());
        mSpeed = p.readFloat();
        mMotion = p.readFloat();
        mMinZoom = p.readInt();
        mMaxZoom = p.readInt();
    }

    protected AbstractStormCellBase(LatLng latLng, GeoDataType geoDataType, String label, Date valueUTCDate,
                                    float speed, float motion, int minZoom, int maxZoom) {
        mPosition = latLng;
        mGeoDataType = geoDataType;
        mLabel = label;
        mValidTime = valueUTCDate;
        mSpeed = speed;
        mMotion = motion;
        mMinZoom = minZoom;
        mMaxZoom = maxZoom;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public GeoDataType getGeoDataType() {
        return mGeoDataType;
    }

    @Override
    public float getSpeed() {
        return mSpeed;
    }

    @Override
    public float getDirection() {
        return mMotion;
    }

    @Override
    public Date getValidTime() {
        return mValidTime;
    }

    @Override
    public boolean isEWSDStormCell() {
        return false;
    }

    @Override
    public EWSDStormCell asEWSDStormCell() {
        return null;
    }

    @Override
    public Buoy asBuoy() {
        return null;
    }

    @Override
    public WeatherFront asWeatherFront() {
        return null;
    }

    /**
     * Orders by data type.
     */
    @Override
    public int compareTo(GeoObject other) {
        return mGeoDataType.compareTo(other.getGeoDataType());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mPosition.latitude);
        dest.writeDouble(mPosition.longitude);
        dest.writeString(mGeoDataType.name());
        dest.writeString(mLabel);
        dest.writeLong(mValidTime.getTime());
        dest.writeFloat(mSpeed);
        dest.writeFloat(mMotion);
        dest.writeInt(mMinZoom);
        dest.writeInt(mMaxZoom);
    }
}
