// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders): builds the field maps a Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * A hit is a map with "type" ("screenview" or "event") and, for events, "category", "action",
 * "label" and "value" when set.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
