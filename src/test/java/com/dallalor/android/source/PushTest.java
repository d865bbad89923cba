/*
 * Robolectric tests that feed pushes to OneSignalNotificationExtender as hand-built intents and
 * check which activities follow. Before each test a local StationServer is started, set up with
 * useAsProxy and trustAll, and then closed afterwards, so expected URLs are built from its base
 * URL. deliver only starts the service, while open also expects a restart of MainActivity,
 * launches it, and returns the next screen it starts. The tests cover story, closings, severe,
 * URL, button and text pushes, the order in which push fields take precedence, a cold start
 * through SplashScreen, and clearing notifications once they are disabled.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dallalor.android.source.stationserver.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Pushes delivered through the OneSignal stand-in's service (the app's OneSignalNotificationExtender), received and opened. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    StationServer server;
    /**
     * Both deliver and open start their components against this application, and open reads the
     * started-activity queue from its shadow.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
    }

    @After public void tearDown() throws Exception { server.close(); }

    /**
     * Only actions ending in "Opened" get notificationId 1, so
     * "com.onesignal.NotificationExtender" deliveries carry no id.
     */
    void deliver(String action, String title, String body, String additionalData) {
        Intent push = new Intent(action).setClass(app, OneSignalNotificationExtender.class)
                .putExtra("title", title).putExtra("body", body).putExtra("sound", "nil").putExtra("additionalData", additionalData);
        if (action.endsWith("Opened")) push.putExtra("notificationId", 1);
        // The service is created and then given a single start command with flags 0 and startId 1,
        // so it handles the push synchronously within this call.
        Robolectric.buildService(OneSignalNotificationExtender.class, push).create().startCommand(0, 1);
    }

    /** Opens a push while the home screen runs; returns the screen the new home screen opens for it (null: none). */
    Intent open(String title, String body, String additionalData) {
        deliver("com.onesignal.NotificationOpened", title, body, additionalData);
        // getNextStartedActivity removes the intent from the queue, so the call after setup sees
        // only what MainActivity starts, or null if it starts nothing.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("true", main.getStringExtra("onesignaldata"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void openedStoryPush() {
        HomeTest.launch(app);
        // The sid in additionalData becomes the story's sid and st becomes its title, and the
        // story is expected to open at page 0 with saved set to "true".
        Intent story = open("Breaking News", "Cherry Street closed", "{\"sid\":\"1002\",\"st\":\"Water main repairs close Cherry Street\"}");
        assertEquals(ScreenSlideActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("1002", story.getStringExtra("sid"));
        assertEquals("Water main repairs close Cherry Street", story.getStringExtra("title"));
        assertEquals("true", story.getStringExtra("saved"));
        assertEquals(0, story.getIntExtra("startPage", -1));
    }

    @Test public void openedClosingsAndSeverePushes() {
        HomeTest.launch(app);
        Intent closings = open("WDLR", "Schools closed", "{\"mn\":\"autoClosings\"}");
        assertEquals(WebViewActivity.class.getName(), closings.getComponent().getClassName());
        // The keyword "autoClosings" maps to a path on the server base URL with hideNav=yes
        // appended.
        assertEquals(server.baseUrl() + "/weather/closings?hideNav=yes", closings.getStringExtra("url"));
        Intent severe = open("WDLR", "Storm warning", "{\"mn\":\"autoSevere\"}");
        assertEquals(server.baseUrl() + "/weather/alerts?hideNav=yes", severe.getStringExtra("url"));
        // The severe page is expected to stay inside the app, so openExternal is "false".
        assertEquals("false", severe.getStringExtra("openExternal"));
    }

    @Test public void openedUrlPush() {
        HomeTest.launch(app);
        Intent page = open("WDLR", "Read more", "{\"mn\":\"" + server.baseUrl() + "/terms\"}");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/terms", page.getStringExtra("url"));
    }

    @Test public void openedButtonPushByTitleAndContainer() {
        HomeTest.launch(app);
        // The button is looked up by its title (mn) together with its container (mc), and the
        // weather screen receives the currents action.
        Intent forecast = open("WDLR", "Rain later", "{\"mn\":\"Forecast\",\"mc\":\"Weather\"}");
        assertEquals(ViewWeather.class.getName(), forecast.getComponent().getClassName());
        assertEquals("action_weather_currents", forecast.getStringExtra("action"));
        Intent sports = open("WDLR", "Scores", "{\"mn\":\"Sports\"}");
        assertEquals(ViewHeadlines.class.getName(), sports.getComponent().getClassName());
        assertEquals("/sports", sports.getStringExtra("path"));
        // "Sports" exists on its own but not inside the "Weather" container, so this pair matches
        // no button and nothing is opened.
        assertNull(open("WDLR", "Nothing", "{\"mn\":\"Sports\",\"mc\":\"Weather\"}"));
    }

    @Test public void openedTextPushShowsADialog() {
        HomeTest.launch(app);
        ShadowDialog.reset();
        // Data with neither sid nor mn opens no screen, and the push title and body are shown in a
        // dialog instead.
        assertNull(open("Live", "We are live with the midday news", "{}"));
        AlertDialog dialog = (AlertDialog) HomeTest.shown("We are live with the midday news");
        assertEquals("Live", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // After the neutral button is clicked, the test waits until the dialog is no longer
        // showing.
        assertTrue(Idle.until(() -> !dialog.isShowing(), 0, 2000));
    }

    @Test public void pushExtrasGoSidThenMnThenText() {
        HomeTest.launch(app);
        ShadowDialog.reset();
        // When sid and mn are both present, sid wins and the story opens.
        Intent story = open("Breaking News", "text", "{\"sid\":\"1001\",\"mn\":\"autoSevere\"}");
        assertEquals(ScreenSlideActivity.class.getName(), story.getComponent().getClassName());
        Intent severe = open("Breaking News", "text", "{\"mn\":\"autoSevere\"}");
        assertEquals(WebViewActivity.class.getName(), severe.getComponent().getClassName());
        // Neither push above fell through to the text dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void openedPushOnAColdStartGoesThroughTheSplash() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // With a single empty task registered, the extender does not treat the home screen as
        // running and starts SplashScreen instead of MainActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        deliver("com.onesignal.NotificationOpened", "WDLR", "Rain later", "{\"mn\":\"Forecast\",\"mc\":\"Weather\"}");
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreen.class, splash).setup();
        // The splash starts MainActivity only after its own work finishes, so the test polls the
        // queue for up to 60000 ms.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        Intent main = shadowOf(app).getNextStartedActivity();
        // The splash passes the push's container through to MainActivity, which then opens the
        // weather screen from it.
        assertEquals("Weather", main.getStringExtra("mc"));
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(ViewWeather.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void receivedPushClearsNotificationsWhenTheyAreTurnedOff() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        deliver("com.onesignal.NotificationExtender", "WDLR", "first", "{}");
        deliver("com.onesignal.NotificationExtender", "WDLR", "second", "{}");
        // While notifications are enabled, each received push posts one notification.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        shadowOf(manager).setNotificationsEnabled(false);
        deliver("com.onesignal.NotificationExtender", "WDLR", "third", "{}");
        // The count goes from 2 to 1, so turning notifications off clears the earlier ones, and
        // the third delivery still leaves one behind.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
