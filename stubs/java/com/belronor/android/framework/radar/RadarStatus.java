package com.belronor.android.framework.radar;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Stand-in for the map SDK's RadarStatus: one radar site's status, saved as a JSON text.
 */
public class RadarStatus {

    public String tesseraId;
    public String site;
    public String status;
    public String lastUpdatedStr;
    public int rangeKm;
    public LatLng center;

    /**
     * The status saveToString wrote, or null when text is not one.
     */
    public static RadarStatus createFrom(String text) {
        try {
            final JSONObject json = new JSONObject(text);
            final RadarStatus rs = new RadarStatus();
            rs.tesseraId = json.optString("tesseraId", null);
            rs.site = json.optString("site", null);
            rs.status = json.optString("status", null);
            rs.lastUpdatedStr = json.optString("lastUpdated", null);
            rs.rangeKm = json.getInt("rangeKm");
            if (json.has("latitude")) {
                rs.center = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
            }
            return rs;
        } catch (JSONException e) {
            return null;
        }
    }

    public String saveToString() {
        try {
            final JSONObject json = new JSONObject()
                    .put("tesseraId", tesseraId)
                    .put("site", site)
                    .put("status", status)
                    .put("lastUpdated", lastUpdatedStr)
                    .put("rangeKm", rangeKm);
            if (center != null) {
                json.put("latitude", center.latitude).put("longitude", center.longitude);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RadarStatus)) {
            return false;
        }
        final RadarStatus other = (RadarStatus) o;
        return rangeKm == other.rangeKm && Objects.equals(tesseraId, other.tesseraId)
                && Objects.equals(site, other.site) && Objects.equals(status, other.status)
                && Objects.equals(lastUpdatedStr, other.lastUpdatedStr) && Objects.equals(center, other.center);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tesseraId, site, status, lastUpdatedStr, rangeKm, center);
    }
}
