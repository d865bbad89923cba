/*
 * Tests settings, saved stories, location editing, web-backed screens and recipe pages end to end,
 * chaining activities the way a user would. A click or menu item records a started intent, next()
 * takes it from the application shadow, and start() builds and sets up the activity it names.
 * setUp starts the StationServer as the proxy but does not write domainPrefix, so headlines() and
 * the recipe test write it themselves before loading content. Visible text is located by a
 * depth-first walk of the view tree, so most checks are about what is shown rather than about view
 * ids. launch() goes through the splash screen's setup download and then builds the home screen
 * from the intent it starts.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dallalor.android.source.PWA.AndroidBridgeSingleton;
import com.dallalor.android.source.PWA.PwaWebviewActivity;
import com.dallalor.android.source.stationserver.StationServer;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** Settings, saved stories, locations, scores, reader forms, the headlines web app and recipe pages. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    StationServer server;
    Application app;
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        // Registers Picasso's content provider so Picasso has an application context when images
        // load.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After public void tearDown() throws Exception { server.close(); }

    // <editor-fold desc="Settings">
    @Test public void settingsLargeTextIsTheStoryBodySize() {
        // Stories must be stored first, because the story opened later and its text come from
        // them.
        ViewHeadlines headlines = headlines();
        shadowOf(headlines).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = start(SettingsActivity.class, next());
        settings.findViewById(R.id.settings_font_large).performClick();

        headlines.showStoryOnClick(1);
        ScreenSlideActivity story = start(ScreenSlideActivity.class, next());
        assertTrue(Idle.until(() -> find(story, "into a riverfront park") != null, 100, 20000));
        // The text size in pixels divided by scaledDensity gives sp, and large text must come out
        // at 22 sp.
        float sp = find(story, "into a riverfront park").getTextSize() / story.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(22f, sp, 0.01f);
    }

    @Test public void settingsCelsiusTurnsTheHomeWeatherTile() {
        MainActivity main = launch().get();
        // The weather tile is found by its tag, and the wait covers the setup download done by
        // launch().
        assertTrue(Idle.until(() -> find(tile(main), "°F") != null, 100, 30000));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = start(SettingsActivity.class, next());
        settings.findViewById(R.id.settings_celsius).performClick();
        // The home screen opened again shows the stored weather in the new unit.
        MainActivity again = start(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue(Idle.until(() -> find(tile(again), "°C") != null, 100, 30000));

        // The setup's terms page is offered and opens in the page viewer.
        settings.findViewById(R.id.settings_terms).performClick();
        // The terms page from the setup is passed to the page viewer in the "url" extra.
        assertEquals(server.baseUrl() + "/terms", next().getStringExtra("url"));
    }

    @Test public void settingsPushSwitchUnsubscribes() {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        settings.findViewById(R.id.settings_push_alerts).performClick();
        // The default of true means a false result can only come from the switch writing the
        // value.
        assertFalse(app.getSharedPreferences("OneSignalStandIn", Context.MODE_PRIVATE).getBoolean("subscribed", true));
        // No setup has run: no terms page to offer.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_terms).getVisibility());
    }

    @Test public void savedStoryOpensFromSettings() {
        ViewHeadlines headlines = headlines();
        headlines.showStoryOnClick(2);
        ScreenSlideActivity pager = start(ScreenSlideActivity.class, next());
        // The story is saved from the pager's menu, and the same menu then opens settings.
        shadowOf(pager).clickMenuItem(R.id.menu_save_story);
        shadowOf(pager).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = start(SettingsActivity.class, next());
        settings.findViewById(R.id.settings_saved_stories).performClick();
        ViewSavedStories saved = start(ViewSavedStories.class, next());

        // Clicking the saved story's title starts the story pager with that story's sid, 1002.
        find(saved, "Water main repairs close Cherry Street").performClick();
        Intent open = next();
        assertEquals("1002", open.getStringExtra("sid"));
        ScreenSlideActivity story = start(ScreenSlideActivity.class, open);
        assertTrue(Idle.until(() -> find(story, "Cherry Street is closed") != null, 100, 20000));
    }
    // </editor-fold>

    // <editor-fold desc="Locations">
    @Test public void addedLocationIsTheRadarsLocation() {
        // The geocoder is fed a single place with postal code 31701.
        ViewEditLocations screen = editLocations(albany());
        AutoCompleteTextView box = searchBox(screen);
        box.setText("Albany");
        assertTrue(Idle.until(box::isPopupShowing, 0, 2000));
        box.setListSelection(0);
        // Picking the first suggestion stores its zip in "locations" and adds an "Albany (31701)"
        // row.
        box.performCompletion();
        assertEquals("31701", prefs.getString("locations", ""));
        assertNotNull(find(screen, "Albany (31701)"));

        // The native radar takes the first saved location, the web radar reads the preference.
        prefs.edit().putString("weather_server", server.baseUrl() + "/").apply();
        start(ViewAnimatedRadar.class, radarIntent());
        assertTrue(Idle.until(() -> server.seen.contains("GET /getlatlng.php?zip=31701 200"), 100, 20000));
        // radarIntent() is built again after the manufacturer changes, and ActionHandler then
        // returns the web radar, whose URL carries the stored zip.
        ShadowBuild.setManufacturer("amazon");
        assertTrue(radarIntent().getStringExtra("url").endsWith("appzip=31701"));
    }

    @Test public void removedLocationLeavesTheList() {
        MainAppDelegate.getDataSource().addLocation("31201", "Macon", "31201", "false");
        ViewEditLocations screen = editLocations();
        // Opening the screen writes the stored location's zip into "locations".
        assertEquals("31201", prefs.getString("locations", ""));
        ViewGroup row = (ViewGroup) find(screen, "Macon (31201)").getParent();
        // The second child of a location row is the remove control.
        row.getChildAt(1).performClick();
        // The "x" default shows that the preference was rewritten to an empty string rather than
        // deleted.
        assertEquals("", prefs.getString("locations", "x"));
        assertTrue(MainAppDelegate.getDataSource().getAllLocations().isEmpty());
        assertNull(find(screen, "Macon (31201)"));
    }

    @Test public void placeWithoutPostalCodeIsNotOffered() {
        Address junction = new Address(Locale.US);
        junction.setLocality("Albany Junction");
        ViewEditLocations screen = editLocations(junction, albany());
        AutoCompleteTextView box = searchBox(screen);
        box.setText("Albany");
        // A place without a postal code is dropped, so only the 31701 place is offered.
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("31701", ((Map<?, ?>) box.getAdapter().getItem(0)).get("zip"));
    }

    @Test public void aFilterPassKeepsTheMatchesOfThePassBefore() throws Exception {
        AutoCompleteTextView box = searchBox(editLocations(albany()));
        box.setText("Albany");
        assertTrue(Idle.until(box::isPopupShowing, 0, 2000));
        // On a device the next pass can run on the filter thread before the main thread shows the
        // one before, as when "x" is typed right after "alb".
        Filter filter = ((Filterable) box.getAdapter()).getFilter();
        // performFiltering and publishResults are protected, so they are called by reflection:
        // results for "alb" are computed, then "albx" is filtered, then the "alb" results are
        // published.
        Object alb = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "alb"));
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "albx"));
        ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "alb"),
                ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), alb));
        // The adapter still shows the single match from the "alb" pass, even though the "albx"
        // pass ran in between.
        assertEquals(1, box.getAdapter().getCount());
    }
    // </editor-fold>

    // <editor-fold desc="Web screens">
    @Test public void scoresLoadTheSportsServerPage() {
        launch();
        Intent scores = new ActionHandler(app).getSingleIntent("action_sports_list", "Scores", "football", "", "News", "/wdlr/sports", "News");
        ViewSports sports = start(ViewSports.class, scores);
        // The scores page is the base URL with the third argument passed as scoretype.
        assertEquals(server.baseUrl() + "/?scoretype=football", shadowOf((WebView) sports.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test public void readerFormLoadsItsPage() {
        String form = server.baseUrl() + "/ugc/submit";
        Intent intent = new ActionHandler(app).getSingleIntent("action_ugc_form", "Send Us Your Photos", form, "photo", "Community", "/wdlr/community", "Community");
        ViewUGCForm screen = start(ViewUGCForm.class, intent);
        assertEquals(form, shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test public void webAppPageGetsTheTitleAndSearchTermWhole() {
        // Here the third argument is the search term and the first is the page title.
        Intent intent = new ActionHandler(app).getSingleIntent("action_pwa_headlines", "Sports & Weather", "rock+&+roll", "true", "", "/wdlr/news", "News");
        Uri page = Uri.parse(intent.getStringExtra("path"));
        assertEquals("Sports & Weather", page.getQueryParameter("pagetitle"));
        // Both values arrive whole: "rock+&+roll" decodes to "rock & roll", and the "&" in the
        // title does not split the query.
        assertEquals("rock & roll", page.getQueryParameter("search"));
        assertEquals("android", page.getQueryParameter("p"));
    }

    @Test public void webAppGetsTheBridgeAndShowsTheMenuItAsksFor() {
        Intent intent = new ActionHandler(app).getSingleIntent("action_pwa_headlines", "News App", "/news", "", "News", "/wdlr/news", "News");
        PwaWebviewActivity pwa = start(PwaWebviewActivity.class, intent);
        WebView web = pwa.findViewById(R.id.pwa_webview);
        assertEquals(intent.getStringExtra("path"), shadowOf(web).getLastLoadedUrl());
        // The web view gets the same bridge object that the singleton holds, registered under
        // "AndroidBridge".
        assertSame(AndroidBridgeSingleton.getInstance().getAndroidBridge(), shadowOf(web).getJavascriptInterface("AndroidBridge"));

        // This only waits for the settings item to be created, without asserting it.
        Idle.until(() -> pwa.toolbar.getMenu().findItem(R.id.menu_settings) != null, 100, 2000);
        // The menu JSON asks for a settings button on the right, and that should make the settings
        // item visible.
        AndroidBridgeSingleton.getInstance().getAndroidBridge().menuHandler("{\"left\":[],\"right\":[{\"button\":\"settings\"}]}");
        assertTrue(Idle.until(() -> pwa.toolbar.getMenu().findItem(R.id.menu_settings).isVisible(), 0, 2000));
    }
    // </editor-fold>

    @Test public void recipePageShowsTheRecipe() {
        // This test does not go through headlines(), so it sets domainPrefix itself.
        prefs.edit().putString("domainPrefix", server.baseUrl()).apply();
        Intent intent = new ActionHandler(app).getSingleIntent("action_recipes", "Recipes", "/recipes", "", "Community", "/wdlr/community", "Community");
        ViewRecipes recipes = start(ViewRecipes.class, intent);
        // The pager is opened only after both recipes are stored.
        assertTrue(Idle.until(() -> MainAppDelegate.getDataSource().getAllRecipes().size() == 2, 100, 20000));
        recipes.showRecipeOnClick(0);
        RecipeSlideActivity slides = start(RecipeSlideActivity.class, next());
        assertTrue(Idle.until(() -> find(slides, "Peach cobbler") != null, 100, 20000));
        assertNotNull(find(slides, "4 cups sliced peaches"));
        assertNotNull(find(slides, "Heat the oven to 350 F."));
    }

    /** The launcher start through the setup download, then the home screen it opens. */
    private ActivityController<MainActivity> launch() {
        prefs.edit().putBoolean("gps_asked", true).apply();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launcher).setup();
        // peek leaves the intent started by the splash in place, so the next() call below can take
        // it.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        return Robolectric.buildActivity(MainActivity.class, next()).setup();
    }

    /** Top stories as the News button opens them, once they are stored. */
    private ViewHeadlines headlines() {
        prefs.edit().putString("domainPrefix", server.baseUrl()).apply();
        Intent intent = new ActionHandler(app).getSingleIntent("action_headlines", "Top Stories", "/home/headlines", "", "News", "/wdlr/news", "News");
        ViewHeadlines headlines = start(ViewHeadlines.class, intent);
        // The five served stories must be stored before any of them can be opened.
        assertTrue(Idle.until(() -> MainAppDelegate.getDataSource().getAllNews().size() == 5, 100, 20000));
        return headlines;
    }

    private ViewEditLocations editLocations(Address... found) {
        Intent intent = new ActionHandler(app).getSingleIntent("action_edit_locations", "Edit Locations", "", "", "Weather", "/wdlr/weather", "Weather");
        ViewEditLocations screen = start(ViewEditLocations.class, intent);
        // The screen's geocoder returns the given addresses for any lookup; with none given,
        // searches find nothing.
        shadowOf(screen.geocoder).setFromLocation(Arrays.asList(found));
        return screen;
    }

    private static Address albany() {
        Address albany = new Address(Locale.US);
        albany.setLocality("Albany");
        albany.setAdminArea("Georgia");
        albany.setPostalCode("31701");
        return albany;
    }

    private Intent radarIntent() {
        return new ActionHandler(app).getSingleIntent("action_weather_radar", "Interactive Radar", "", "", "Weather", "/wdlr/weather", "Weather");
    }

    private static AutoCompleteTextView searchBox(ViewEditLocations screen) {
        // The search box is the first child of itemContainer.
        return (AutoCompleteTextView) ((ViewGroup) screen.findViewById(R.id.itemContainer)).getChildAt(0);
    }

    private static View tile(MainActivity main) {
        return main.findViewById(R.id.main_layout).findViewWithTag("weather_tile");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent next() {
        // Each call removes the intent it returns, so every started activity is read once and null
        // means nothing more was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The first TextView under v whose text contains the given text. */
    private static TextView find(View v, String text) {
        // Checks the view before its children, depth first, and matches on contains, so part of a
        // longer text is enough; it returns null when nothing matches.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
