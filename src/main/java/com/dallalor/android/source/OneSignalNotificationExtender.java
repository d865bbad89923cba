package com.dallalor.android.source;

import android.app.Notification;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

/**
 * OneSignal Notification extender class.
 */
public class OneSignalNotificationExtender extends NotificationExtenderService {

    /**
     * OS override of the notification processing.  Provides the settings for packaging up and displaying a notification properly.
     * @param receivedResult from the OneSignal service
     * @return true if the notification was displayed
     */
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // Picks the icons and sound for each incoming notification before it is shown.
        OverrideSettings overrideSettings = new OverrideSettings();

        overrideSettings.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                // Small icon
                builder.setSmallIcon(R.drawable.ic_notification_icon_white);

                //Large icon
                builder.setLargeIcon(BitmapFactory.decodeResource(
                        getResources(),
                        R.drawable.ic_launcher));

                //Check for NILs
                if(receivedResult.payload.sound != null && receivedResult.payload.sound.equals("nil")){
                    OneSignal.enableSound(false);
                } else if(receivedResult.payload.sound != null && receivedResult.payload.sound.equals("push")){
                    // getIdentifier returns 0 when no such resource exists. The builder is then
                    // returned unchanged and sound is not turned off.
                    int resourceID = getBaseContext().getResources().getIdentifier("push", "raw", getBaseContext().getPackageName());
                    if(resourceID != 0){
                        // Clear the default sound so the custom sound file is used.
                        builder.setDefaults(builder.getNotification().defaults & ~Notification.DEFAULT_SOUND);
                        return builder.setSound(Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + resourceID));
                    }
                } else if(receivedResult.payload.sound != null && receivedResult.payload.sound.equals("wifr")){
                    int resourceID = getBaseContext().getResources().getIdentifier("wifr", "raw", getBaseContext().getPackageName());
                    if(resourceID != 0){
                        // Clear the default sound so the custom sound file is used.
                        builder.setDefaults(builder.getNotification().defaults & ~Notification.DEFAULT_SOUND);
                        return builder.setSound(Uri.parse("android.resource://" + getBaseContext().getPackageName() + "/" + resourceID));
                    }
                } else {
                    // enableSound is a OneSignal-wide setting, so this also affects notifications
                    // received after this one.
                    OneSignal.enableSound(false);
                }
                return builder;
            }
        };
        displayNotification(overrideSettings);
        // Returning true tells OneSignal this class handled display, so it does not show its own
        // copy.
        return true;
    }
}
