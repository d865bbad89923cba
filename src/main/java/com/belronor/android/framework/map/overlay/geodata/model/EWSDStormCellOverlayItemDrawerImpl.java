/*
 * Gives each EWSD storm cell a drawing colour taken from its icon code. The drawer holds no state
 * and is used as a single shared instance. Its parcel creator returns that same instance instead
 * of reading anything from the parcel.
 */
package com.belronor.android.framework.map.overlay.geodata.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

class EWSDStormCellOverlayItemDrawerImpl extends AbstractStormCellBaseOverlayItemDrawerImpl {

    /**
     * This is the drawer that EWSDStormCellOverlayItemImpl.getDrawer returns, and the parcel
     * creator returns it too.
     */
    static final GeoOverlayItemDrawer INSTANCE = new EWSDStormCellOverlayItemDrawerImpl();

    public static final Parcelable.Creator<GeoOverlayItemDrawer> CREATOR =
            new Parcelable.Creator<GeoOverlayItemDrawer>() {
                // The parcel is not read, so this works only while the drawer keeps no per-item
                // fields.
                public GeoOverlayItemDrawer createFromParcel(Parcel in) {
                    return INSTANCE;
                }

                public GeoOverlayItemDrawer[] newArray(int size) {
                    return new GeoOverlayItemDrawer[size];
                }
            };

    @Override
    protected int getStormCellColor(StormCellBase stormCellItem) {
        final EWSDStormCell ewsdStormCell = stormCellItem.asEWSDStormCell();

        // Icon codes outside 0 to 5 leave the color transparent.
        int color = Color.TRANSPARENT;
        // Codes 1 and 2 fall through to blue, and codes 4 and 5 fall through to red.
        switch (ewsdStormCell.getIcon()) {
            case 0:
                color = Color.GREEN;
                break;

            case 1:
            case 2:
                color = Color.BLUE;
                break;

            case 3:
                color = Color.YELLOW;
                break;

            case 4:
            case 5:
                color = Color.RED;
                break;
        }
        return color;
    }
}
