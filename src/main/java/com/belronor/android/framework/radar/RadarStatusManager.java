/*
 * Polls a radar status service on a single-thread scheduler and keeps the latest status of each
 * registered radar. It saves that status to shared preferences and announces updates with a local
 * broadcast. Radars are registered through the static addRadarAttributes, and only features whose
 * layer id is a registered key are kept. start restores the saved status on a new thread and
 * schedules a poll that runs at once, then again five minutes after each run ends. Each poll
 * parses the JSON; if the result differs from the current map, it swaps the map in under the
 * manager's lock and saves it, and it then broadcasts either ready or changed. stop cancels the
 * poll.
 */
package com.belronor.android.framework.radar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.belronor.android.framework.exception.ConnectionException;
import com.belronor.android.framework.map.settings.MapConfigInfo;
import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.belronor.android.framework.utils.ObjUtils;
import com.belronor.android.framework.utils.ServiceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load radar server status and update UI if changed.
 */
public class RadarStatusManager {

    /**
     * These are the two values of the broadcast extra. Ready means status is available but did not
     * change: it came from preferences, a poll matched the current map, or the poll had no
     * features. Changed means a poll replaced the map.
     */
    public static final String RADAR_STATUS_READY = "radarStatusReady";
    public static final String RADAR_STATUS_CHANGED = "radarStatusChanged";

    /**
     * This string is also the name of the shared preferences file.
     */
    public static final String INTENT_RADAR_STATUS = "radarStatus";
    public static final String INTENT_RADAR_STATUS_EXTRA = "radarStatus";

    private static String TAG = "RadarStatusManager";
    /**
     * 5 × 60 × 1000 = 300000 ms, measured from the end of one poll to the start of the next.
     */
    private static final long RADAR_STATUS_INTERVAL_MILLI = 5 * 60 * 1000;
    /**
     * Under this key is a string set with one saveToString entry per radar.
     */
    private static final String PREF_KEY_STATUS_SET = "radarStatusSet";

    private static final String RADAR_STATUS_URL = "https://radardata.example/201303/%s/%s/radarinfo/status";
    /**
     * Being static, it is shared by every manager instance. Its key set filters each poll at the
     * moment of parsing.
     */
    private static final Map<String, RadarAttributes> mRadarAttributes = new HashMap<>(); // keyed by tesseraId
    private final Context mContext;
    private final String mMapId;
    private final String mMemberId;
    private final ScheduledThreadPoolExecutor mScheduler;
    private final SharedPreferences mPref;

    private RadarStatusReceiver mRadarStatusReceiver;
    private ScheduledFuture<?> mRadarStatusPoll;
    /**
     * The whole map is replaced, never modified in place, by the restore thread and the poll
     * thread while holding the manager's lock.
     */
    private Map<String, RadarStatus> mRadarStatusSet = new HashMap<>(); // Radar status keyed by tesseraId.

