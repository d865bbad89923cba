// Stand-in for the OneSignal 3.x SDK (com.onesignal.NotificationExtenderService): the service a push comes in through; posts the notification and reports its opening.
package com.onesignal;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with a push: string extras "title", "body", "sound" and "additionalData" (JSON object
 * text), under any action but "com.onesignal.NotificationOpened". While the device is subscribed,
 * the NotificationReceivedHandler is told, then onNotificationProcessing; when that returns false
 * the notification is posted as it is. The posted notification opens this service again with
 * action "com.onesignal.NotificationOpened", the same extras and int "notificationId", which
 * calls the NotificationOpenedHandler.
 */
public abstract class NotificationExtenderService extends Service {

    private static final String TAG = "OneSignal";
    private static final String ACTION_OPENED = "com.onesignal.NotificationOpened";
    private static final String CHANNEL_ID = "onesignal_default";
    private static final String SILENT_CHANNEL_ID = "onesignal_silent";

    /** The push being processed, for displayNotification. */
    private OSNotificationPayload payload;

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OSNotificationPayload payload = readPayload(intent);
            if (ACTION_OPENED.equals(intent.getAction()))
                opened(payload, intent.getIntExtra("notificationId", 0));
            else
                received(payload);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void received(OSNotificationPayload payload) {
        if (!OneSignal.isSubscribed(this)) {
            Log.i(TAG, "not subscribed, push dropped: " + payload.title);
            return;
        }
        if (OneSignal.notificationReceivedHandler != null)
            OneSignal.notificationReceivedHandler.notificationReceived(new OSNotification(payload));
        this.payload = payload;
        if (!onNotificationProcessing(new OSNotificationReceivedResult(payload)))
            displayNotification(new OverrideSettings());
        this.payload = null;
    }

    private void opened(OSNotificationPayload payload, int notificationId) {
        OneSignal.notificationOpened(this, notificationId);
        if (OneSignal.notificationOpenedHandler != null)
            OneSignal.notificationOpenedHandler.notificationOpened(
                    new OSNotificationOpenResult(new OSNotification(payload)));
    }

    /**
     * Posts the push being processed: its title and body, the app's icon, the default sound while
     * sound is enabled (from Android 8 the channel carries the sound: a silent one while sound is
     * disabled), then whatever the extender changes. Tapping it opens this service.
     */
    protected void displayNotification(OverrideSettings overrideSettings) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        boolean sound = OneSignal.isSoundEnabled(this);
        String channelId = sound ? CHANNEL_ID : SILENT_CHANNEL_ID;
        NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder(channelId,
                NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(sound ? "Notifications" : "Silent notifications");
        if (!sound)
            channel.setSound(null, null);
        manager.createNotificationChannel(channel.build());

        int notificationId = OneSignal.notificationPosted(this);
        Intent open = new Intent(this, getClass()).setAction(ACTION_OPENED)
                .putExtra("notificationId", notificationId);
        putPayload(open, payload);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(this, notificationId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (sound)
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        if (overrideSettings.extender != null)
            builder = overrideSettings.extender.extend(builder);
        manager.notify(notificationId, builder.build());
    }

    private static OSNotificationPayload readPayload(Intent intent) {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = intent.getStringExtra("title");
        payload.body = intent.getStringExtra("body");
        payload.sound = intent.getStringExtra("sound");
        String additionalData = intent.getStringExtra("additionalData");
        if (additionalData != null) {
            try {
                payload.additionalData = new JSONObject(additionalData);
            } catch (JSONException e) {
                Log.e(TAG, "additionalData " + additionalData, e);
            }
        }
        return payload;
    }

    private static void putPayload(Intent intent, OSNotificationPayload payload) {
        intent.putExtra("title", payload.title)
                .putExtra("body", payload.body)
                .putExtra("sound", payload.sound);
        if (payload.additionalData != null)
            intent.putExtra("additionalData", payload.additionalData.toString());
    }
}
