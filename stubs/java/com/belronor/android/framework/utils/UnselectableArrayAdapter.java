package com.belronor.android.framework.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Stand-in for the map SDK's UnselectableArrayAdapter: an ArrayAdapter whose rows can't be
 * selected or clicked.
 */
public class UnselectableArrayAdapter<T> extends ArrayAdapter<T> {

    public UnselectableArrayAdapter(Context context, int itemLayout, int textViewResourceId, List<T> objects) {
        super(context, itemLayout, textViewResourceId, objects);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
