package com.dallalor.android.source.OutbrainGridView;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

/**
 * Holds the last Outbrain recommendations response, so pages of the same article can show it
 * without fetching again. null means none is held.
 */
public class OutbrainSingletonResponse {

    private static final OutbrainSingletonResponse INSTANCE = new OutbrainSingletonResponse();

    // Set from the recommendations callback and read on the UI thread.
    private volatile OBRecommendationsResponse response;

    private OutbrainSingletonResponse() {
    }

    public static OutbrainSingletonResponse Instance() {
        return INSTANCE;
    }

    public OBRecommendationsResponse getResponse() {
        return response;
    }

    public void setResponse(OBRecommendationsResponse response) {
        this.response = response;
    }
}
