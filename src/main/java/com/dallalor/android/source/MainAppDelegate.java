/*
 * Application subclass that sets up app-wide services when the process starts, and exposes two of
 * them through static getters. One is a Google Analytics Tracker whose id comes from the "GDM"
 * preferences or a string resource. The other is an opened SetupDataSource. onCreate also starts
 * OneSignal push with handlers for received and opened notifications, fills in missing default
 * push tags, and registers the Outbrain and comScore SDKs. It then initialises Places. The
 * opened-notification handler copies the push payload into Intent extras and launches SplashScreen
 * or MainActivity, depending on isAppRunning. The static getters return null until onCreate has
 * run.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDex;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.places.api.Places;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.outbrain.OBSDK.Outbrain;
import com.outbrain.OBSDK.OutbrainException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAppDelegate extends Application {

    public static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 0;
    public static final int MY_PERMISSIONS_REQUEST_INTERNET = 1;
    private static Tracker mTracker;
    private static SetupDataSource database;
    private static JSONObject tagsObject;

    /**
     * Set first thing in onCreate; the notification handlers, Analytics.start and initPlaces use
     * it as their Context.
     */
    private MainAppDelegate sharedInstance;

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;

        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // A non-empty ga_android_id selects a stored id. A phone uses that id, while any other
        // device_type uses ga_android_tablet_id, falling back to "" if that key is absent. If
        // ga_android_id is missing or empty, the id comes from R.string.ga_id.
        if (prefs.contains("ga_android_id")) {
            if (!prefs.getString("ga_android_id", "").isEmpty()) {
                if (getString(R.string.device_type).equals("phone"))
                    mTracker = analytics.newTracker(prefs.getString("ga_android_id", ""));
                else
                    mTracker = analytics.newTracker(prefs.getString("ga_android_tablet_id", ""));
            } else {
                mTracker = analytics.newTracker(getString(R.string.ga_id));
            }
        } else {
            mTracker = analytics.newTracker(getString(R.string.ga_id));
        }

        // Opened once here and then shared through getDataSource().
        database = new SetupDataSource(this);
        database.open();

        // The handlers are attached before init(), so opens and receipts are routed from the
        // start.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new GDMNotificationOpenedHandler())
                .setNotificationReceivedHandler(new GDMNotificationReceivedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(false)
                .init();

        // When the key is absent, push stays subscribed by default.
        if (prefs.getBoolean("pushAlertsEnabled", true))
            OneSignal.setSubscription(true);
        else
            OneSignal.setSubscription(false);

        // Tag sync runs now and again once ids are available. Running it twice adds nothing new,
        // because only missing keys are sent.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String playerId, String registrationId) {
                getTags();
            }
        });
        getTags();

        // A registration failure is swallowed, so startup continues without Outbrain.
        try {
            Outbrain.register(this, getResources().getString(R.string.outbrain_key));
        } catch (OutbrainException e) {
        }

        PublisherConfiguration publisherConfiguration = new PublisherConfiguration.Builder()
                .publisherId(getResources().getString(R.string.comScoreId))
                .publisherSecret(getResources().getString(R.string.comScoreSecret))
                .build();
        Analytics.getConfiguration().addClient(publisherConfiguration);

        // Started after the publisher configuration is added, so the client is included from the
        // first event.
        Analytics.start(sharedInstance);

        initPlaces();
    }

    public static SetupDataSource getDataSource() {
        return database;
    }

    public static Tracker getGaTracker() {
        return mTracker;
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs before onCreate, so classes in secondary dex files can be loaded by the setup code
        // there.
        MultiDex.install(this);
    }

    /**
     * When the user has turned notifications off at the system level, any shown OneSignal
     * notifications are cleared.
     */
    public static void checkNotificationBadges(Context context) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        if (!managerCompat.areNotificationsEnabled())
            OneSignal.clearOneSignalNotifications();
    }

    /**
     * Asynchronous: the handler runs when OneSignal returns the tags. Example: existing tags
     * {News, Weather} lead to sending General, Live and Sports as "true" and WxUpdates as "". When
     * nothing is missing, nothing is sent. A null tags object sends only News "true".
     */
    public void getTags() {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                JSONObject tagsToAdd = new JSONObject();
                if (tags != null) {
                    tagsObject = tags;
                    try {
                        if (!tagsObject.has("News"))
                            tagsToAdd.put("News", "true");
                        if (!tagsObject.has("General"))
                            tagsToAdd.put("General", "true");
                        if (!tagsObject.has("Live"))
                            tagsToAdd.put("Live", "true");
                        if (!tagsObject.has("Sports"))
                            tagsToAdd.put("Sports", "true");
                        if (!tagsObject.has("Weather"))
                            tagsToAdd.put("Weather", "");
                        if (!tagsObject.has("WxUpdates"))
                            tagsToAdd.put("WxUpdates", "");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    if (tagsToAdd.length() != 0)
                        OneSignal.sendTags(tagsToAdd);
                } else {
                    try {
                        tagsToAdd.put("News", "true");
                        OneSignal.sendTags(tagsToAdd);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The key is joined from four string resources. The isInitialized check makes repeat calls do
     * nothing.
     */
    public void initPlaces() {
        // Initialize the SDK
        if (!Places.isInitialized()) {
            String apiKey = getString(R.string.placesKey1) + getString(R.string.placesKey2) +
                    getString(R.string.placesKey3) + getString(R.string.placesKey4);
            Places.initialize(sharedInstance, apiKey);
        }
    }

    /**
     * Runs on each received push, to clear notifications when they are disabled.
     */
    class GDMNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            checkNotificationBadges(sharedInstance);
        }
    }

    class GDMNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            // A process with only one running task is treated as not running and goes through
            // SplashScreen.
            Intent intent;
            if (!isAppRunning())
                intent = new Intent(sharedInstance, SplashScreen.class);
            else
                intent = new Intent(sharedInstance, MainActivity.class);

            // Each of sid, st, mn and mc is forwarded only when present and non-empty. A read that
            // throws leaves that value empty, so it is skipped.
            if (result.notification.payload.additionalData != null) {
                String menuName = "", storyId = "", storyTitle = "", categoryName = "";

                JSONObject data = result.notification.payload.additionalData;

                if (data.has("sid")) {
                    try {
                        storyId = data.getString("sid");
                    } catch (JSONException ex) {
                    }
                }
                if (data.has("st")) {
                    try {
                        storyTitle = data.getString("st");
                    } catch (JSONException ex) {
                    }
                }
                if (data.has("mn")) {
                    try {
                        menuName = data.getString("mn");
                    } catch (JSONException ex) {
                    }
                }
                if (data.has("mc")) {
                    try {
                        categoryName = data.getString("mc");
                    } catch (JSONException ex) {
                    }
                }

                intent.putExtra("onesignaldata", "true");
                if (!storyId.equals(""))
                    intent.putExtra("sid", storyId);
                if (!storyTitle.equals(""))
                    intent.putExtra("st", storyTitle);
                if (!menuName.equals(""))
                    intent.putExtra("mn", menuName);
                if (!categoryName.equals(""))
                    intent.putExtra("mc", categoryName);
            }

            // The notification's title and body are forwarded as pushTitle and pushText when they
            // are non-null.
            if (result.notification.payload != null) {
                intent.putExtra("onesignaldata", "true");

                if (result.notification.payload.title != null)
                    intent.putExtra("pushTitle", result.notification.payload.title);
                if (result.notification.payload.body != null)
                    intent.putExtra("pushText", result.notification.payload.body);
            }

            // NEW_TASK is required to start an activity from the Application context. Combined
            // with CLEAR_TASK, it makes the target the new root of its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The flag is written before the activity starts, so the launched screen can read it.
            getSharedPreferences("GDM", MODE_PRIVATE).edit().putBoolean("cameFromPushFlag", true).apply();
            sharedInstance.startActivity(intent);
        }
    }

    /**
     * Looks at up to 10 running tasks and reports not-running only when exactly one is listed. A
     * null ActivityManager, or a count of zero, reports running.
     */
    private boolean isAppRunning() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = true;

        if (am != null) {
            List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(10);

            int numTasks = 0;

            for (ActivityManager.RunningTaskInfo task : runningTaskInfoList) {
                numTasks++;
            }

            if (numTasks == 1)
                isRunning = false;
        }
        return isRunning;
    }
}
