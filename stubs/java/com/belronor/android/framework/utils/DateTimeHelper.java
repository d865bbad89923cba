package com.belronor.android.framework.utils;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Stand-in for the map SDK's DateTimeHelper.
 */
public final class DateTimeHelper {

    private DateTimeHelper() {
    }

    /**
     * The pattern string of res24h when the device shows 24-hour time, else that of res12h.
     */
    public static String chooseFormat(int res12h, int res24h, Context context) {
        return context.getString(DateFormat.is24HourFormat(context) ? res24h : res12h);
    }
}
