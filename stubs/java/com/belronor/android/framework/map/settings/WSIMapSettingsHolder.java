package com.belronor.android.framework.map.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the map SDK's WSIMapSettingsHolder: the map's settings objects, one per type.
 */
public class WSIMapSettingsHolder {

    private final Map<Class<?>, Object> mSettings = new HashMap<>();

    /**
     * Holds each of settings under its own class.
     */
    public WSIMapSettingsHolder(Object... settings) {
        for (Object s : settings) {
            mSettings.put(s.getClass(), s);
        }
    }

    /**
     * The settings of that type, or null when none are held.
     */
    public <T> T getSettings(Class<T> type) {
        return type.cast(mSettings.get(type));
    }
}
