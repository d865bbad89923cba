/*
 * Tests the animated radar and map screens under Robolectric against a local StationServer, which
 * is started, made the proxy and trusted before each test and closed after it. setUp writes the
 * server's address and a default zip into the "GDM" preferences the app reads. The radar helpers
 * build the launch intent through ActionHandler, set up the activity, and wait until the map
 * fragment is attached, because that only happens after the zip lookup returns. The assertions
 * read the server's request log, the screen's fragments and the stored preferences, and the map
 * tests drive the menu dialogs through ShadowAlertDialog.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belronor.android.framework.map.WSIMapView;
import com.dallalor.android.source.stationserver.StationServer;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The radar screen and the map screen, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedPlacesGeocoder.class)
public class RadarMapTest {
    /**
     * Each test gets a fresh server, and its seen list records requests as "METHOD path status"
     * strings, which the assertions match whole.
     */
    StationServer server;
    Application app;
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        // These three calls run before any activity is built, so the app's first requests already
        // go to the local server.
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        // default_zip_code is the zip the radar uses when its intent carries no "zip" extra at
        // all, as radarWithoutAZipExtraUsesTheDefaultZip shows.
        prefs.edit().putString("domainPrefix", server.baseUrl()).putString("weather_server", server.baseUrl() + "/")
                .putString("default_zip_code", "31201").apply();
    }

    @After public void tearDown() throws Exception { server.close(); }

    private Intent radarIntent(String zip) {
        // The zip travels in the third argument; the tests below pass "" or remove the "zip" extra
        // afterwards to reach the two fallback paths.
        return new ActionHandler(app).getSingleIntent("action_weather_radar", "Animated Radar", zip, "", "Weather", "/wdlr/weather", "");
    }

    private ViewAnimatedRadar radar(String zip) {
        return radar(radarIntent(zip));
    }

    private ViewAnimatedRadar radar(Intent intent) {
        ViewAnimatedRadar r = Robolectric.buildActivity(ViewAnimatedRadar.class, intent).setup().get();
        // The test fails here if the map fragment never appears within the wait.
        assertTrue(Idle.until(() -> r.getSupportFragmentManager().findFragmentByTag("fd_map_screen_tag") != null, 100, 10000));
        return r;
    }

    @Test public void radarSettingsTransparencyBack() {
        ViewAnimatedRadar r = radar("31201");
        assertTrue(server.seen.contains("GET /getlatlng.php?zip=31201 200"));
        // coords joins the zip, latitude and longitude from the lookup with commas, for example
        // "31201,32.84,-83.63".
        assertEquals("31201,32.84,-83.63", r.coords.trim());
        FragmentManager fm = r.getSupportFragmentManager();
        Fragment map = fm.findFragmentByTag("fd_map_screen_tag");
        // The map fragment's view is placed directly in the activity's main_container.
        assertEquals(r.findViewById(R.id.main_container), map.getView().getParent());
        assertTrue(((android.view.ViewGroup) map.getView().findViewById(R.id.animated_radar_map)).getChildAt(0) instanceof WSIMapView);

        // settings -> transparency -> done
        map.getView().findViewById(R.id.animated_radar_settings_button).performClick();
        // The condition is never true, so this is a fixed short wait that lets the fragment
        // transaction posted by the click run before the checks.
        Idle.until(() -> false, 0, 100);
        // Opening settings hides the map fragment instead of removing it, so it can be shown again
        // unchanged.
        assertTrue(map.isHidden());
        Fragment settings = fm.findFragmentByTag("fd_map_settings_screen_tag");
        ((SeekBar) settings.getView().findViewById(R.id.animated_radar_transparency)).setProgress(40);
        assertEquals("40%", ((TextView) settings.getView().findViewById(R.id.animated_radar_transparency_value)).getText().toString());
        settings.getView().findViewById(R.id.animated_radar_done).performClick();
        Idle.until(() -> false, 0, 100);
        assertNull(fm.findFragmentByTag("fd_map_settings_screen_tag"));
        assertFalse(map.isHidden());
        // Done stores the slider's progress, here 40, under radar_layer_transparency.
        assertEquals(40, prefs.getInt("radar_layer_transparency", 0));

        // settings -> back leaves the transparency as it was
        map.getView().findViewById(R.id.animated_radar_settings_button).performClick();
        Idle.until(() -> false, 0, 100);
        settings = fm.findFragmentByTag("fd_map_settings_screen_tag");
        // The reopened settings screen starts from the stored 40, not from a default.
        assertEquals(40, ((SeekBar) settings.getView().findViewById(R.id.animated_radar_transparency)).getProgress());
        ((SeekBar) settings.getView().findViewById(R.id.animated_radar_transparency)).setProgress(70);
        settings.getView().findViewById(R.id.animated_radar_back).performClick();
        Idle.until(() -> false, 0, 100);
        assertNull(fm.findFragmentByTag("fd_map_settings_screen_tag"));
        // Back drops the unsaved 70, and the stored value stays at 40.
        assertEquals(40, prefs.getInt("radar_layer_transparency", 0));

        // the back key leaves the map and the screen
        r.onBackPressed();
        Idle.until(() -> false, 0, 100);
        assertTrue(r.isFinishing());
    }

    @Test public void radarWithoutZipUsesTheFirstLocation() {
        // With an empty zip the radar takes the first stored location; the request shows that only
        // "31701" is sent, without the " (GPS)" suffix.
        MainAppDelegate.getDataSource().addLocation("1", "Current Location", "31701 (GPS)", "true");
        radar("");
        assertTrue(server.seen.contains("GET /getlatlng.php?zip=31701 200"));
    }

    @Test public void radarWithoutAZipExtraUsesTheDefaultZip() {
        Intent intent = radarIntent("");
        // Removing the extra, rather than passing "", makes the radar fall back to the
        // default_zip_code from setUp.
        intent.removeExtra("zip");
        radar(intent);
        assertTrue(server.seen.contains("GET /getlatlng.php?zip=31201 200"));
    }

    @Test public void radarLookupEndingWhileAwayShowsTheMapOnReturn() {
        // The lookup finishes while the activity is not resumed, and coords is filled all the
        // same; the map fragment is then expected only once the activity resumes.
        ActivityController<ViewAnimatedRadar> c = WebCalendarTest.leftWhileLoading(ViewAnimatedRadar.class, radarIntent("31201"));
        assertEquals("31201,32.84,-83.63", c.get().coords.trim());
        c.resume();
        assertTrue(Idle.until(() -> c.get().getSupportFragmentManager().findFragmentByTag("fd_map_screen_tag") != null, 100, 10000));
    }

    private ViewMap map(Intent intent) {
        // Unlike the radar helper, this returns as soon as setup is done, with no wait for any
        // fragment.
        return Robolectric.buildActivity(ViewMap.class, intent).setup().get();
    }

    @Test public void mapOfAnAddressAndItsSettings() {
        MainAppDelegate.getDataSource().createButton("Newsroom Map", "", "", "action_get_map", "News", "");
        ViewMap m = map(new ActionHandler(app).getSingleIntent("action_get_map", "Map", "100 Cherry St, Macon, GA 31201", "Station studio", "News", "/wdlr/news", ""));
        // A non-empty address raises no error dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(m).clickMenuItem(R.id.menu_map_prefs);
        ShadowAlertDialog prefsDialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Map Settings", prefsDialog.getTitle().toString());
        // Item 0 of Map Settings opens the map type list, and item 1 opens the zoom list.
        prefsDialog.clickOnItem(0);
        ShadowAlertDialog type = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Map Type", type.getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Normal", "Hybrid", "Satellite", "Terrain"}, type.getItems());
        // no map has come up here, yet a choice is kept
        type.clickOnItem(2);
        // The stored value is checked against the GoogleMap constant for the third choice, not
        // against the list index.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, prefs.getInt("prefMapType", 0));
        prefsDialog.clickOnItem(1);
        ShadowAlertDialog zoom = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Default Zoom", zoom.getTitle().toString());
        assertEquals(5, zoom.getItems().length);
        zoom.clickOnItem(4);
        // The last of the five zoom choices stores 5.
        assertEquals(5f, prefs.getFloat("prefMapZoom", 0), 0f);
        shadowOf(m).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void mapWithoutAnAddressTellsSo() {
        Intent intent = new ActionHandler(app).getSingleIntent("action_get_map", "Map", "", "", "News", "/wdlr/news", "");
        // With the gaddress extra gone, the screen shows a "Map Error" dialog instead of a map.
        intent.removeExtra("gaddress");
        map(intent);
        assertEquals("Map Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
