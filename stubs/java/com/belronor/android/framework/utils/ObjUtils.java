package com.belronor.android.framework.utils;

/**
 * Stand-in for the map SDK's ObjUtils.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
