// Stand-in for the Outbrain SDK (com.outbrain.OBSDK.Entities.OBRecommendationsResponse): the recommendations a fetch brought.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;

public class OBRecommendationsResponse {
    private final ArrayList<OBRecommendation> recommendations;

    public OBRecommendationsResponse(ArrayList<OBRecommendation> recommendations) {
        this.recommendations = recommendations;
    }

    public ArrayList<OBRecommendation> getAll() {
        return recommendations;
    }

    public OBRecommendation get(int index) {
        return recommendations.get(index);
    }
}
