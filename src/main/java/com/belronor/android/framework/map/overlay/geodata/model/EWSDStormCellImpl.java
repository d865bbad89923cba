/*
 * Storm cell record that adds an icon and a type integer to the common storm cell fields. Cells
 * are ordered by icon first and fall back to the base ordering. A Parcel carries the base fields
 * first, then icon and type, and the private constructor reads them back in the same order.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.map.overlay.geodata.GeoDataType;

import java.util.Date;

class EWSDStormCellImpl extends AbstractStormCellBase implements EWSDStormCell {

    private final int mIcon;
    private final int mType;

    /**
     * Reads in the order writeToParcel writes: base fields, then icon, then type; changing one
     * side alone would misread unparceled cells.
     */
    private EWSDStormCellImpl(Parcel p) {
        super(p);
        this.mIcon = p.readInt();
        this.mType = p.readInt();
    }

    EWSDStormCellImpl(LatLng latLng,
                      GeoDataType geoDataType,
                      String label,
                      Date valueUTCDate,
                      float speed,
                      float motion,
                      int minZoom,
                      int maxZoom,
                      int icon,
                      int type) {
        super(latLng, geoDataType, label, valueUTCDate, speed, motion, minZoom, maxZoom);
        this.mIcon = icon;
        this.mType = type;
    }

    @Override
    public int getIcon() {
        return mIcon;
    }

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public int compareTo(@NonNull GeoObject other) {
        if (other == null) {
            return 1;
        }
        if (other.isEWSDStormCell()) {
            EWSDStormCell ewsdStormCellOther = other.asEWSDStormCell();
            final int thisPriority = mIcon;
            final int otherPriority = ewsdStormCellOther.getIcon();
            if (thisPriority < otherPriority) {
                return 1;
            } else if (thisPriority > otherPriority) {
                return -1;
            } else {
                return super.compareTo(other);
            }
        } else {
            return super.compareTo(other);
        }
    }

    @Override
    public EWSDStormCell asEWSDStormCell() {
        return this;
    }

    @Override
    public GeoOverlayItem getOverlayItem() {
        return new EWSDStormCellOverlayItemImpl(this);
    }

    @Override
    public boolean isEWSDStormCell() {
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mIcon);
        dest.writeInt(this.mType);
    }

    /**
     * Rebuilds cells through the private Parcel constructor; it is typed to the EWSDStormCell
     * interface, so its arrays hold that type.
     */
    public static final Parcelable.Creator<EWSDStormCell> CREATOR = new Parcelable.Creator<EWSDStormCell>() {

        @Override
        public EWSDStormCell[] newArray(int size) {
            return new EWSDStormCell[size];
        }

        @Override
        public EWSDStormCell createFromParcel(Parcel source) {
            return new EWSDStormCellImpl(source);
        }
    };
}
