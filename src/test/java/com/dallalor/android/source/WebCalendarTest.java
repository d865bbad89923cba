/*
 * Robolectric tests that drive the station app's web screens, community calendar, day list and the
 * web app's JavaScript bridge against a local StationServer that each test starts and closes.
 * setUp stores the server's address, call letters and a navigation colour in the "GDM"
 * preferences. action() turns an action name and its data into a screen intent through
 * ActionHandler. Each test builds the screen from that intent, then reads what it loaded, showed
 * or started through Robolectric shadows and the server's request log. The bridge is reached
 * through AndroidBridgeSingleton rather than the screen, so the PWA tests build PwaWebviewActivity
 * before calling any handler.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.browser.customtabs.CustomTabsIntent;

import com.dallalor.android.source.PWA.AndroidBridge;
import com.dallalor.android.source.PWA.AndroidBridgeSingleton;
import com.dallalor.android.source.PWA.PwaWebviewActivity;
import com.dallalor.android.source.stationserver.StationServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** Web pages and Custom Tabs, the community calendar and day, and the web app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebCalendarTest {
    /**
     * Started anew in setUp for each test, so its seen list holds only this test's requests, each
     * as one line of method, path with query, and status code.
     */
    StationServer server;
    /**
     * Tests write its "GDM" preferences and read the activities screens start through
     * shadowOf(app).getNextStartedActivity(), which takes intents off a queue in order and gives
     * null when none is left.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putString("domainPrefix", server.baseUrl())
                .putString("domain", server.baseUrl().substring("http://".length())).putString("station_callletters", "wdlr")
                .putString("nav_color", "30,58,95").apply();
    }

    @After public void tearDown() throws Exception { server.close(); }

    Intent action(String action, String title, String data, String extra, String container) {
        // extra and container pass through unchanged, with a fixed "/wdlr/news" and "Home/" plus
        // the container as the last two arguments; for container "News" the analytics test expects
        // screen names beginning "Home/News".
        return new ActionHandler(app).getSingleIntent(action, title, data, extra, container, "/wdlr/news", "Home/" + container);
    }

    WebView web(Intent i) {
        // setup() runs the screen through create, start and resume; the returned WebView's shadow
        // tells which URL it was asked to load.
        return Robolectric.buildActivity(WebViewActivity.class, i).setup().get().findViewById(R.id.webView);
    }

    // <editor-fold desc="WebViewActivity">
    @Test public void pageOpensInTheAppAndHandsOnMailAndPhoneLinks() {
        String url = server.baseUrl() + "/weather/closings?hideNav=yes";
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, action("action_get_url", "School Closings", url, "false", "More")).setup().get();
        WebView web = w.findViewById(R.id.webView);
        // The intent's URL is loaded exactly as given, query string included.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // the banner shows only on the station's own pages
        assertEquals(View.GONE, w.findViewById(R.id.adview).getVisibility());

        // Called as the WebView would call it for a tapped link: a mailto link starts
        // ACTION_SENDTO with the address as a one-element EXTRA_EMAIL array, and a tel link starts
        // ACTION_DIAL with the same URI as data.
        web.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:news@example.com");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"news@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        web.getWebViewClient().shouldOverrideUrlLoading(web, "tel:4785550100");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4785550100", dial.getDataString());
        // A link to a page on the station's server is not handed to another app; it loads in this
        // WebView, and the banner turns VISIBLE.
        web.getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + "/contests?station=wdlr");
        assertEquals(server.baseUrl() + "/contests?station=wdlr", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, w.findViewById(R.id.adview).getVisibility());

        // Share sends the title and the URL the screen was opened with, not the contests page
        // loaded since.
        shadowOf(w).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("School Closings", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void progressBeforeThePageHasAUrlMovesTheBar() {
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, action("action_get_url", "School Closings", "", "false", "More")).setup().get();
        WebView web = w.findViewById(R.id.webView);
        // With empty data there is no page URL yet, and a progress report of 10 still sets the bar
        // to 10.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(10, ((ProgressBar) w.findViewById(R.id.progressBar)).getProgress());
    }

    @Test public void externalVideoOpensInACustomTabWithShareAndSettings() {
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, action("action_external_video", "Partner Video", "ext501", "", "Video")).setup().get();
        Intent tab = shadowOf(app).getNextStartedActivity();
        // The video id is appended to the domain prefix as vidid, and that URL opens in a Custom
        // Tab rather than this screen's WebView.
        String url = server.baseUrl() + "/templates/App_External_Video?vidid=ext501";
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(url, tab.getDataString());
        assertEquals(Color.rgb(30, 58, 95), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        // The screen finishes itself after starting the tab.
        assertTrue(w.isFinishing());

        Bundle button = tab.getBundleExtra(CustomTabsIntent.EXTRA_ACTION_BUTTON_BUNDLE);
        assertEquals("Share Link", button.getString(CustomTabsIntent.KEY_DESCRIPTION));
        // getSavedIntent reads the intent a PendingIntent wraps, here an ACTION_SEND carrying the
        // same URL as the tab.
        Intent share = shadowOf((PendingIntent) button.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
        Bundle menu = tab.<Bundle>getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS).get(0);
        assertEquals("Settings", menu.getString(CustomTabsIntent.KEY_MENU_ITEM_TITLE));
        Intent settings = shadowOf((PendingIntent) menu.getParcelable(CustomTabsIntent.KEY_PENDING_INTENT)).getSavedIntent();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test public void galleriesOpenTheSlideShowPage() {
        String host = "http://" + server.baseUrl().substring("http://".length());
        // Gallery id and extra become imgs and titles with fs=y added, the space left unencoded;
        // the slide show id becomes sid, and its empty extra adds nothing.
        assertEquals(host + "/templates/App_Slide_Show?imgs=2001&titles=Storm damage&fs=y",
                shadowOf(web(action("action_image_gallery_full", "Photo Gallery", "2001", "Storm damage", "Video"))).getLastLoadedUrl());
        assertEquals(host + "/templates/App_Slide_Show?sid=1001",
                shadowOf(web(action("action_slide_show", "Park Slideshow", "1001", "", "Video"))).getLastLoadedUrl());
    }
    // </editor-fold>

    // <editor-fold desc="Calendar and day">
    ViewCalendar calendar() {
        ViewCalendar c = Robolectric.buildActivity(ViewCalendar.class, action("action_community_calendar", "Community Calendar", "/community/events", null, "Community")).setup().get();
        // Waits through Idle.until until sub_container turns VISIBLE, which the tests take as the
        // events having been shown; assertTrue fails the test if the wait gives up.
        assertTrue(Idle.until(() -> c.findViewById(R.id.sub_container).getVisibility() == View.VISIBLE, 100, 20000));
        return c;
    }

    /** The calendar's days that can be tapped, from today on. */
    static List<TextView> days(View v, List<TextView> into) {
        if (v instanceof ViewGroup) {
            // Depth first in child order, so the list keeps layout order; groups are only walked,
            // never added, and TextViews without a click listener are left out.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) days(((ViewGroup) v).getChildAt(i), into);
        } else if (v instanceof TextView && v.hasOnClickListeners()) {
            into.add((TextView) v);
        }
        return into;
    }

    static boolean marked(TextView day) {
        // instanceof is false for a null background, so a day with no background or any other
        // drawable counts as unmarked.
        return day.getBackground() instanceof ColorDrawable && ((ColorDrawable) day.getBackground()).getColor() == Color.parseColor("#90CAF9");
    }

    @Test public void calendarMarksTheDaysThatHaveEvents() {
        List<TextView> days = days(calendar().findViewById(R.id.calendar_view), new ArrayList<>());
        List<Integer> marked = new ArrayList<>();
        // Indexes rather than views are kept, so the expected list reads as day offsets from
        // today, index 0 being today.
        for (int i = 0; i < days.size(); i++) if (marked(days.get(i))) marked.add(i);
        // today (two events), in two days and in twenty days
        assertEquals(List.of(0, 2, 20), marked);
    }

    @Test public void tappingAMarkedDayOpensThatDaysEvents() {
        List<TextView> days = days(calendar().findViewById(R.id.calendar_view), new ArrayList<>());
        days.get(1).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        days.get(2).performClick();
        Intent day = shadowOf(app).getNextStartedActivity();
        Calendar in2 = Calendar.getInstance();
        in2.add(Calendar.DAY_OF_MONTH, 2);
        // Day and month carry no zero padding, and the month gets one added because Calendar.MONTH
        // counts from 0.
        assertEquals(in2.get(Calendar.DAY_OF_MONTH) + "/" + (in2.get(Calendar.MONTH) + 1) + "/" + in2.get(Calendar.YEAR), day.getStringExtra("title"));
        assertEquals(List.of("Symphony in the park"), titles(dayScreen(day)));
    }

    ViewCommunityToday dayScreen(Intent i) {
        ViewCommunityToday d = Robolectric.buildActivity(ViewCommunityToday.class, i).setup().get();
        assertTrue(Idle.until(() -> d.findViewById(R.id.sub_container).getVisibility() == View.VISIBLE, 100, 20000));
        return d;
    }

    static List<String> titles(ViewCommunityToday d) {
        List<String> titles = new ArrayList<>();
        LinearLayout events = d.findViewById(R.id.communityContainer);
        // Child 0 of each row is the title; a day without events gives one row holding the
        // no-events message, as the tomorrow check shows.
        for (int i = 0; i < events.getChildCount(); i++) titles.add(line((ViewGroup) events.getChildAt(i), 0));
        return titles;
    }

    static String line(ViewGroup event, int i) {
        // Throws ClassCastException if that child is not a TextView.
        return ((TextView) event.getChildAt(i)).getText().toString();
    }

    @Test public void theDayListsItsEvents() {
        ViewCommunityToday d = dayScreen(action("action_community_today", "Today in the Community", "/community/events", null, "Community"));
        LinearLayout events = d.findViewById(R.id.communityContainer);
        // Locale.US keeps the MM/dd/yyyy digits the same as the ed parameter the screen sends,
        // whatever the default locale.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new java.util.Date());
        assertEquals(2, events.getChildCount());
        assertEquals("Library story time", line((ViewGroup) events.getChildAt(0), 0));
        assertEquals(today + " - 10:30 AM", line((ViewGroup) events.getChildAt(0), 1));
        assertEquals(today, line((ViewGroup) events.getChildAt(1), 1));
        // Path and date go into the query unencoded, slashes included, and the server answered
        // 200.
        assertTrue(server.seen.contains("GET /templates/json_daily_event_list?path=/community/events&ed=" + today + " 200"));

        Intent tomorrow = action("action_community_today", "Tomorrow", "/community/events", null, "Community");
        // The date extra is in milliseconds; 86400000 is 24 hours, so the screen asks for the next
        // day, which has no events.
        tomorrow.putExtra("date", System.currentTimeMillis() + 86400000L);
        assertEquals(List.of("There are no events for this date."), titles(dayScreen(tomorrow)));
    }

    /** Started, then left before its download ran, which ends while the screen is away. */
    static <T extends Activity> ActivityController<T> leftWhileLoading(Class<T> type, Intent i) {
        List<Runnable> held = new ArrayList<>();
        // Each AsyncTask started while the screen is set up is handed to this list instead of
        // being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // The screen is created, started, resumed and paused before any held download has run.
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup().pause();
        // null ends the override, so tasks started later run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held downloads on this thread while the screen is paused.
        held.forEach(Runnable::run);
        // The condition never holds, so this only lets pending work run for the timeout, and its
        // result is ignored.
        Idle.until(() -> false, 0, 100);
        return c;
    }

    @Test public void calendarLeftWhileLoadingShowsOnReturn() {
        // resume() returns to the screen after the result came in while it was paused; the
        // calendar still shows it, day 2 marked.
        ViewCalendar c = leftWhileLoading(ViewCalendar.class, action("action_community_calendar", "Community Calendar", "/community/events", null, "Community")).resume().get();
        assertTrue(Idle.until(() -> c.findViewById(R.id.sub_container).getVisibility() == View.VISIBLE, 100, 20000));
        assertTrue(marked(days(c.findViewById(R.id.calendar_view), new ArrayList<>()).get(2)));
    }

    @Test public void dayLeftWhileLoadingShowsOnReturn() {
        ViewCommunityToday d = leftWhileLoading(ViewCommunityToday.class, action("action_community_today", "Today in the Community", "/community/events", null, "Community")).resume().get();
        assertTrue(Idle.until(() -> d.findViewById(R.id.sub_container).getVisibility() == View.VISIBLE, 100, 20000));
        assertEquals(List.of("Library story time", "Riverfront cleanup"), titles(d));
    }
    // </editor-fold>

    // <editor-fold desc="PWA bridge">
    PwaWebviewActivity pwa() {
        return Robolectric.buildActivity(PwaWebviewActivity.class, action("action_pwa_headlines", "News App", "/news", "", "News")).setup().get();
    }

    static ShadowWebView page(PwaWebviewActivity a) {
        // The shadow records the last JavaScript the screen evaluated and keeps that call's
        // callback, which the tests call to play the page's answer.
        return shadowOf((WebView) a.findViewById(R.id.pwa_webview));
    }

    static AndroidBridge bridge() {
        // The checks on the screen built just before show that the handlers act on it.
        return AndroidBridgeSingleton.getInstance().getAndroidBridge();
    }

    @Test public void readyPageHandsOverTheSetupAndItsNavColour() {
        PwaWebviewActivity a = pwa();
        bridge().onReadyHandler("{}");
        assertEquals("window.getSetupData();", page(a).getLastEvaluatedJavascript());
        String setup = "{\"setup\":{\"container\":[{\"title\":\"News\"}],\"settings\":[{\"nav_color\":\"200,100,50\"}]}}";
        // evaluateJavascript hands its result back as JSON, so a string result arrives quoted,
        // hence JSONObject.quote around the setup text.
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(setup));

        assertEquals("200,100,50", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("nav_color", ""));
        assertEquals("[{\"title\":\"News\"}]", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("containerArray", ""));
        // Each part of the nav colour times 0.8: 200, 100, 50 give 160, 80, 40.
        assertEquals(Color.rgb(160, 80, 40), a.getWindow().getStatusBarColor());

        // spaces after the commas are read past; a colour of fewer than three parts is not taken
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(setup.replace("200,100,50", "100, 50, 25")));
        // 100, 50, 25 times 0.8 give 80, 40, 20.
        assertEquals(Color.rgb(80, 40, 20), a.getWindow().getStatusBarColor());
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(setup.replace("200,100,50", "100,50")));
        // The stored colour keeps its spaces, and the two-part value leaves both it and the status
        // bar as they were.
        assertEquals("100, 50, 25", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("nav_color", ""));
        assertEquals(Color.rgb(80, 40, 20), a.getWindow().getStatusBarColor());
    }

    @Test public void searchFromTheWebAppOpensItsSearchResults() {
        PwaWebviewActivity a = pwa();
        // Puts a search button on the right of the toolbar, which adds the action_search item
        // whose SearchView is used next.
        bridge().menuHandler("{\"left\":[],\"right\":[{\"button\":\"search\"}]}");
        ((SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(" city council ", true);

        // Submitting opens another PwaWebviewActivity titled Search Results; the query is trimmed
        // and its space encoded as a plus.
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(PwaWebviewActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Search Results", results.getStringExtra("title"));
        assertTrue(results.getStringExtra("path").contains("&search=city+council"));
    }

    @Test public void shareFromTheWebAppSharesThePagesUrl() {
        PwaWebviewActivity a = pwa();
        bridge().menuHandler("{\"left\":[],\"right\":[{\"button\":\"share\"}]}");
        a.toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        // The share item asks the page for its share URL, and the next line plays the page's
        // quoted answer.
        assertEquals("window.store.getState().shareUrl;", page(a).getLastEvaluatedJavascript());
        page(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + server.baseUrl() + "/story/1001\"");

        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser holding the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share Story", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(server.baseUrl() + "/story/1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void webAppReportsToAnalyticsAndComScore() {
        pwa();
        bridge().googleAnalyticsScreenHandler("Top Stories");
        bridge().googleAnalyticsEventHandler("{\"category\":\"story\",\"action\":\"open\",\"label\":\"1001\",\"value\":\"3\"}");
        // Hits are read from the end, the screen view second to last and the event last, so hits
        // sent before these calls do not matter.
        List<Map<String, String>> hits = MainAppDelegate.getGaTracker().getHits();
        assertEquals("Home/News/News/Top Stories", hits.get(hits.size() - 2).get("screen"));
        assertEquals("screenview", hits.get(hits.size() - 2).get("type"));
        assertEquals("open", hits.get(hits.size() - 1).get("action"));
        assertEquals("3", hits.get(hits.size() - 1).get("value"));
        // a value that is not a whole number is left out, the event is still sent
        bridge().googleAnalyticsEventHandler("{\"category\":\"video\",\"action\":\"play\",\"label\":\"v101\",\"value\":\"2.5\"}");
        hits = MainAppDelegate.getGaTracker().getHits();
        assertEquals("play", hits.get(hits.size() - 1).get("action"));
        assertNull(hits.get(hits.size() - 1).get("value"));

        // Clearing makes index 0 of the comScore tag the metadata call below, which carries the
        // upload id as ns_st_ci.
        ShadowLog.clear();
        bridge().comScoreMetaDataHandler("{\"uploadID\":\"v101\",\"vidTitle\":\"Council votes\",\"callletters\":\"WDLR\",\"comScoreType\":\"vod\"}");
        bridge().comScoreStartHandler("vod");
        bridge().comScoreAdStartHandler("livestream");
        bridge().comScoreStopHandler("true");
        assertTrue(ShadowLog.getLogsForTag("comScore").get(0).msg.contains("ns_st_ci=v101"));
        // Each message is cut before " {"; one without it would make indexOf give -1 and substring
        // throw.
        List<String> streaming = ShadowLog.getLogsForTag("comScoreStreaming").stream().map(l -> l.msg.substring(0, l.msg.indexOf(" {"))).collect(Collectors.toList());
        // One event per start, ad start and stop, in call order; the stop reports the same 221 as
        // the ad start before it.
        assertEquals(List.of("play content part 111", "play advertisement 221", "stop 221"), streaming);
    }
    // </editor-fold>
}
