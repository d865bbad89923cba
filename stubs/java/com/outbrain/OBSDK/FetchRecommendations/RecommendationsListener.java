// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener): told on the main thread how a fetch ended.
package com.outbrain.OBSDK.FetchRecommendations;

import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;

public interface RecommendationsListener {
    void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response);

    void onOutbrainRecommendationsFailure(Exception e);
}
