// Stand-in for the OneSignal 3.x SDK (com.onesignal.OSNotification): a received notification.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
