// Stand-in for the OneSignal 3.x SDK (com.onesignal.OSNotificationReceivedResult): a push handed to the app's NotificationExtenderService.
package com.onesignal;

public class OSNotificationReceivedResult {
    public OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
