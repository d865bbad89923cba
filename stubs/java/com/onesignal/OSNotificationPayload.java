// Stand-in for the OneSignal 3.x SDK (com.onesignal.OSNotificationPayload): what a push carries.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String body;
    public String sound;
    public JSONObject additionalData;
}