    public RadarStatusManager(Context context, @NonNull String memberId, @NonNull String mapId) {
        mContext = context;
        // There is one core thread, so two polls never run at the same time.
        mScheduler =
                (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        mPref = mContext.getSharedPreferences(INTENT_RADAR_STATUS, Context.MODE_PRIVATE);
        mMemberId = memberId;
        mMapId = mapId;
    }

    /**
     * Add attributes by radars.
     */
    public static void addRadarAttributes(String tesseraId, String title, SweepArmSpeed sweepArmSpeed, float rangeKm, int mosaicColor) {
        // A repeated tesseraId replaces the earlier attributes. A radar added after a poll first
        // shows up in the next poll.
        mRadarAttributes.put(tesseraId, new RadarAttributes(tesseraId, title, sweepArmSpeed, rangeKm, mosaicColor));
    }

    @WorkerThread
    private boolean getRadarServerStatus() {
        // The member id fills the first placeholder and the map id the second.
        String url = String.format(RADAR_STATUS_URL, mMemberId, mMapId);

        // The result is true only when a non-empty body parses to a non-empty object and
        // parseRadarStatusJson ends without a JSON error. Connection failures, empty bodies and
        // malformed JSON are logged and return false.
        boolean ok = false;
        try {
            String jsonData = ServiceUtils.loadResourceAsString(url, "UTF-8");
            if (TextUtils.isEmpty(jsonData)) {
                MapConfigInfo.e(TAG, url + ", no radar status data");
            } else {
                MapConfigInfo.d(TAG, "json length=" + jsonData.length());
                try {
                    final JSONObject radarStatusJson = new JSONObject(jsonData);
                    if (radarStatusJson.length() != 0) {
                        parseRadarStatusJson(radarStatusJson);
                        ok = true;
                    } else {
                        MapConfigInfo.e(TAG, url + ", no radar status data");
                    }
                } catch (JSONException e) {
                    MapConfigInfo.e(TAG, url, e);
                }
            }
        } catch (ConnectionException e) {
            MapConfigInfo.e(TAG, RADAR_STATUS_URL, e);
        }
        return ok;
    }

    private void loadSavedRadarStatus() {
        // Runs off the caller's thread. Nothing is broadcast if no set was ever saved.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Set<String> savedStatusSet = mPref.getStringSet(PREF_KEY_STATUS_SET, null);
                if (savedStatusSet != null) {
                    Map<String, RadarStatus> loadedStatusSet = new HashMap<>();
                    for (String s : savedStatusSet) {
                        RadarStatus rs = RadarStatus.createFrom(s);
                        // Entries that createFrom cannot parse come back as null and are skipped.
                        if (rs != null) {
                            loadedStatusSet.put(rs.tesseraId, rs);
                        }
                    }
                    synchronized (RadarStatusManager.this) {
                        // A poll that has already stored fresh data keeps it.
                        if (mRadarStatusSet.isEmpty()) {
                            mRadarStatusSet = loadedStatusSet;
                        }
                    }
                    MapConfigInfo.d(TAG, "Radar status restored length=" + mRadarStatusSet.size());
                    // Ready is sent whether the restored map was kept or discarded.
                    notifyRadarStatusReady(RADAR_STATUS_READY);
                }
            }
        });
        t.start();
    }

    private void notifyRadarStatusReady(String extra) {
        MapConfigInfo.d(TAG, "Notify ready, radars=" + mRadarStatusSet.size());
        // Broadcast differently between 1st time and after.
        final Intent radarStatusIntent = new Intent(
                INTENT_RADAR_STATUS);
        radarStatusIntent.putExtra(
                INTENT_RADAR_STATUS_EXTRA, extra);
        // The same action carries both extras, so receivers tell a first availability from a
        // change only by the extra value.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                radarStatusIntent);
    }

    /**
     * Parse json response into map keyed by tesseraId.
     */
    @WorkerThread
    private void parseRadarStatusJson(JSONObject radarStatusJson) throws JSONException {
        // The map is local until the whole array has been read. A missing key part-way through
        // throws, and the current map is left untouched.
        Map<String, RadarStatus> newRadarStatus = new HashMap<>();
        final Set<String> tesseraIds = mRadarAttributes.keySet();

        final JSONArray features = radarStatusJson.getJSONArray("features");

        String radarStatus = RADAR_STATUS_READY;

        // With an empty features array the comparison and save are skipped, so the stored map
        // stays and ready is broadcast.
        if (features != null && features.length() > 0) {
            for (int i = 0; i != features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                RadarStatus rs = new RadarStatus();
                // The value is not used. A feature without a type still throws, which fails the
                // whole poll.
                feature.getString("type");
                final JSONObject geometryObj = feature.getJSONObject("geometry");
                // Non-point geometry leaves center unset. GeoJSON gives longitude first, so
                // [-97.5, 35.2] becomes LatLng(35.2, -97.5).
                if ("Point".equals(geometryObj.getString("type"))) {
                    final JSONArray coordinates = geometryObj.getJSONArray("coordinates");
                    final double longitude = coordinates.getDouble(0);
                    final double latitude = coordinates.getDouble(1);
                    rs.center = new LatLng(latitude, longitude);
                }
                final JSONObject propertiesObj = feature.getJSONObject("properties");

                rs.site = propertiesObj.getString("site").trim();
                rs.status = propertiesObj.getString("status").trim();
                rs.lastUpdatedStr = propertiesObj.getString("lastUpdated");
                rs.rangeKm = propertiesObj.getInt("range");
                // Trimming happens before the lookup, so " abc " matches a radar registered as
                // "abc".
                rs.tesseraId = propertiesObj.getString("layerId").trim();
                if (tesseraIds.contains(rs.tesseraId)) { // Only want those interested radars.
                    // A later feature with the same layer id replaces the earlier one.
                    newRadarStatus.put(rs.tesseraId, rs);
                }
            }
            // Check if needs update.
            synchronized (this) {
                // The comparison depends on RadarStatus equality. An unchanged set skips the save
                // and sends ready. The first poll that differs from the restored set sends
                // changed.
                final boolean isEqual = ObjUtils.equals(newRadarStatus, mRadarStatusSet);
                if (!isEqual) {
                    mRadarStatusSet = newRadarStatus;
                    radarStatus = RADAR_STATUS_CHANGED;
                    // Saving under the lock keeps the stored set matched to the map just
                    // installed. apply writes to disk in the background.
                    saveRadarStatus();
                }
            }
        }
        notifyRadarStatusReady(radarStatus);
    }

    /**
     * Called only while holding the manager's lock, so it reads the map that was just installed.
     */
    private void saveRadarStatus() {
        Set<String> printSet = new HashSet<>();
        for (RadarStatus rs : mRadarStatusSet.values()) {
            printSet.add(rs.saveToString());
        }
        mPref.edit().putStringSet(PREF_KEY_STATUS_SET, printSet).apply();
        MapConfigInfo.d(TAG, "Radar status saved length=" + mRadarStatusSet.size());
    }

    public Map<String, RadarAttributes> getRadarAttributes() {
        // Returns the static map itself, so changes made through it affect every manager.
        return mRadarAttributes;
    }

    public Set<String> getRadarIds() {
        return mRadarAttributes.keySet();
    }

    public Map<String, RadarStatus> getRadarStatusSet() {
        // Returns the current reference. A later poll replaces the field, so a caller's reference
        // keeps the old contents.
        return mRadarStatusSet;
    }

    /**
     * Start getting radar status.
     */
    public void start() {
        // The restore runs alongside the first poll, which starts with zero delay. The empty check
        // inside the restore decides whose data stays.
        loadSavedRadarStatus();
        MapConfigInfo.d(TAG, " start " + mRadarStatusReceiver + " #Attributes=" + mRadarAttributes.size());
        // A second start while running only repeats the restore and schedules no second poll.
        if (mRadarStatusReceiver == null) {
            mRadarStatusReceiver = new RadarStatusReceiver(this);
            mRadarStatusPoll = mScheduler.scheduleWithFixedDelay(mRadarStatusReceiver, 0, RADAR_STATUS_INTERVAL_MILLI, TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        MapConfigInfo.d(TAG, " stop " + mRadarStatusReceiver);
        if (mRadarStatusReceiver != null) {
            // cancel(false) lets a poll that is already running finish, so one more broadcast can
            // arrive after stop.
            mRadarStatusPoll.cancel(false);
            mRadarStatusReceiver = null;
        }
    }

    /**
     * Each run makes one request and, if it fails, one more after a one-second pause. The pause
     * also pushes the next scheduled run back by that second.
     */
    static class RadarStatusReceiver implements Runnable {

        final RadarStatusManager mRadarStatusManager;

        /**
         * Being static, the logged interval mixes the runs of every manager.
         */
        static long mPrevTimeMilli = 0; // For debugging.

        RadarStatusReceiver(RadarStatusManager radarStatusManager) {
            mRadarStatusManager = radarStatusManager;
        }

        @Override
        public void run() {
            if (MapConfigInfo.DEBUG) {
                if (mPrevTimeMilli == 0) {
                    mPrevTimeMilli = System.currentTimeMillis();
                }
                long interval = (System.currentTimeMillis() - mPrevTimeMilli);
                mPrevTimeMilli = System.currentTimeMillis();
                MapConfigInfo.d("RadarStatusReceiver", String.format("Thread=%d, Interval=%d", Thread.currentThread().getId(), interval));
            }

            final boolean serverOk = mRadarStatusManager.getRadarServerStatus();

            if (!serverOk) {
                // Retry.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                // The retry's result is ignored. If it fails too, the status stays as it is until
                // the next run.
                mRadarStatusManager.getRadarServerStatus();
            }
        }
    }
}
