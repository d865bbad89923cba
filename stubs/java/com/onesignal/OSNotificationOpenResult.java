// Stand-in for the OneSignal 3.x SDK (com.onesignal.OSNotificationOpenResult): the notification the user opened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
