/*
 * Exercises ViewWeather under Robolectric against a local StationServer. setUp points the GDM
 * domainPrefix and weather_server preferences at the server and sets default zip 31201, and the
 * class-wide ServedPlacesGeocoder answers name lookups with the places the server's weather data
 * holds. open() builds the intent through ActionHandler, runs the activity and waits until loading
 * is done and coords is set. Tests then read views, the server's request log through requests(),
 * stored data and started intents. Some tests add saved locations to the data source before
 * open(), so the screen can page between them.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dallalor.android.source.stationserver.StationServer;
import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.core.PlayerState;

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
import org.robolectric.shadows.ShadowBuild;

/** The weather screen, started as the app starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServedPlacesGeocoder.class)
public class WeatherTest {
    StationServer server;
    Application app;
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        // weather_server needs the trailing slash and domainPrefix does not. The default zip is
        // used only when there is no saved location. All three are applied before any activity
        // reads them.
        prefs.edit().putString("domainPrefix", server.baseUrl()).putString("weather_server", server.baseUrl() + "/")
                .putString("default_zip_code", "31201").apply();
    }

    @After public void tearDown() throws Exception { server.close(); }

    private ActivityController<ViewWeather> open(String action) {
        // The intent is built by ActionHandler, so it carries the same extras as one built by the
        // app itself. The action string differs from test to test.
        Intent intent = new ActionHandler(app).getSingleIntent(action, "Weather", "", "", "Weather", "/wdlr/weather", "");
        ActivityController<ViewWeather> c = Robolectric.buildActivity(ViewWeather.class, intent).setup();
        // Both conditions are needed: the loading view hidden and coords set. Polls every 100 ms
        // for up to 30 s.
        assertTrue(Idle.until(() -> loaded(c.get()) && c.get().coords != null, 100, 30000));
        return c;
    }

    private static boolean loaded(ViewWeather w) {
        // Only GONE counts as loaded; an INVISIBLE loading view would keep the wait going.
        return w.findViewById(R.id.loadingView).getVisibility() == View.GONE;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(ViewWeather w, int id) {
        // Searches the decor view, so views outside the content layout are found too.
        return text(w.getWindow().getDecorView(), id);
    }

    private static ViewGroup group(ViewWeather w, int id) {
        return w.findViewById(id);
    }

    private long requests(String path) {
        // Counts log lines that contain path. Adding " 200", as in "zip=31701 200", counts only
        // successful requests.
        return server.seen.stream().filter(s -> s.contains(path)).count();
    }

    private static int iconRes(ImageView icon) {
        // The drawable's source resource id, compared directly with R.drawable constants.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static int background(ViewWeather w) {
        // Throws ClassCastException if the container's background is not a plain ColorDrawable.
        return ((ColorDrawable) w.findViewById(R.id.container).getBackground()).getColor();
    }

    @Test public void currentsForTheDefaultLocation() {
        ViewWeather w = open("action_weather_currents").get();
        // no saved location: the default zip alone, through the whole chain
        assertEquals(1, requests("/wsi_data_feed_json.php?zip=31201 200"));
        assertEquals(1, requests("/templates/appWeatherForecastSetup"));
        assertEquals("Macon, GA", text(w, R.id.location_text));
        assertEquals("78°F", text(w, R.id.temp));
        assertEquals("FEELS LIKE 79 °F | WIND: SW 8 MPH", text(w, R.id.feels_like_text));
        assertEquals(R.drawable.wx1_80, iconRes(w.findViewById(R.id.current_icon)));
        // The served data gives four hourly entries and three daily entries; the same counts are
        // checked after paging and refresh.
        assertEquals(4, group(w, R.id.hourlyContainer).getChildCount());
        assertEquals(3, group(w, R.id.dailyContainer).getChildCount());
        assertEquals("High 7", text(w, R.id.uv_value));
        assertEquals("13:59 HRS", text(w, R.id.daylight_value));
        assertEquals(View.VISIBLE, w.findViewById(R.id.stats_container).getVisibility());
        assertTrue(text(w, R.id.forecast_text).startsWith("Tonight:"));
        // the feed's 24-hour high is stored as such, not overwritten by the 6-hour low
        assertEquals("84", MainAppDelegate.getDataSource().getWXCurrents().get(0).get_twenty_four_hour_max());
        // the alert downloaded now shows in the banner
        assertEquals(View.VISIBLE, w.findViewById(R.id.severe_weather_container).getVisibility());
        assertTrue(prefs.getString("weather_alert", "").startsWith("Severe Thunderstorm Warning"));
    }

    @Test public void celsiusWhenChosenInSettings() {
        prefs.edit().putBoolean("celsiusEnabled", true).apply();
        ViewWeather w = open("action_daily_forecast").get();
        // 78°F converts to (78 − 32) × 5 / 9 ≈ 25.6, shown rounded as 26°C.
        assertEquals("26°C", text(w, R.id.temp));
        assertEquals("26°C", text(group(w, R.id.hourlyContainer).getChildAt(0), R.id.temp));
        assertEquals("29°C", text(group(w, R.id.dailyContainer).getChildAt(0), R.id.temp_high));
        // A click on the first hourly entry opens its detail dialog, which also follows the
        // Celsius setting.
        group(w, R.id.hourlyContainer).getChildAt(0).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Heat Index: 26°C"));
    }

    @Test public void hourAndDayDetails() {
        ViewWeather w = open("action_hourly_forecast").get();
        // The third hourly entry is clicked; its dialog title joins the day and the hour with " at
        // ".
        group(w, R.id.hourlyContainer).getChildAt(2).performClick();
        ShadowAlertDialog hour = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(hour.getTitle().toString().contains(" at "));
        assertTrue(hour.getMessage().toString().startsWith("Partly Cloudy\n\nPrecip Chance: 30%"));
        // the third day has no day phrase: the night phrase stands in
        group(w, R.id.dailyContainer).getChildAt(2).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Mostly clear.\n\nSunrise: 06:32:00 AM"));
    }

    @Test public void pagingBetweenSavedLocations() {
        // Both locations are saved before open(), so the first load covers both of them.
        MainAppDelegate.getDataSource().addLocation("31201", "Macon", "31201", "false");
        MainAppDelegate.getDataSource().addLocation("31701", "Albany", "31701", "false");
        ViewWeather w = open("action_weather_currents_only").get();
        // Albany is downloaded during open() even though Macon is shown first.
        assertEquals(1, requests("zip=31701 200"));
        // On the first location only the next arrow shows; on the last only the previous arrow
        // shows.
        assertEquals(View.GONE, w.findViewById(R.id.prev_loc_button).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.next_loc_button).getVisibility());
        int macon = background(w);

        w.findViewById(R.id.next_loc_button).performClick();
        // coords has the form "zip,lat,lon", so its prefix tells which location is current.
        assertTrue(Idle.until(() -> w.coords.startsWith("31701,"), 100, 10000));
        // Waits a further 300 ms so the views can be redrawn after coords changes.
        Idle.until(() -> false, 100, 300);
        assertEquals("Albany, GA", text(w, R.id.location_text));
        assertEquals(Color.rgb(57, 56, 58), background(w));
        assertNotEquals(macon, background(w));
        assertEquals(R.drawable.wx1_100, iconRes(w.findViewById(R.id.current_icon)));
        assertEquals(4, group(w, R.id.hourlyContainer).getChildCount());
        assertEquals(3, group(w, R.id.dailyContainer).getChildCount());
        assertEquals(View.VISIBLE, w.findViewById(R.id.prev_loc_button).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.next_loc_button).getVisibility());

        w.findViewById(R.id.prev_loc_button).performClick();
        // Checked right after the click, with no wait.
        assertEquals("Macon, GA", text(w, R.id.location_text));
        assertEquals(macon, background(w));
    }

    @Test public void leavingWhileTheRadarLookupRunsRebuildsNothing() {
        MainAppDelegate.getDataSource().addLocation("31201", "Macon", "31201", "false");
        MainAppDelegate.getDataSource().addLocation("31701", "Albany", "31701", "false");
        ActivityController<ViewWeather> c = open("action_weather_currents_only");
        c.get().findViewById(R.id.next_loc_button).performClick();
        // The activity is destroyed while the location change started by the click is still
        // running.
        c.pause().stop().destroy();
        // the lookup that ends now finds the screen gone and rebuilds nothing (no exception)
        WidgetTest.finishDownloads();
    }

    @Test public void sunAndMoon() {
        ViewWeather w = open("action_weather_currents").get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.sun_container).getVisibility());
        ((RadioButton) w.findViewById(R.id.moonButton)).setChecked(true);
        assertEquals(View.GONE, w.findViewById(R.id.sun_container).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.moon_container).getVisibility());
        assertEquals("Waxing Gibbous", text(w, R.id.phase_value));
        assertEquals(R.drawable.wx1_moon_waxing_gibbous, iconRes(w.findViewById(R.id.phase_image)));
    }

    @Test public void severeWeatherBanner() {
        // The alert is stored before open(), so the banner is set up on the first load.
        prefs.edit().putString("weather_alert", "Severe Thunderstorm Warning").apply();
        ViewWeather w = open("action_weather_currents").get();
        w.findViewById(R.id.severe_weather_container).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The alert page URL is the domainPrefix set in setUp followed by
        // /weather/alerts?hideNav=yes.
        assertEquals(server.baseUrl() + "/weather/alerts?hideNav=yes", next.getStringExtra("url"));
    }

    @Test public void radarPreviewOpensTheRadar() {
        ViewWeather w = open("action_weather_currents").get();
        // The zip, latitude and longitude of the default location, joined by commas.
        assertEquals("31201,32.84,-83.63", w.coords);
        AnimatedRadarFragment preview = (AnimatedRadarFragment) w.getSupportFragmentManager().findFragmentByTag("fd_map_screen_tag");
        assertTrue(preview.isWeatherPage);
        // The radar preview fragment's view is placed inside radar_view.
        assertEquals(w.findViewById(R.id.radar_view), preview.getView().getParent());
        ViewGroup radar = group(w, R.id.radar_container);
        // The click goes to the last child of the radar container, which is drawn on top of the
        // preview.
        radar.getChildAt(radar.getChildCount() - 1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewAnimatedRadar.class.getName(), next.getComponent().getClassName());
        // The radar screen receives the zip, the first field of coords.
        assertEquals("31201", next.getStringExtra("zip"));
    }

    @Test public void forecastVideo() {
        ViewWeather w = open("action_weather_currents").get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.video_container).getVisibility());
        JWPlayerSupportFragment video = (JWPlayerSupportFragment) w.getSupportFragmentManager().findFragmentById(R.id.video_view);
        video.getPlayer().play();
        // Checks that the forecast video fragment's player reaches the playing state.
        assertEquals(PlayerState.PLAYING, video.getPlayer().getState());
    }

    @Test public void imagerySlideshow() {
        ViewWeather w = open("action_weather_currents").get();
        assertEquals(View.VISIBLE, w.findViewById(R.id.imagery_container).getVisibility());
        WebView slides = w.findViewById(R.id.webview);
        // The slideshow URL is built from the domainPrefix set in setUp.
        assertEquals(server.baseUrl() + "/templates/App_Slide_Show?wf=y&v=2", shadowOf(slides).getLastLoadedUrl());
    }

    @Test public void refreshReloadsEveryLocation() {
        ActivityController<ViewWeather> c = open("action_weather_currents");
        ViewWeather w = c.get();
        shadowOf(w).clickMenuItem(R.id.menu_refresh);
        // The loading view shows again at once, before any new download ends.
        assertEquals(View.VISIBLE, w.findViewById(R.id.loadingView).getVisibility());
        // Waiting for a second setup request keeps the first load from satisfying this wait.
        assertTrue(Idle.until(() -> loaded(w) && requests("/templates/appWeatherForecastSetup") == 2, 100, 30000));
        assertEquals(2, requests("/wsi_data_feed_json.php?zip=31201 200"));
        assertEquals("78°F", text(w, R.id.temp));
        assertEquals(4, group(w, R.id.hourlyContainer).getChildCount());
        assertEquals(3, group(w, R.id.dailyContainer).getChildCount());
    }

    @Test public void refreshWithTheWebRadarKeepsTheOnlyLocationsNextButtonHidden() {
        // With this manufacturer the test waits only for the loading view, not for coords as
        // open() does.
        ShadowBuild.setManufacturer("amazon");
        Intent intent = new ActionHandler(app).getSingleIntent("action_weather_currents", "Weather", "", "", "Weather", "", "");
        ViewWeather w = Robolectric.buildActivity(ViewWeather.class, intent).setup().get();
        assertTrue(Idle.until(() -> loaded(w), 100, 30000));
        shadowOf(w).clickMenuItem(R.id.menu_refresh);
        assertTrue(Idle.until(() -> loaded(w) && requests("/templates/appWeatherForecastSetup") == 2, 100, 30000));
        assertEquals("78°F", text(w, R.id.temp));
        // The default zip is the only location, so the next button stays hidden after the refresh
        // too.
        assertEquals(View.GONE, w.findViewById(R.id.next_loc_button).getVisibility());
    }

    @Test public void changeLocationsAndSettings() {
        ViewWeather w = open("action_weather_currents").get();
        w.findViewById(R.id.edit_location_button).performClick();
        assertEquals(ViewEditLocations.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(w).clickMenuItem(R.id.menu_change_location);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewEditLocations.class.getName(), edit.getComponent().getClassName());
        // The "Weather" extra is passed to ViewEditLocations; the Edit Location button's intent is
        // not checked for it.
        assertEquals("Weather", edit.getStringExtra("container"));
        shadowOf(w).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void locationAddedThroughTheMenuShowsOnReturn() {
        MainAppDelegate.getDataSource().addLocation("31201", "Macon", "31201", "false");
        ActivityController<ViewWeather> c = open("action_weather_currents");
        ViewWeather w = c.get();
        assertEquals(View.GONE, w.findViewById(R.id.next_loc_button).getVisibility());
        shadowOf(w).clickMenuItem(R.id.menu_change_location);
        // Pausing here, then saving a location and resuming, repeats the return from Edit
        // Locations.
        c.pause();
        // what Edit Locations stores for a place picked there
        MainAppDelegate.getDataSource().addLocation("31701", "Albany", "31701", "false");
        c.resume();
        // On resume only the new location is downloaded: one request for 31701.
        assertTrue(Idle.until(() -> loaded(w) && requests("zip=31701 200") == 1, 100, 30000));
        // There are now two locations, so the next arrow appears.
        assertEquals(View.VISIBLE, w.findViewById(R.id.next_loc_button).getVisibility());
        w.findViewById(R.id.next_loc_button).performClick();
        assertTrue(Idle.until(() -> "Albany, GA".equals(text(w, R.id.location_text)), 100, 10000));
    }

    @Test public void staleDataIsReloadedOnReturn() {
        ActivityController<ViewWeather> c = open("action_weather_currents");
        // back within two minutes: nothing is downloaded again
        c.pause().resume();
        // Idles for one second so that any download started by the resume would be counted.
        Idle.until(() -> false, 100, 1000);
        assertEquals(1, requests("/wsi_data_feed_json.php"));
        // a screen opened then starts at the forecast
        Intent intent = new ActionHandler(app).getSingleIntent("action_weather_currents", "Weather", "", "", "Weather", "", "");
        ViewWeather second = Robolectric.buildActivity(ViewWeather.class, intent).setup().get();
        assertTrue(Idle.until(() -> loaded(second), 100, 30000));
        // The second screen shows the stored data without a new feed request.
        assertEquals(1, requests("/wsi_data_feed_json.php"));
        // back after the data went stale: the weather is downloaded again
        prefs.edit().putLong("wx_updated_timestamp", System.currentTimeMillis() - 3 * 60000).apply();
        c.pause().resume();
        assertTrue(Idle.until(() -> requests("/wsi_data_feed_json.php") == 2 && loaded(c.get()), 100, 30000));
    }

    @Test public void noWeatherShowsNoNetwork() {
        // With zip 99999 no weather loads, and the screen shows the no-network text instead.
        prefs.edit().putString("default_zip_code", "99999").apply();
        ViewWeather w = open("action_weather_currents").get();
        assertEquals(w.getString(R.string.no_network_weather), text(w, R.id.noNetworkText));
    }

    @Test public void backLeavesFullscreenFirst() {
        ViewWeather w = open("action_weather_currents").get();
        JWPlayerSupportFragment video = (JWPlayerSupportFragment) w.getSupportFragmentManager().findFragmentById(R.id.video_view);
        // Fullscreen is turned on before the first back key.
        video.getPlayer().setFullscreen(true, true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The same back event is sent twice: the first only leaves fullscreen, and the second
        // finishes the activity.
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(w.isFinishing());
        assertFalse(video.getPlayer().getFullscreen());
        w.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(w.isFinishing());
    }
}
