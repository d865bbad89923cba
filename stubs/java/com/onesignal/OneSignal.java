// Stand-in for the OneSignal 3.x SDK (com.onesignal.OneSignal): keeps the handlers, the subscription, the device ids and the tags on the device, and cancels the notifications it posted. No push service can be had: pushes come in through NotificationExtenderService.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Everything kept lives in the SharedPreferences file "OneSignalStandIn": "subscribed", "userId",
 * "registrationId", "tags" (JSON text), "soundEnabled", "lastNotificationId" and "notificationIds"
 * (the notifications posted and not yet opened or cleared).
 */
public class OneSignal {

    private static final String TAG = "OneSignal";
    private static final String PREFS = "OneSignalStandIn";
    private static final ExecutorService TAGS_THREAD = Executors.newSingleThreadExecutor();

    private static Context appContext;
    static NotificationOpenedHandler notificationOpenedHandler;
    static NotificationReceivedHandler notificationReceivedHandler;

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler notificationOpenedHandler;
        private NotificationReceivedHandler notificationReceivedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            notificationOpenedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        /** The stand-in always posts a notification, whether the app is in focus or not. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        /** The stand-in never unsubscribes on its own. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                appContext = context.getApplicationContext();
                OneSignal.notificationOpenedHandler = notificationOpenedHandler;
                OneSignal.notificationReceivedHandler = notificationReceivedHandler;
            }
        }
    }

    public static synchronized void setSubscription(boolean enable) {
        prefs(appContext).edit().putBoolean("subscribed", enable).apply();
        Log.i(TAG, "subscription " + enable);
    }

    /** Calls back at once with the ids made the first time and kept since. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        String userId, registrationId;
        synchronized (OneSignal.class) {
            SharedPreferences prefs = prefs(appContext);
            if (!prefs.contains("userId")) {
                prefs.edit()
                        .putString("userId", UUID.randomUUID().toString())
                        .putString("registrationId", UUID.randomUUID().toString())
                        .apply();
            }
            userId = prefs.getString("userId", null);
            registrationId = prefs.getString("registrationId", null);
        }
        handler.idsAvailable(userId, registrationId);
    }

    /**
     * Calls back with the kept tags, or null when none has been sent, on one background thread in
     * the order the calls were made, so a call sees the tags an earlier callback sent.
     */
    public static void getTags(final GetTagsHandler handler) {
        TAGS_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                handler.tagsAvailable(readTags());
            }
        });
    }

    public static void sendTag(String key, String value) {
        JSONObject tag = new JSONObject();
        try {
            tag.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "sendTag " + key, e);
            return;
        }
        sendTags(tag);
    }

    /** Adds the given tags to the kept ones, replacing those with the same key. */
    public static synchronized void sendTags(JSONObject keyValues) {
        JSONObject tags = readTags();
        if (tags == null)
            tags = new JSONObject();
        try {
            Iterator<String> keys = keyValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                tags.put(key, keyValues.get(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendTags " + keyValues, e);
            return;
        }
        prefs(appContext).edit().putString("tags", tags.toString()).apply();
        Log.i(TAG, "tags " + tags);
    }

    public static synchronized void enableSound(boolean enable) {
        prefs(appContext).edit().putBoolean("soundEnabled", enable).apply();
    }

    public static synchronized void clearOneSignalNotifications() {
        SharedPreferences prefs = prefs(appContext);
        NotificationManagerCompat manager = NotificationManagerCompat.from(appContext);
        for (String id : prefs.getStringSet("notificationIds", new HashSet<String>()))
            manager.cancel(Integer.parseInt(id));
        prefs.edit().remove("notificationIds").apply();
    }

    private static synchronized JSONObject readTags() {
        String tags = prefs(appContext).getString("tags", null);
        if (tags == null)
            return null;
        try {
            return new JSONObject(tags);
        } catch (JSONException e) {
            Log.e(TAG, "kept tags " + tags, e);
            return null;
        }
    }

    static synchronized boolean isSubscribed(Context context) {
        return prefs(context).getBoolean("subscribed", true);
    }

    static synchronized boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean("soundEnabled", true);
    }

    /** A new notification id, kept until the notification is opened or cleared. */
    static synchronized int notificationPosted(Context context) {
        SharedPreferences prefs = prefs(context);
        int id = prefs.getInt("lastNotificationId", 0) + 1;
        Set<String> ids = new HashSet<>(prefs.getStringSet("notificationIds", new HashSet<String>()));
        ids.add(Integer.toString(id));
        prefs.edit().putInt("lastNotificationId", id).putStringSet("notificationIds", ids).apply();
        return id;
    }

    static synchronized void notificationOpened(Context context, int id) {
        SharedPreferences prefs = prefs(context);
        Set<String> ids = new HashSet<>(prefs.getStringSet("notificationIds", new HashSet<String>()));
        ids.remove(Integer.toString(id));
        prefs.edit().putStringSet("notificationIds", ids).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
