/*
 * Gets a live stream URL and program schedule from a signed remote API and reports the current
 * program as ad context for the video player, using a chain of AsyncTasks that hand off to each
 * other in onPostExecute. Both start methods first run SetDeviceTimeOffset, whose onPostExecute
 * picks the next task by mSendAdContextFlag. GetStreamURLForNetwork loops back through the offset
 * task with the flag set, SetAdIdClient hands off to SendAdContext, and SendAdContext builds the
 * player only when startGetStreamURLForNetwork set mBuildPlayerFlag. Configuration, the time
 * offset, the schedule, the stream URL and both flags are static, so all instances and tasks share
 * one copy. Any task that cancels itself ends the chain, because AsyncTask then runs onCancelled
 * instead of onPostExecute.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only mContext is per instance; the constructor fills the static configuration that the nested
 * tasks read, so a helper must be built with a non-null context before any task runs.
 */
class SyncbakAPIHelper {
    /**
     * The start methods cast this to ViewVideoPlayer, so a context of any other type throws
     * ClassCastException there.
     */
    private Context mContext;
    /**
     * Network affiliation matched against each channel's networkAffiliation when the stream is
     * chosen.
     */
    private static String mNetwork;
    private static String appName;
    private static String deviceType;
    /**
     * Server seconds minus device seconds; it is added to the device clock for request expiry and
     * for comparisons against the schedule.
     */
    private static long mDeviceTimeOffset;
    private static String apiKey;
    /**
     * Used as the HMAC key through the raw bytes of this string; it is not Base64-decoded first.
     */
    private static String base64Secret;
    /**
     * Written by SetAdIdClient and read by SendAdContext to build the advertiser part of the ad
     * context body.
     */
    private static boolean isDevicePrivate;
    private static String advertisingId;
    private static String mVersion;
    /**
     * Routes SetDeviceTimeOffset: false leads to the stream lookup, true to the ad context calls.
     */
    private static boolean mSendAdContextFlag;
    /**
     * Set only by startGetStreamURLForNetwork, so an ad-context-only run never builds the player.
     */
    private static boolean mBuildPlayerFlag;
    /**
     * Schedule array from the latest successful schedule fetch; SendAdContext scans it for the
     * current and the next program.
     */
    private static JSONArray mLivestreamSchedule;
    /**
     * Stream URL handed to buildLivePlayer; it stays null until a streams request succeeds.
     */
    private static String mVidUrlHD;
    private static SharedPreferences mSharedPrefs;
    /**
     * Lowercase hex digits indexed by a 4-bit value in bytesToHex.
     */
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    // constructor
    SyncbakAPIHelper(Context context, String network) {
        // A null network keeps the value set by an earlier helper, because the field is static.
        if (network != null) {
            mNetwork = network;
        }
        // With a null context nothing is loaded and mContext stays null, so both start methods
        // only log an error.
        if (context != null) {
            mContext = context;
            apiKey = mContext.getResources().getString(R.string.syncBakApiKey);
            base64Secret = mContext.getResources().getString(R.string.syncBakBase64Secret);
            appName = mContext.getResources().getString(R.string.appStoreName);
            deviceType = mContext.getResources().getString(R.string.device_type);
            mSharedPrefs = mContext.getSharedPreferences("GDM", Context.MODE_PRIVATE);
            PackageManager mPackageManager = mContext.getPackageManager();
            try {
                // The versionName goes into the User-Agent header and the appVersion field; if
                // lookup fails, the previous static value (null on first use) is kept.
                mVersion = mPackageManager.getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full run: time offset, then channels, schedule and stream, then time offset again, ad id and
     * ad context, and finally the player is built.
     */
    void startGetStreamURLForNetwork() {
        if (mContext != null) {
            mSendAdContextFlag = false;
            mBuildPlayerFlag = true;
            SetDeviceTimeOffset offset = new SetDeviceTimeOffset((ViewVideoPlayer) mContext);
            offset.execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }
    }

    /**
     * Ad-context-only run: time offset, ad id and ad context, with no stream lookup and no player
     * build.
     */
    void startSendAdContext() {
        if (mContext != null) {
            mSendAdContextFlag = true;
            mBuildPlayerFlag = false;
            SetDeviceTimeOffset offset = new SetDeviceTimeOffset((ViewVideoPlayer) mContext);
            offset.execute();
        } else {
            Log.e("GDM", "SyncbakAPIHelper - mContext was null. Cannot continue with the Syncbak live URL retrieval.");
        }
    }

    // Functions
    private static HttpURLConnection generateSyncbakRequest(String stringURL,
                                                     long tOffset,
                                                     String body,
                                                     WeakReference<ViewVideoPlayer> activityReference) {
        // For example, "phone" gives 2, while "tablet" or any other value gives 4.
        int deviceType_int = deviceType.equals("phone") ? 2 : 4; // 2 for phones, 4 for everything else
        String deviceId = "";
        if (mSharedPrefs != null) {
            // The device id is created once and stored under "uuid", so later requests reuse the
            // same value.
            if(!mSharedPrefs.contains("uuid")) {
                deviceId = UUID.randomUUID().toString();
                mSharedPrefs.edit().putString("uuid", deviceId).apply();
            } else {
                deviceId = mSharedPrefs.getString("uuid", "");
            }
        }

        HttpURLConnection urlConnection;
        try {
            // stringURL is appended to a fixed host, so it must start with "/"; any query string
            // it carries is signed as well.
            URL url = new URL("https://grayservice.aws.syncbak.com" + stringURL);
            // create a new timestamp 60 seconds from the current time
            long expiredTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + tOffset + 60L;

            // Location fields are added only when a "location_time" entry exists; the stored
            // strings go into the JSON unquoted, as numbers.
            String locationString = "";
            if (mSharedPrefs.contains("location_time")) {
                String accuracyString = mSharedPrefs.getString("location_accuracy", "0");
                String longitudeString = mSharedPrefs.getString("location_longitude", "0.00");
                String latitudeString = mSharedPrefs.getString("location_latitude", "0.00");
                double lastLocationTime = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - (double) mSharedPrefs.getFloat("location_time", 0));
                // The age is the absolute difference in seconds; for example, a stored time of 940
                // read at 1000 gives 60.
                long seconds = Math.round(lastLocationTime < 0 ? lastLocationTime * -1 : lastLocationTime);
                locationString = ", \"latitude\": " + latitudeString
                        + ", \"longitude\": " + longitudeString
                        + ", \"locationAccuracy\": " + accuracyString
                        + ", \"locationAge\": " + seconds;
            }

            String deviceDataE64 = "{\"deviceId\": \"" + deviceId + "\", \"deviceType\": " + deviceType_int + locationString + "}";
            // NO_WRAP keeps the Base64 output on one line, so it can be sent as a single header
            // value.
            deviceDataE64 = Base64.encodeToString(deviceDataE64.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // The signed string is expiry, encoded device data and path, then the body for POST;
            // for example, expiry 1060, device data D and path /v3/channels give
            // "1060D/v3/channels".
            String preHMAC = String.valueOf(expiredTimestamp) + deviceDataE64 + stringURL;
            if (body != null) {
                preHMAC += body;
            }

            SecretKeySpec secret_key;
            // getBytes uses the platform charset.
            secret_key = new SecretKeySpec(base64Secret.getBytes(), "HmacSHA1");
            Mac mac;
            mac = Mac.getInstance("HmacSHA1");
            mac.init(secret_key);
            byte[] hmacDigest = mac.doFinal(preHMAC.getBytes());
            // A 20-byte SHA-1 digest becomes 40 lowercase hex characters, sent in the signature
            // header.
            String signature = bytesToHex(hmacDigest);

            // openConnection does not connect; for a GET the request is sent when the caller first
            // asks for the response code.
            urlConnection = (HttpURLConnection) url.openConnection();
            String userAgent = appName + "/" + mVersion + " (Android)";
            urlConnection.setRequestProperty("User-Agent", userAgent);
            urlConnection.setRequestProperty("api-key", apiKey);
            urlConnection.setRequestProperty("req-expires", String.valueOf(expiredTimestamp));
            urlConnection.setRequestProperty("device-data", deviceDataE64);
            urlConnection.setRequestProperty("signature", signature);
            urlConnection.setUseCaches(false);
            // A non-null body turns the request into a JSON POST, and the body is written before
            // the connection is returned.
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
                urlConnection.getOutputStream().close();
            }
            return urlConnection;
        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException e) {
            Log.e("GDM", "There was an error in generateSyncbakRequest. Error: " + e.getMessage());
            showErrorDialog(activityReference, "generateSyncbakRequest - Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Each byte becomes two characters, high nibble first; for example, 0xA3 gives v = 163, 163
     * >>> 4 = 10 gives 'a', and 163 & 0x0F = 3 gives '3', so the result is "a3".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static void showErrorDialog(WeakReference<ViewVideoPlayer> activityReference, String error) {
        // Callers run on background threads, and a dialog must be created on the main thread, so
        // the work is posted to the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is skipped if the activity was collected, is finishing or is
                // destroyed, because showing it on a dead activity would fail.
                if (activityReference.get() != null &&
                        !activityReference.get().isFinishing() &&
                        !activityReference.get().isDestroyed()) {
                    new AlertDialog.Builder(activityReference.get())
                            .setMessage("There was a problem showing the live video. Please check your network connection and try again. If problem continues please contact the station's help desk.\n\nError message: " + error)
                            .setPositiveButton("Retry",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Retry starts a new ViewVideoPlayer with the same
                                            // extras and closes this one; requireNonNull throws if
                                            // the activity had no extras.
                                            Bundle extras = activityReference.get().getIntent().getExtras();
                                            Intent retryIntent = new Intent(activityReference.get(), ViewVideoPlayer.class);
                                            retryIntent.putExtras(Objects.requireNonNull(extras));
                                            activityReference.get().startActivity(retryIntent);
                                            activityReference.get().finish();
                                        }
                                    }).setNegativeButton("Go Back",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Go Back just closes the player activity.
                                    activityReference.get().finish();
                                }
                            }).setTitle("Issue with Live Video").show();
                }
            }
        });
    }

    // Nested Classes
    static public class SetDeviceTimeOffset extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference, so a pending task does not keep a closed activity in memory; each
         * hand-off passes the activity it holds to the next task.
         */
        private WeakReference<ViewVideoPlayer> activityReference;

        SetDeviceTimeOffset(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection urlConnection;
            try {
                // The time request is not signed, because the offset it yields is needed to
                // compute the signed expiry.
                URL url = new URL("https://grayservice.aws.syncbak.com/now");
                urlConnection = (HttpURLConnection) url.openConnection();

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    urlConnection.disconnect();
                    // The body is expected to be whole epoch seconds; for example, a server time
                    // of 1000100 read at device second 1000000 gives an offset of 100.
                    long serverTimeS = Long.valueOf(stringBuilder.toString());
                    mDeviceTimeOffset = serverTimeS - (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                } else {
                    showErrorDialog(activityReference, "GetDeviceTimeOffset - Response Code: " + urlConnection.getResponseCode() + " Response message: " + urlConnection.getResponseMessage());
                    // Cancelling skips onPostExecute, so no later task in the chain runs after
                    // this error.
                    cancel(true);
                }
            } catch (IOException e) {
                Log.e("GDM", "There was an error in GetDeviceTimeOffset. Error: " + e.getMessage());
                showErrorDialog(activityReference, "GetDeviceTimeOffset - " + e.getMessage());
                cancel(true);
            }
            // The return value is not read by onPostExecute; cancellation alone decides whether
            // the chain goes on.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The flag is false on the first pass of a full run and true after the stream lookup
            // or in an ad-context-only run.
            if (!mSendAdContextFlag) {
                GetStreamURLForNetwork stream = new GetStreamURLForNetwork(activityReference.get());
                stream.execute();
            } else {
                SetAdIdClient client = new SetAdIdClient(activityReference.get());
                client.execute();
            }
        }
    }

    /**
     * Resolves the station, schedule and stream URL, then restarts the offset task so the ad
     * context is sent before the player is built.
     */
    static public class GetStreamURLForNetwork extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;

        GetStreamURLForNetwork(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The channel list is a signed GET with no body.
                HttpURLConnection channelsReq = generateSyncbakRequest("/v3/channels", mDeviceTimeOffset, null, activityReference);

                if (channelsReq != null) {
                    if (channelsReq.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(channelsReq.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        channelsReq.disconnect();
                        JSONObject channelObject = new JSONObject(stringBuilder.toString()); // temp object
                        JSONArray channels = channelObject.getJSONArray("channels");
                        String stationId = "";
                        String mediaId = "";
                        String scheduleUrl = "";
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject channel = channels.getJSONObject(i);
                            String network = channel.getString("networkAffiliation");
                            // The first channel is taken by default and later channels replace it
                            // only when their affiliation equals mNetwork; for example, with
                            // mNetwork "Y" and affiliations X, Y, Z, channel Y is chosen, and with
                            // no match channel X stays.
                            if (stationId.isEmpty() || mNetwork.equals(network)) {
                                stationId = channel.getString("stationId");
                                mediaId = channel.getString("mediaId");
                                // scheduleUrls holds JSON text inside a string, so it is parsed
                                // again to read its "v3" entry.
                                scheduleUrl = new JSONObject(channel.getString("scheduleUrls")).getString("v3");
                            }

                            // grab the schedule
                            HttpURLConnection scheduleRequest = (HttpURLConnection) new URL(scheduleUrl).openConnection();
                            // The schedule and stream requests run inside the channel loop for the
                            // station selected so far, so the stored schedule and URL come from
                            // the selection after the last channel.
                            if (scheduleRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                InputStream scheduleIn = new BufferedInputStream(scheduleRequest.getInputStream());
                                BufferedReader scheduleReader = new BufferedReader(new InputStreamReader(scheduleIn));
                                StringBuilder builder = new StringBuilder();
                                String scheduleLine;
                                while ((scheduleLine = scheduleReader.readLine()) != null) {
                                    builder.append(scheduleLine);
                                }
                                scheduleRequest.disconnect();
                                JSONObject scheduleReturn = new JSONObject(builder.toString()); // temp object
                                mLivestreamSchedule = scheduleReturn.getJSONArray("schedule");
                                // grab the live stream url
                                HttpURLConnection streamsRequest = generateSyncbakRequest("/v3/streams?stationId=" + stationId + "&mediaId=" + mediaId, mDeviceTimeOffset, null, activityReference);
                                if (Objects.requireNonNull(streamsRequest).getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    InputStream streamsIn = new BufferedInputStream(streamsRequest.getInputStream());
                                    BufferedReader streamsReader = new BufferedReader(new InputStreamReader(streamsIn));
                                    StringBuilder streamsBuilder = new StringBuilder();
                                    String streamsLine;
                                    while ((streamsLine = streamsReader.readLine()) != null) {
                                        streamsBuilder.append(streamsLine);
                                    }
                                    streamsRequest.disconnect();
                                    JSONObject streamsJO = new JSONObject(streamsBuilder.toString());
                                    JSONArray streamsJA = streamsJO.getJSONArray("streams");
                                    String streamUrl = "";
                                    // Only the last entry's url is kept; an empty streams array
                                    // stores an empty string.
                                    for (int s = 0; s < streamsJA.length(); s++) {
                                        JSONObject stream = streamsJA.getJSONObject(s);
                                        streamUrl = stream.getString("url");
                                    }
                                    mVidUrlHD = streamUrl;
                                } else {
                                    Log.e("GDM", "There was an error in GetStreamURLForNetwork. streamsRequest Return code: " + streamsRequest.getResponseCode() + " Response message: " + streamsRequest.getResponseMessage());
                                    showErrorDialog(activityReference, "GetStreamURLForNetwork - streamsRequest Response Code: " + streamsRequest.getResponseCode() + " Response message: " + streamsRequest.getResponseMessage());
                                    cancel(true);
                                }
                            } else {
                                Log.e("GDM", "There was an error in GetStreamURLForNetwork. scheduleRequest Return code: " + scheduleRequest.getResponseCode() + " Response message: " + scheduleRequest.getResponseMessage());
                                showErrorDialog(activityReference, "GetStreamURLForNetwork - scheduleRequest Response Code: " + scheduleRequest.getResponseCode() + " Response message: " + scheduleRequest.getResponseMessage());
                                cancel(true);
                            }

                        }
                    } else {
                        Log.e("GDM", "There was an error in GetStreamURLForNetwork. channelsRequest Return code: " + channelsReq.getResponseCode() + " Response message: " + channelsReq.getResponseMessage());
                        showErrorDialog(activityReference, "GetStreamURLForNetwork - channelsRequest Response Code: " + channelsReq.getResponseCode() + " Response message: " + channelsReq.getResponseMessage());
                        cancel(true);
                    }
                } else {
                    Log.e("GDM", "There was an error in GetStreamURLForNetwork channelsRequest was null. Cannot continue.");
                    showErrorDialog(activityReference, "GetStreamURLForNetwork - channelsRequest was null.");
                    cancel(true);
                }
            } catch (IOException | JSONException e) {
                Log.e("GDM", "There was an error in GetStreamURLForNetwork. Error: " + e.getMessage());
                showErrorDialog(activityReference, "GetStreamURLForNetwork - Error: " + e.getMessage());
                cancel(true);
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // With the flag set, the next offset task routes to SetAdIdClient instead of fetching
            // the stream again.
            mSendAdContextFlag = true;
            SetDeviceTimeOffset offset = new SetDeviceTimeOffset(activityReference.get());
            offset.execute();
        }
    }

    /**
     * Reads the advertising id info and stores whether the user limits ad tracking, for use in the
     * ad context body.
     */
    static public class SetAdIdClient extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;

        SetAdIdClient(ViewVideoPlayer activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The device counts as private unless Play Services reports that ad tracking is not
            // limited; any lookup error keeps it private.
            isDevicePrivate = true;
            if (activityReference != null) {
                try {
                    // getAdvertisingIdInfo blocks, so it runs here in doInBackground.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityReference.get());
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        isDevicePrivate = false;
                        advertisingId = adInfo.getId();
                    }
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    Log.e("GDM", "There was an error in SetAdIdClient. Error: " + e.getMessage());
                }
                if (isDevicePrivate) {
                    // A private device never sends an id, even one left over from an earlier run.
                    advertisingId = "";
                }
            } else {
                cancel(true);
                showErrorDialog(activityReference, "SetAdIdClient - The activityReference context object is null");
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            SendAdContext send = new SendAdContext(activityReference.get());
            send.execute();
        }
    }

    /**
     * Works out the current program from the schedule, resets the player's ad context timers for
     * the next program start, and POSTs the ad context.
     */
    static public class SendAdContext extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewVideoPlayer> activityReference;
        /**
         * Starts at 600 seconds and is replaced by the time to the next show when that is shorter.
         */
        float nextAdCtxCall = 600;

        SendAdContext(ViewVideoPlayer context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean showStarted = false;
            // get the current program
            long serverNowSeconds = (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())) + mDeviceTimeOffset;
            String currentProgramName = "";
            if (mLivestreamSchedule != null &&
                    mLivestreamSchedule.length() > 0) {
                for (int i = 0; i < mLivestreamSchedule.length(); i++) {
                   try {
                        JSONObject show = mLivestreamSchedule.getJSONObject(i);
                        // Blackout entries are ignored both as the current program and as the next
                        // start.
                        if(!show.getBoolean("blackout")) {
                            // The last started entry in array order gives currentProgramName;
                            // startTime is a numeric string parsed as int.
                            if(Integer.parseInt(show.getString("startTime")) < serverNowSeconds) {
                                showStarted = true;
                                currentProgramName = show.getString("name");
                            } else if (showStarted) {
                                // first upcoming show after the current one:
                                // stop and start the ad context timer on the main activity
                                float secondsToNextShow = Integer.parseInt(show.getString("startTime")) - serverNowSeconds;
                                // Resetting the flag means a later future entry does nothing
                                // unless another started show comes before it.
                                showStarted = false;
                                ViewVideoPlayer act = activityReference.get();
                                // Existing timers are stopped first so only one schedule is
                                // active; a start equal to the server second gives 0, which falls
                                // to the regular timer.
                                act.stopAdContextTimers();
                                // For example, a next
                                // start of 1300 at time 1000 gives 300, so the call is scheduled
                                // in 300; a gap of 600 or more uses the regular timer.
                                if(secondsToNextShow < 600 && secondsToNextShow > 0) {
                                    nextAdCtxCall = secondsToNextShow;
                                    act.manualAdContextCall(secondsToNextShow);
                                } else {
                                    act.startAdContextTimer();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("GDM", "There was an error in SendAdContext. Error: " + e.getMessage());
                    }
                }
            } else {
                Log.e("GDM", "There was an error in SendAdContext. Error: mLivestreamSchedule is null");
            }
            // The bundle id comes from the activity's own package info.
            PackageManager pm = activityReference.get().getPackageManager();
            try {
                String bundleId = pm.getPackageInfo(activityReference.get().getPackageName(), 0).packageName;
                String advData;
                if (!isDevicePrivate) {
                    advData = "\"advertiserId\": \"" + advertisingId + "\", \"isDevicePrivate\": false";
                } else {
                    advData = "\"advertiserId\": \"\",\"isDevicePrivate\": true";
                }
                // Only the program name is escaped with JSONObject.quote; the other values are
                // concatenated as they are.
                String body = "{\"programName\": " + JSONObject.quote(currentProgramName) + ",";
                        body += " \"appName\": \"" + appName + "\",";
                        body += " \"bundleId\": \"" + bundleId + "\",";
                        body += " \"appVersion\": \"" + mVersion + "\",";
                        body += " \"platform\": \"Android\", " + advData + "}";
                // A non-null body makes this a signed POST to /v3/adctx.
                HttpURLConnection adCtxRequest = generateSyncbakRequest("/v3/adctx", mDeviceTimeOffset, body, activityReference);
                // Null when the request failed; generateSyncbakRequest has already logged it.
                if (adCtxRequest != null) {
                    // A failed ad context call is only logged; it shows no dialog and does not
                    // stop the player from being built.
                    if (adCtxRequest.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("GDM", "There was an error in SendAdContext. Status Code: " + adCtxRequest.getResponseCode() + " Respose Message: " + adCtxRequest.getResponseMessage() + " postBody: " + body);
                    }
                    adCtxRequest.disconnect();
                }
            } catch (IOException | PackageManager.NameNotFoundException e) {
                Log.e("GDM", "There was an error in SendAdContext. Error: " + e.getMessage());
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Clears the route so a later offset task goes to the stream lookup again.
            mSendAdContextFlag = false;
            // wait until all of the API calls are complete before starting the live stream player
            if (mBuildPlayerFlag) {
                // The flag is cleared before the build, so a later ad-context-only run does not
                // build the player again.
                mBuildPlayerFlag = false;
                activityReference.get().buildLivePlayer(mVidUrlHD);
            }
        }
    }
}
