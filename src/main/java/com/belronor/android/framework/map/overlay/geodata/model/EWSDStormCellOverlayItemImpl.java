/*
 * Overlay item for a single-point EWSD storm cell. It picks its icon drawable from the cell's icon
 * code and leaves the colouring to the shared EWSD drawer. An item is built either from a geo
 * object or from a parcel, and in both cases the work is done by the base class constructor. Codes
 * 1 and 2 share the hail drawable, while codes 0, 3, 4 and 5 each have their own.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.belronor.android.framework.R;

class EWSDStormCellOverlayItemImpl extends AbstractStormCellBaseOverlayItemImpl {

    public static final Parcelable.Creator<EWSDStormCellOverlayItemImpl> CREATOR =
            new Parcelable.Creator<EWSDStormCellOverlayItemImpl>() {
                public EWSDStormCellOverlayItemImpl createFromParcel(Parcel in) {
                    return new EWSDStormCellOverlayItemImpl(in);
                }

                @Override
                public EWSDStormCellOverlayItemImpl[] newArray(int size) {
                    return new EWSDStormCellOverlayItemImpl[size];
                }
            };

    /**
     * This class adds no fields, so everything written to the parcel is read back by the base
     * class.
     */
    private EWSDStormCellOverlayItemImpl(Parcel in) {
        super(in);
    }

    EWSDStormCellOverlayItemImpl(SinglePointGeoObject geoObj) {
        super(geoObj);
    }

    @Override
    public Drawable getDrawable(Context context) {
        final EWSDStormCell ewsdStormCell = getGeoObject().asEWSDStormCell();
        final int resId;

        switch (ewsdStormCell.getIcon()) {
            default:
                // Any code not listed has no drawable, as the drawer leaves its colour transparent.
                resId = 0;
                break;

            case 3:
                resId = R.drawable.meso_new;
                break;

            case 4:
                resId = R.drawable.tvs_new;
                break;

            case 5:
                resId = R.drawable.tvs_debris;
                break;

            case 1:
            case 2:
                resId = R.drawable.hail_new;
                break;

            case 0:
                resId = R.drawable.non_svr_new;
                break;
        }

        // A resource id of 0 marks "no image", so an unlisted code returns null instead of asking
        // the resources for id 0. Callers must handle a null drawable.
        return resId == 0 ? null : ContextCompat.getDrawable(context, resId);
    }

    @Override
    protected GeoOverlayItemDrawer getDrawer() {
        return EWSDStormCellOverlayItemDrawerImpl.INSTANCE;
    }
}
