/*
 * Tests SplashScreen on launches after the first run. Each test first runs HomeTest.launch, then
 * clears the server's request log and builds SplashScreen again from the launcher intent, so the
 * assertions see only the relaunch's requests and preference writes. One test checks a normal warm
 * start with launch info; the other sets a manufacturer and a shadow geocoder and checks that the
 * zip for a simulated fix comes from the server's getzip request.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.dallalor.android.source.stationserver.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

/** The start (SplashScreen) past its first run: warm start, launch info, interstitial, and the zip lookup by the server. */
@RunWith(RobolectricTestRunner.class)
public class WarmStartTest {
    StationServer server;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "GDM" file the app writes, so edits made here are seen by the relaunched splash and
     * the app's writes are seen by the assertions.
     */
    SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
    }

    @After public void tearDown() throws Exception { server.close(); }

    void relaunch() {
        // Cleared first, so the requests made by HomeTest.launch do not satisfy the later
        // assertions.
        server.seen.clear();
        Robolectric.buildActivity(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    @Test public void warmStartChecksTheSetupUrlReadsLaunchInfoAndIsNotHeldByTheInterstitial() {
        HomeTest.launch(app);
        // Removing both keys means their values asserted below must have been written by this
        // relaunch's appLaunchInfo download.
        prefs.edit().remove("home_news_image").remove("has_closings").apply();
        relaunch();
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", prefs.getString("enable_interstitial", ""));
        // On a warm start the setup file is checked with HEAD, not downloaded with GET as on the
        // first run.
        assertTrue(server.seen.toString(), server.seen.contains("HEAD /Apps/setup_wdlr.txt 200"));
        assertTrue(server.seen.contains("GET /templates/appLaunchInfo 200"));
        // The stored headline image has the form "isBreaking|url", here "true|" followed by the
        // server's photo URL.
        assertEquals("true|" + server.baseUrl() + "/images/photo.png", prefs.getString("home_news_image", ""));
        assertEquals("true", prefs.getString("has_closings", ""));
        assertEquals("/", prefs.getString("news_updated_path", ""));
    }

    /** The device's geocoder: one address at the asked place. */
    @Implements(Geocoder.class)
    public static class OneAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns a single address at whatever coordinates are asked, always with zip 31701.
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setPostalCode("31701");
            return List.of(address);
        }
    }

    @Test @Config(shadows = OneAddress.class)
    public void amazonDeviceAsksTheServerForTheZip() {
        HomeTest.launch(app);
        // a fresh process: the location statics start empty
        ReflectionHelpers.setStaticField(LocationHelper.class, "lm", null);
        ReflectionHelpers.setStaticField(SplashScreen.class, "FoundGPS", false);
        // The manufacturer is set before the relaunch, since the splash reads it when it starts
        // its zip lookup.
        ShadowBuild.setManufacturer("Amazon");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The enabled provider and the stored gpsEnabled flag together let the warm start go on to
        // request a location without the first-run prompt.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs.edit().putBoolean("gpsEnabled", true).apply();
        relaunch();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.58);
        fix.setLongitude(-84.16);
        // Sent after the relaunch, so it reaches the location request the splash has just made.
        shadowOf(locations).simulateLocation(fix);
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        // The query carries the fix's coordinates as given: lat=31.58 and lng=-84.16.
        assertTrue(server.seen.toString(), server.seen.contains("GET /getzip.php?lat=31.58&lng=-84.16 200"));
        Locations current = MainAppDelegate.getDataSource().getAllLocations().get(0);
        assertEquals("Current Location", current.getName());
        assertEquals("31701", current.getZip());
        Idle.until(() -> false, 100, 2500); // the 2 s fallback of the first location request runs here, not in the next test
    }
}
