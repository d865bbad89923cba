/*
 * Drives the home screen and the screen drawers under Robolectric on data from a local
 * StationServer proxy. launch sets gps_asked, runs the splash setup download and builds
 * MainActivity from the intent the splash starts. again() builds a fresh MainActivity on the data
 * already stored, without another download. tile, text and texts find views by their visible
 * labels, shown finds an open dialog by title, and tap clicks a view and returns the intent it
 * started. Tests check requests through server.seen, whose entries read as method, path and
 * status.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.dallalor.android.source.stationserver.StationServer;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Home screen (MainActivity) and the drawer of the screens, started as the app starts them, on the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    StationServer server;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "GDM" preferences that launch writes gps_asked to; tests change keys here before
     * rebuilding the home screen.
     */
    SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
    }

    @After public void tearDown() throws Exception { server.close(); }

    /** The launcher intent (GPS already declined) runs the setup download; returns the home screen it opens. */
    static MainActivity launch(Application app) {
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        Robolectric.buildActivity(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Waits up to 60 s for the splash to start its next activity. MainActivity is then built
        // from that very intent, so its extras carry over.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    MainActivity again() {
        // Starts no splash and no download; the screen reads whatever an earlier launch stored.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** The view a tap on the titled home tile reaches. */
    static View tile(MainActivity a, String title) {
        // Each touchable view's parent is treated as a tile. The title is the first text of
        // another ViewGroup child, and the touchable view itself is returned. For "News" that is
        // the image, whose parent also holds the badge.
        for (View v : a.findViewById(R.id.main_layout).getTouchables()) {
            ViewGroup tile = (ViewGroup) v.getParent();
            for (int i = 0; i < tile.getChildCount(); i++) {
                if (tile.getChildAt(i) != v && tile.getChildAt(i) instanceof ViewGroup && title.equals(text(tile.getChildAt(i)))) return v;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    static String text(View v) {
        // Follows first children down until a TextView; returns null for an image or an empty
        // group.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) return text(((ViewGroup) v).getChildAt(0));
        return null;
    }

    static List<String> texts(View v, List<String> out) {
        // Collects every TextView text depth-first in layout order, and returns out so calls can
        // be nested in asserts.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The showing dialog with that title, or null. */
    static android.app.Dialog shown(String title) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count; the title is matched against all texts in the
            // dialog's window.
            if (d.isShowing() && texts(d.getWindow().getDecorView(), new ArrayList<>()).contains(title)) return d;
        }
        return null;
    }

    Intent tap(View v) {
        // getNextStartedActivity also removes the intent, so each tap sees only what its own click
        // started, or null if nothing was started.
        v.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void gridOpensATileThroughTheActionHandler() {
        MainActivity a = launch(app);
        List<String> titles = texts(a.findViewById(R.id.main_layout), new ArrayList<>());
        // containsAll rather than equals, since the grid holds other texts too; the list is the
        // failure message.
        assertTrue(titles.toString(), titles.containsAll(List.of("News", "Weather", "Watch Live", "Video", "Radar", "Closings")));
        assertNull(shown("Error"));
        Intent video = tap(tile(a, "Video"));
        assertEquals(ViewVideoPlaylistJW.class.getName(), video.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/playlists/news", video.getStringExtra("playlist"));
        assertEquals("Video", video.getStringExtra("container"));
        assertEquals("Home Screen/Video", video.getStringExtra("trackerString"));

        // A stored tile count that does not match the tiles on hand makes the rebuilt home screen
        // show "Error".
        prefs.edit().putInt("masterButtonCount", 7).apply(); // a tile missing
        again();
        AlertDialog error = (AlertDialog) shown("Error");
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The condition is never true, so this just idles for the whole bound and lets the click's
        // posted work run.
        Idle.until(() -> false, 0, 100);
        // The error dialog's button leads back to the splash and so to a new setup download.
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Tablet landscape qualifiers select the layout whose rows are tagged "row0", "row1" and so
     * on.
     */
    @Test @Config(qualifiers = "sw600dp-land")
    public void tabletGridPairsEveryTileWithALargeWeatherTile() {
        MainActivity a = launch(app);
        ViewGroup row0 = a.findViewById(R.id.main_layout).findViewWithTag("row0");
        assertTrue(texts(row0, new ArrayList<>()).containsAll(List.of("News", "Weather")));
        // The large weather tile fills its text only after the weather download answers.
        assertTrue(Idle.until(() -> texts(row0, new ArrayList<>()).contains("84\u00B0F | 65\u00B0F"), 100, 20000));
        ViewGroup news = (ViewGroup) tile(a, "News").getParent();
        // The badge is the last child of the News tile.
        ImageView badge = (ImageView) news.getChildAt(news.getChildCount() - 1);
        assertEquals(R.drawable.breaking_banner, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }

    @Test public void headlinesTileShowsTheLeadStoryImageAndBreakingBadge() {
        MainActivity a = launch(app);
        ImageView image = (ImageView) tile(a, "News");
        ViewGroup tile = (ViewGroup) image.getParent();
        // On the phone layout the badge is child 1 of the tile whose image is child 0.
        ImageView badge = (ImageView) tile.getChildAt(1);
        assertEquals(R.drawable.breaking_banner, shadowOf(badge.getDrawable()).getCreatedFromResId());
        // The image counts as loaded once it is a BitmapDrawable, and the server must have served
        // the photo with status 200.
        assertTrue(Idle.until(() -> image.getDrawable() instanceof BitmapDrawable, 0, 10000));
        assertTrue(server.seen.toString(), server.seen.contains("GET /images/photo.png 200"));
        assertEquals(ViewHeadlines.class.getName(), tap(image).getComponent().getClassName());
    }

    @Test public void weatherTileShowsFahrenheitThenCelsius() {
        MainActivity a = launch(app);
        View wx = tile(a, "Weather");
        assertTrue(Idle.until(() -> texts(wx, new ArrayList<>()).contains("78\u00B0F"), 100, 20000));
        assertTrue(texts(wx, new ArrayList<>()).contains("Macon, GA"));
        // The alert icon is the weather tile's last child.
        ImageView alert = (ImageView) ((ViewGroup) wx).getChildAt(((ViewGroup) wx).getChildCount() - 1);
        assertEquals(R.drawable.wx_alert, shadowOf(alert.getDrawable()).getCreatedFromResId());
        // The current weather is fetched for zip 31201.
        assertTrue(server.seen.contains("GET /wsi_data_feed_json.php?zip=31201 200"));
        assertEquals(ViewWeather.class.getName(), tap(wx).getComponent().getClassName());

        prefs.edit().putBoolean("celsiusEnabled", true).apply();
        // The expected text is built from the stored currents. The regex rejects something like
        // "null°C", so the check below cannot pass on a missing value.
        String celsius = MainAppDelegate.getDataSource().getWXCurrents().get(0).get_temperatureC() + "\u00B0C";
        assertTrue(celsius, celsius.matches("\\d+\u00B0C"));
        View wxC = tile(again(), "Weather");
        assertTrue(Idle.until(() -> texts(wxC, new ArrayList<>()).contains(celsius), 100, 20000));
    }

    @Test public void homeScreenLeftBeforeItsWeatherCameStopsRetrying() {
        View first = tile(launch(app), "Weather");
        assertTrue(Idle.until(() -> texts(first, new ArrayList<>()).contains("78\u00B0F"), 100, 20000));
        // A zero timestamp marks the stored weather as stale, so the next home screen fetches it
        // again.
        prefs.edit().putLong("wx_updated_timestamp", 0).apply();
        // A home screen built and torn down at once, leaving before its weather arrives.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().pause().stop().destroy();
        View wx = tile(again(), "Weather");
        assertTrue(Idle.until(() -> texts(wx, new ArrayList<>()).contains("78\u00B0F"), 100, 20000));
        // the weather gone stale while the screen shown has it: the screen left does not clear it
        prefs.edit().putLong("wx_updated_timestamp", 0).apply();
        // Advances the main looper 11 s so that delayed work posted by either screen runs before
        // the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        WidgetTest.finishDownloads();
        // The screen that was left has not cleared the weather that the shown screen holds.
        assertEquals(1, MainAppDelegate.getDataSource().getWXCurrents().size());
    }

    @Test public void weatherTileColourAndIconFollowTheIconCode() {
        launch(app);
        // Each row is an icon code followed by the expected background RGB. For example, code 65
        // expects Color.rgb(51, 127, 235) and the drawable named "wx1_65".
        int[][] cases = {{65, 51, 127, 235}, {97, 57, 3, 82}, {110, 111, 85, 123}, {116, 57, 56, 58}};
        // Writes straight into the app's setup.db, and try-with-resources closes it; the UPDATE
        // sets the code on every currents row.
        try (SQLiteDatabase db = app.openOrCreateDatabase("setup.db", Context.MODE_PRIVATE, null)) {
            for (int[] c : cases) {
                db.execSQL("UPDATE wx_currents SET icon_code = ?", new Object[] {String.valueOf(c[0])});
                prefs.edit().putLong("wx_updated_timestamp", System.currentTimeMillis()).apply(); // the stored currents are fresh
                ViewGroup wx = (ViewGroup) tile(again(), "Weather");
                assertEquals("code " + c[0], Color.rgb(c[1], c[2], c[3]), ((ColorDrawable) wx.getBackground()).getColor());
                // The icon sits three levels down, child 1 each time, so a layout change moves it.
                ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) wx.getChildAt(1)).getChildAt(1)).getChildAt(1);
                // The expected drawable is looked up by name from the code, for example "wx1_110".
                assertEquals("code " + c[0], app.getResources().getIdentifier("wx1_" + c[0], "drawable", app.getPackageName()),
                        shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }
    }

    /** A banner row: id, link, type, days, dates and times. */
    static void banner(String cid, String link, String type, String days, String start, String end, String from, String to) {
        // The arguments go in a different order from this helper's parameters: start, end, from,
        // to, then days last; the other columns are left empty.
        MainAppDelegate.getDataSource().createBanner(cid, "", "", "", "", link, "", type, start, end, from, to, days);
    }

    @Test public void scheduledBannersShowByDateTimeAndType() {
        launch(app);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String yesterday = day.format(new java.util.Date(now.getTimeInMillis() - 86400000L));
        String tomorrow = day.format(new java.util.Date(now.getTimeInMillis() + 86400000L));
        String lastWeek = day.format(new java.util.Date(now.getTimeInMillis() - 7 * 86400000L));
        String today = new SimpleDateFormat("EEEE", Locale.US).format(now.getTime());
        String otherDay = new SimpleDateFormat("EEEE", Locale.US).format(new java.util.Date(now.getTimeInMillis() + 86400000L));
        // a window of today that holds now, and one that does not
        String[] in = {"00:00:00", "23:59:59"};
        // A two-second window in the other half of the day, so it never holds now. At 09:00 it is
        // 23:59:58 to 23:59:59; at 15:00 it is 00:00:00 to 00:00:01.
        String[] out = now.get(Calendar.HOUR_OF_DAY) < 12 ? new String[] {"23:59:58", "23:59:59"} : new String[] {"00:00:00", "00:00:01"};
        MainAppDelegate.getDataSource().deleteAllBanners();
        // Only "1", "3" and "6" are expected to show. "3" has today among its days, "6" has no
        // type and shows despite its window, and "7" ended yesterday.
        banner("1", "/daily-in", "DAILY", "", yesterday, tomorrow, in[0], in[1]);
        banner("2", "/daily-out", "DAILY", "", yesterday, tomorrow, out[0], out[1]);
        banner("3", "/weekly-today", "WEEKLY", "Monday," + today, yesterday, tomorrow, in[0], in[1]);
        banner("4", "/weekly-other", "WEEKLY", otherDay, yesterday, tomorrow, in[0], in[1]);
        banner("5", "/weekly-today-out", "WEEKLY", today, yesterday, tomorrow, out[0], out[1]);
        banner("6", "/other", "", "", yesterday, tomorrow, out[0], out[1]);
        banner("7", "/ended", "", "", lastWeek, yesterday, in[0], in[1]);
        // Reuses id "1"; the expected list holds "/daily-in" and no "/repeated".
        banner("1", "/repeated", "DAILY", "", yesterday, tomorrow, in[0], in[1]);
        // Keeps a closings banner out of the slots being read, so every ResizableImageView here is
        // a scheduled banner.
        prefs.edit().putString("has_closings", "false").apply();

        LinearLayout main = again().findViewById(R.id.main_layout);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < main.getChildCount(); i++) {
            // Each banner's tap carries its link as the "url" extra, read in layout order.
            if (main.getChildAt(i) instanceof ResizableImageView) shown.add(tap(main.getChildAt(i)).getStringExtra("url"));
        }
        assertEquals(List.of("/daily-in", "/weekly-today", "/other"), shown);
    }

    @Test public void closingsBannerFromSetupThenItsFallback() {
        MainActivity a = launch(app);
        // The setup download sets has_closings to "true", so the closings banner leads the layout.
        assertEquals("true", prefs.getString("has_closings", ""));
        LinearLayout main = a.findViewById(R.id.main_layout);
        Intent closings = tap(main.getChildAt(0));
        assertEquals(WebViewActivity.class.getName(), closings.getComponent().getClassName());
        // The closings link carries "?hideNav=yes".
        assertEquals(server.baseUrl() + "/weather/closings?hideNav=yes", closings.getStringExtra("url"));
        assertTrue(server.seen.contains("GET /images/closings.png 200"));
        Intent live = tap(main.getChildAt(1)); // the scheduled banner names the module "Watch Live"
        assertEquals(ViewVideoPlayer.class.getName(), live.getComponent().getClassName());
        assertEquals("Watch Live", live.getStringExtra("title"));

        MainAppDelegate.getDataSource().deleteAllBanners();
        // With no banner rows stored, slot 0 falls back to the built-in closings_banner image.
        ImageView fallback = (ImageView) ((LinearLayout) again().findViewById(R.id.main_layout)).getChildAt(0);
        assertEquals(R.drawable.closings_banner, shadowOf(fallback.getDrawable()).getCreatedFromResId());
        Intent button = tap(fallback);
        assertEquals("Closings", button.getStringExtra("title"));
        assertEquals(server.baseUrl() + "/weather/closings?hideNav=yes", button.getStringExtra("url"));
        // Only the fallback's intent carries "closings" as openExternal.
        assertEquals("closings", button.getStringExtra("openExternal"));
    }

    @Test public void adSlotFallsBackToTheDefaultImage() {
        MainActivity a = launch(app);
        ViewGroup slot = a.findViewById(R.id.adview);
        // Waits with the longest bound in these tests, two minutes, for the backup ad, which is
        // tagged "backup_ad_image".
        assertTrue(Idle.until(() -> slot.findViewWithTag("backup_ad_image") != null, 2000, 120000));
        ImageView image = (ImageView) ((ViewGroup) slot.findViewWithTag("backup_ad_image")).getChildAt(0);
        assertTrue(Idle.until(() -> image.getDrawable() != null, 0, 10000));
        assertTrue(server.seen.contains("GET /designimages/android_app_default_ad_320x50.jpg 200"));
        Intent link = tap(image);
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        // The backup ad opens its link in a WebViewActivity marked to open externally.
        assertEquals("true", link.getStringExtra("openExternal"));
    }

    Intent search(MainActivity a, String query) {
        SearchView view = (SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which fires the search view's submit handling.
        view.setQuery(query, true);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void searchOpensHeadlinesOrTheSearchPage() {
        Intent headlines = search(launch(app), " city council ");
        assertEquals(ViewHeadlines.class.getName(), headlines.getComponent().getClassName());
        // The query is trimmed and its space becomes '+': " city council " turns into
        // "city+council".
        assertEquals("city+council", headlines.getStringExtra("path"));
        assertEquals("true", headlines.getStringExtra("search"));
        assertEquals("Search Results", headlines.getStringExtra("title"));

        prefs.edit().putString("search_url", server.baseUrl() + "/search/").apply();
        Intent page = search(again(), "city council");
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // With search_url set, the page URL is search_url, then the query, then "/1/".
        assertEquals(server.baseUrl() + "/search/city+council/1/", page.getStringExtra("url"));
        assertEquals("true", page.getStringExtra("openExternal"));
    }

    @Test public void menuOpensSettingsAndInbox() {
        MainActivity a = launch(app);
        shadowOf(a).clickMenuItem(R.id.menu_settings);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 1.
        assertEquals(1, settings.requestCode);
        shadowOf(a).clickMenuItem(R.id.menu_inbox);
        org.robolectric.shadows.ShadowActivity.IntentForResult inbox = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(InboxView.class.getName(), inbox.intent.getComponent().getClassName());
        // Builds both screens from the captured intents so that their own setup runs too.
        Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();
        Robolectric.buildActivity(InboxView.class, inbox.intent).setup();
    }

    /** The device's tags, once every getTags call made before has been answered. */
    static JSONObject tags() {
        // An AtomicReference lets the callback hand the tags back to the waiting test; the wait
        // gives up after 5 s.
        AtomicReference<JSONObject> tags = new AtomicReference<>();
        OneSignal.getTags(tags::set);
        assertTrue(Idle.until(() -> tags.get() != null, 0, 5000));
        return tags.get();
    }

    @Test public void firstStartTicksEveryDefaultTopicThenSendsTheTickedTags() throws Exception {
        // the start's two passes: News, then the other defaults
        assertEquals("{\"News\":\"true\",\"General\":\"true\",\"Live\":\"true\",\"Sports\":\"true\",\"Weather\":\"\",\"WxUpdates\":\"\"}", tags().toString());
        launch(app);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.getListView();
        // Four topics are listed, all ticked on first start.
        assertEquals(4, list.getCount());
        for (int i = 0; i < 4; i++) assertTrue(list.isItemChecked(i));
        // Clicking row 3 unticks it and sends "Sports" as "false", so row 3 is Sports; "News"
        // stays "true".
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertEquals("false", tags().getString("Sports"));
        assertEquals("true", tags().getString("News"));

        // Clears the recorded dialogs so that any dialog found afterwards comes from the rebuilt
        // screen.
        ShadowDialog.reset();
        again();
        Idle.until(() -> false, 0, 1000);
        // The topic dialog is not shown a second time.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void drawerOpensTheFirstContainersButtons() {
        MainActivity a = launch(app);
        ViewGroup drawer = a.findViewById(R.id.left_drawer);
        // The drawer lists the first container's buttons in order.
        assertEquals(List.of("Top Stories", "Local News", "Sports", "News App", "Comments", "Newsroom Map", "Scores"), texts(drawer, new ArrayList<>()));
        // Child 0 of the drawer holds the entries; entry 1 is "Local News".
        Intent local = tap(((ViewGroup) drawer.getChildAt(0)).getChildAt(1));
        assertEquals(ViewHeadlines.class.getName(), local.getComponent().getClassName());
        assertEquals("/news", local.getStringExtra("path"));
        assertEquals("News", local.getStringExtra("container"));
    }

    @Test public void screensShowTheirContainersDrawer() {
        launch(app);
        SetupDataSource data = MainAppDelegate.getDataSource();
        // For each button, the drawer must list its container's button titles in order. Tapping
        // the button's own entry must open the same activity class.
        for (String title : new String[] {"School Closings", "Edit Locations", "Send Us Your Photos", "Settings"}) {
            ButtonSetup b = data.getSingleButtonFromTitle(title);
            List<String> titles = new ArrayList<>();
            for (ButtonSetup row : data.getButtonsFromContainer(b.getContainer())) titles.add(row.getTitle());
            // Builds the intent the app builds for this button, so each screen is opened as a tap
            // would open it.
            Intent intent = new ActionHandler(app).getAction(b, "");
            BaseActivity screen = (BaseActivity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
            ViewGroup drawer = screen.findViewById(R.id.left_drawer);
            assertEquals(title, titles, texts(drawer, new ArrayList<>()));
            assertEquals(classOf(intent), classOf(tap(((ViewGroup) drawer.getChildAt(0)).getChildAt(titles.indexOf(title)))));
        }
    }

    @Test public void drawerWithoutSetupOffersRetry() {
        // a screen given no container (as banners and pushes open them) before any setup was stored
        Intent page = new ActionHandler(app).getSingleIntent("action_get_url", "Closings", server.baseUrl() + "/weather/closings", "false", "", "", "");
        Robolectric.buildActivity(WebViewActivity.class, page).setup();
        // With no setup stored, the screen offers "Network Issue"; its positive button restarts
        // the splash.
        android.app.AlertDialog dialog = (android.app.AlertDialog) shown("Network Issue");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(() -> false, 0, 100);
        assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends android.app.Activity> classOf(Intent intent) {
        try {
            // Turns the intent's component name back into the activity class. A missing class
            // becomes an AssertionError, so the test fails instead of throwing a checked
            // exception.
            return (Class<? extends android.app.Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
