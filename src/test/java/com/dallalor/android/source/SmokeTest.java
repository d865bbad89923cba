package com.dallalor.android.source;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dallalor.android.source.stationserver.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    StationServer server;

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
    }

    @After public void tearDown() throws Exception { server.close(); }

    @Test public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GDM", 0).edit().putBoolean("gps_asked", true).apply();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreen> c = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        boolean ok = Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null, 100, 60000);
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("NEXT " + next + " seen " + server.seen);
        if (next != null) {
            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            Idle.until(() -> false, 100, 5000);
            System.out.println("MAIN " + main);
        }
        assertTrue(ok);
    }
}
