// Stand-in for the Google Places SDK (com.google.android.libraries.places.api.Places): keeps the API key it is initialized with.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }

    public static synchronized void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }
}
