/*
 * Robolectric tests of the headlines list, the story pager, saved stories, the comments page and
 * the Outbrain recommendation grid, against a fresh StationServer whose base URL is stored as
 * "domainPrefix" with ad-zone preferences. Helpers build each screen from the intent the app would
 * send: ActionHandler intents for headlines and comments, byId for one story, and stored for a
 * story written straight into the data source. They then wait until the list has rows or the
 * pager's current page has a view. views() walks a view tree by type and test, and text, clickLink
 * and outbrainGrid build on it; requests() counts the server's recorded GETs so tests can pin how
 * many fetches happened.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dallalor.android.source.OutbrainGridView.OutbrainSingletonResponse;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Headlines, story pages, saved stories, comments and the Outbrain grid, each from where the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    StationServer server;
    Application app;
    /**
     * The GDM preferences the app reads and writes; tests set values here and check what the app
     * stored.
     */
    SharedPreferences prefs;

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        // All three values are set before any screen is built, so requests use the local server
        // and the /wdlr ad zones.
        prefs.edit().putString("domainPrefix", server.baseUrl()).putString("adzone_prefix", "/wdlr")
                .putString("default_adzone", "/wdlr/home").apply();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The cached recommendations are static; an earlier test's pager is never destroyed to clear them.
        OutbrainSingletonResponse.Instance().setResponse(null);
    }

    @After public void tearDown() throws Exception { server.close(); }

    /**
     * Matches by prefix against entries such as "GET /templates/json_headline_story?sid=1003 200":
     * a trailing space in the prefix, as in "sid=1003 ", stops it from also counting "sid=10031".
     */
    long requests(String prefix) { return server.seen.stream().filter(s -> s.startsWith("GET " + prefix)).count(); }

    /**
     * The fourth intent argument is the search flag: with "true" the path argument ("garden") is
     * used as the search words.
     */
    ActivityController<ViewHeadlines> headlines(String path, String search) {
        Intent intent = new ActionHandler(app).getSingleIntent("action_headlines", "Headlines", path, search, "News", "/wdlr/news", "");
        ActivityController<ViewHeadlines> c = Robolectric.buildActivity(ViewHeadlines.class, intent).setup().visible();
        waitForList(c.get());
        return c;
    }

    /**
     * Ready means the loading view is GONE, the adapter is set and at least one row is laid out;
     * the wait takes 20 ms clock steps for up to 10 s.
     */
    static void waitForList(ViewHeadlines a) {
        assertTrue(Idle.until(() -> a.findViewById(R.id.loadingView).getVisibility() == View.GONE
                && a.list.getAdapter() != null && a.list.getChildCount() > 0, 20, 10000));
    }

    /** The list's row at that position, scrolled into view. */
    static View row(ViewHeadlines a, int position) {
        a.list.scrollToPosition(position);
        // The holder exists only after the list lays out the new position, which idling the looper
        // does.
        assertTrue(Idle.until(() -> a.list.findViewHolderForAdapterPosition(position) != null, 20, 5000));
        return a.list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Touches 5 px inside the row's top-left corner in list coordinates; the row must already be
     * laid out, or findViewByPosition returns null and this throws.
     */
    static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Each call removes the intent it returns, so repeated calls step through started activities
     * and give null when none is left.
     */
    Intent nextStarted() { return shadowOf(app).getNextStartedActivity(); }

    /** The story pager as a tap on the headline with this placement opens it. */
    ActivityController<ScreenSlideActivity> storyAt(int placement) {
        // Placement is one higher than the page that opens: storyAt(2) shows page 1, storyAt(1)
        // page 0 (the park story).
        headlines("/home/headlines", "false").get().showStoryOnClick(placement);
        return pager(nextStarted());
    }

    /** The pager for one story as a push, the inbox or a saved story opens it. */
    Intent byId(String sid) {
        // The intent opens story sid at page 0 with saved "true"; aStoredStoryOpensByItsId
        // overrides saved with "false".
        return new Intent(app, ScreenSlideActivity.class).putExtra("startPage", 0).putExtra("sid", sid)
                .putExtra("saved", "true").putExtra("container", "").putExtra("adzone", "/wdlr/home");
    }

    /** The pager over the stored stories, with one stored story of this body and embed. */
    ActivityController<ScreenSlideActivity> stored(String article, String embed) {
        // Writes story 2001 with the given body and embed into the data source; the pager intent
        // then carries no "sid" and starts at page 0.
        MainAppDelegate.getDataSource().createNewsArticle("2001", "Stored story", article, server.baseUrl() + "/story/stored-2001.html", "", "", "1", "WDLR Staff",
                "", "", "", "/news", "false", "false", "false", "", "false", "false", "false", "false", "false", "", embed, "false");
        return pager(new Intent(app, ScreenSlideActivity.class).putExtra("startPage", 0).putExtra("container", "").putExtra("adzone", "/wdlr/news"));
    }

    static ActivityController<ScreenSlideActivity> pager(Intent intent) {
        ActivityController<ScreenSlideActivity> c = Robolectric.buildActivity(ScreenSlideActivity.class, intent).setup().visible();
        // The wait's result is ignored: if the page never appears, the pager is returned anyway
        // and page() gives null.
        Idle.until(() -> page(c.get()) != null, 20, 10000);
        return c;
    }

    static ViewPager viewPager(ScreenSlideActivity a) { return a.findViewById(R.id.pager); }

    /** The shown page's container, or null before the pager has its pages. */
    static LinearLayout page(ScreenSlideActivity a) {
        ViewPager pager = viewPager(a);
        if (pager.getAdapter() == null) return null;
        // For a position it already holds, FragmentStatePagerAdapter.instantiateItem returns the
        // existing fragment, so this reads the shown page and does not build a new one.
        View view = ((StoryPageFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
        return view == null ? null : view.findViewById(R.id.container);
    }

    /**
     * Depth-first, root before children, so matches come in layout order and get(0) is the first
     * match in the tree.
     */
    static <T extends View> List<T> views(View root, Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && test.test(type.cast(root))) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type, test));
        return found;
    }

    static TextView text(View root, String text) {
        // With no match get(0) throws, so the callers' assertNotNull can only pass.
        return views(root, TextView.class, t -> t.getText().toString().contains(text)).get(0);
    }

    /** Taps the link over the given text. */
    static void clickLink(View root, String linkText) {
        TextView view = text(root, linkText);
        Spanned spanned = (Spanned) view.getText();
        // Takes the spans over the link text's first character: for a link at index 10 the range
        // is 10 to 11, and the first ClickableSpan there is clicked.
        int at = spanned.toString().indexOf(linkText);
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
    }

    static GridView outbrainGrid(View root) {
        List<GridView> grids = views(root, GridView.class, g -> g.getId() == R.id.outbrain_gridview);
        // Null when the tree has no grid with this id; tests use this to require that a page has
        // no recommendations.
        return grids.isEmpty() ? null : grids.get(0);
    }

    static boolean gaEvent(String action, String label) {
        // True when any recorded analytics hit has both this action and this label.
        return MainAppDelegate.getGaTracker().getHits().stream().anyMatch(h -> action.equals(h.get("action")) && label.equals(h.get("label")));
    }

    @Test public void headlinesShowTheSectionWithTheAdRows() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        assertEquals(1, requests("/templates/json_headlines_list?placement=%2Fhome%2Fheadlines&abc="));
        // Seven adapter items, with view type 1 at position 4 (the in-list ad) and type 2 at
        // position 6, the row that later holds the recommendation grid.
        assertEquals(7, a.list.getAdapter().getItemCount());
        assertEquals(1, a.list.getAdapter().getItemViewType(4));
        assertEquals(2, a.list.getAdapter().getItemViewType(6));
        assertEquals("City council approves riverfront park", ((TextView) row(a, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.breaking_banner).getVisibility());
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.play_icon).getVisibility());
        // Row 2's date line ends with " - Sponsored", and row 3 shows the slideshow icon.
        assertTrue(((TextView) row(a, 2).findViewById(R.id.date)).getText().toString().endsWith(" - Sponsored"));
        assertEquals(View.VISIBLE, row(a, 3).findViewById(R.id.slide_icon).getVisibility());
        // Loading also stores the section path and a "flag|image URL" pair for the home screen.
        assertEquals("/home/headlines", prefs.getString("news_updated_path", ""));
        assertEquals("true|" + server.baseUrl() + "/images/photo.png", prefs.getString("home_news_image", ""));
    }

    @Test public void aSectionIsReusedForTenMinutes() {
        headlines("/home/headlines", "false");
        headlines("/home/headlines", "false");
        // Building the same section twice within ten minutes makes one request.
        assertEquals(1, requests("/templates/json_headlines_list"));
        // Moves the stored time back 600001 ms, one past ten minutes, so the next build fetches
        // again; a different path ("/news") then needs its own request.
        prefs.edit().putLong("news_updated_timestamp", prefs.getLong("news_updated_timestamp", 0) - 10 * 60 * 1000 - 1).apply();
        headlines("/home/headlines", "false");
        assertEquals(2, requests("/templates/json_headlines_list"));
        headlines("/news", "false");
        assertEquals(1, requests("/templates/json_headlines_list?placement=%2Fnews&"));
    }

    @Test public void staleHeadlinesReloadOnReturn() {
        ActivityController<ViewHeadlines> c = headlines("/home/headlines", "false");
        // Pausing and resuming with fresh data makes no new request.
        c.pause().resume();
        assertEquals(1, requests("/templates/json_headlines_list"));
        c.pause();
        // Backdated 11 min while paused; on resume the loading view shows at once and a second
        // request follows.
        prefs.edit().putLong("news_updated_timestamp", prefs.getLong("news_updated_timestamp", 0) - 11 * 60 * 1000).apply();
        c.resume();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.loadingView).getVisibility());
        waitForList(c.get());
        assertEquals(2, requests("/templates/json_headlines_list"));
    }

    @Test public void headlinesDownloadedWhilePausedShowOnReturn() throws Exception {
        ActivityController<ViewHeadlines> c = headlines("/home/headlines", "false");
        long shown = prefs.getLong("news_updated_timestamp", 0);
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Waits in real time, up to 10 s, until the refresh has stored a new timestamp, so the
        // download is done before the screen pauses.
        for (long end = System.currentTimeMillis() + 10000; prefs.getLong("news_updated_timestamp", 0) == shown && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        c.pause();
        // A condition that is never true makes this run the looper for the full 500 ms.
        Idle.until(() -> false, 20, 500);
        c.resume();
        waitForList(c.get());
        assertEquals(2, requests("/templates/json_headlines_list"));
    }

    @Test public void searchFromTheToolbarAndFromAButton() {
        ViewHeadlines a = headlines("garden", "true").get();
        // Searching sends the keywords; the trailing space matches the exact query before the
        // status.
        assertEquals(1, requests("/templates/json_headlines_search?searchKeywords=garden "));
        assertEquals(1, a.list.getAdapter().getItemCount());
        assertEquals("Spring home and garden show", ((TextView) row(a, 0).findViewById(R.id.title)).getText().toString());

        SearchView search = (SearchView) a.toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Surrounding spaces are trimmed and the inner space becomes "+", which is then encoded as
        // "%2B": "  riverfront park " is requested as "riverfront%2Bpark".
        search.setQuery("  riverfront park ", true);
        waitForList(a);
        assertEquals(1, requests("/templates/json_headlines_search?searchKeywords=riverfront%2Bpark "));
        assertEquals(1, a.list.getAdapter().getItemCount());
        assertEquals("City council approves riverfront park", ((TextView) row(a, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test public void refreshReloadsAndATapThenOpensOneStory() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        // The menu refresh makes the second request; onRefresh, the pull-to-refresh listener read
        // from SwipeRefreshLayout's private field, makes the third.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitForList(a);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.refresh_layout), "mListener")).onRefresh();
        assertTrue(Idle.until(() -> requests("/templates/json_headlines_list") == 3, 20, 10000));
        waitForList(a);
        tap(a.list, 1);
        // A tap on row 1 starts exactly one screen, at page 1; the null afterwards shows no second
        // start.
        assertEquals(1, nextStarted().getIntExtra("startPage", -1));
        assertNull(nextStarted());
    }

    /**
     * The sw600dp qualifier gives a tablet layout: two columns, with row 0 taking one span and the
     * ad row at 4 taking both.
     */
    @Config(qualifiers = "sw600dp")
    @Test public void twoColumnsOnATablet() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        GridLayoutManager grid = (GridLayoutManager) a.list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(4));
    }

    @Test public void recommendationsUnderTheHeadlinesOpenInTheApp() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        a.list.scrollToPosition(6);
        // Position 6 is scrolled into view so its grid is inflated and filled; the wait ends when
        // the grid has cells.
        assertTrue(Idle.until(() -> outbrainGrid(a.list) != null && outbrainGrid(a.list).getChildCount() > 0, 20, 10000));
        GridView grid = outbrainGrid(a.list);
        assertEquals(8, grid.getAdapter().getCount());
        assertNotNull(text(grid, "Water main repairs close Cherry Street"));

        // Item 1 opens story 1002 in the app; once that pager is destroyed the data source must
        // hold 1002 exactly once.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent story = nextStarted();
        assertEquals("1002", story.getStringExtra("singleStoryID"));
        ActivityController<ScreenSlideActivity> c = pager(story);
        assertNotNull(text(page(c.get()), "Water main repairs close Cherry Street"));
        c.pause().stop().destroy();
        assertEquals(1, MainAppDelegate.getDataSource().getNewsById("1002").size());

        // Item 6 is a sponsored item and opens its external URL; the "recommended by" image opens
        // the privacy policy from resources.
        grid.performItemClick(null, 6, 6);
        assertEquals(server.baseUrl() + "/sponsor/lawn", nextStarted().getStringExtra("url"));
        a.findViewById(R.id.recommended_by_image).performClick();
        assertEquals(app.getString(R.string.outbrain_mobile_privacy_policy), nextStarted().getStringExtra("url"));
    }

    @Test public void aRecycledRecommendationCellShowsItsOwnDisclosure() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        a.list.scrollToPosition(6);
        assertTrue(Idle.until(() -> outbrainGrid(a.list) != null && outbrainGrid(a.list).getChildCount() > 0, 20, 10000));
        GridView grid = outbrainGrid(a.list);
        // One cell view is reused for items 0, 6 and 7: the disclosure image shows only for 6, and
        // its click opens that item's about page, so the adapter sets visibility for each position
        // and none carries over.
        View cell = grid.getAdapter().getView(0, null, grid);
        View disclosure = cell.findViewById(R.id.outbrain_rec_disclosure_image_view);
        assertEquals(View.GONE, disclosure.getVisibility());
        grid.getAdapter().getView(6, cell, grid);
        assertEquals(View.VISIBLE, disclosure.getVisibility());
        disclosure.performClick();
        assertEquals(server.baseUrl() + "/sponsor/about", nextStarted().getStringExtra("url"));
        grid.getAdapter().getView(7, cell, grid);
        assertEquals(View.GONE, disclosure.getVisibility());
    }

    @Test public void aRecycledTwoStoryRowShowsOneStory() {
        ViewHeadlines a = headlines("/home/headlines", "false").get();
        List<NewsArticle> news = MainAppDelegate.getDataSource().getAllNews();
        // A fresh adapter over two groups, stories 0 and 1 together and then story 2 alone;
        // reusing the two-story row for the one-story group must hide the second thumbnail.
        LazyNewsAdapter adapter = new LazyNewsAdapter(a, Arrays.asList(news.subList(0, 2), news.subList(2, 3)), "", a);
        View row = adapter.getView(0, null, a.list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.thumbnail2).getVisibility());
        adapter.getView(1, row, a.list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.thumbnail2).getVisibility());
    }

    @Test public void swipingChangesWhatIsShared() {
        ScreenSlideActivity a = storyAt(2).get();
        // storyAt(2) starts on page 1; after moving to page 3 the share intent and the analytics
        // screen name both follow story 1003.
        assertEquals(1, viewPager(a).getCurrentItem());
        viewPager(a).setCurrentItem(3);
        Intent share = a.createShareIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Central High wins region title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(server.baseUrl() + "/story/central-high-wins-region-title-1003.html", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(MainAppDelegate.getGaTracker().getHits().stream()
                .anyMatch(h -> "News/Headlines/Central High wins region title (story_1003)".equals(h.get("screen"))));
    }

    @Test public void saveKeepsTheNewestFirst() {
        ScreenSlideActivity a = storyAt(1).get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.menu_save_story));
        assertEquals("Story has been saved. Go to Menu - Settings - View Saved Stories to view.", ShadowToast.getTextOfLatestToast());
        // Saving page 0 and then page 1 stores newest first, joined by "|", in titles and IDs
        // alike.
        viewPager(a).setCurrentItem(1);
        shadowOf(a).clickMenuItem(R.id.menu_save_story);
        assertEquals("Water main repairs close Cherry Street|City council approves riverfront park", prefs.getString("savedTitles", ""));
        assertEquals("1002|1001", prefs.getString("savedIDs", ""));
    }

    @Test public void pageShowsTheWholeStory() {
        ScreenSlideActivity a = storyAt(2).get();
        LinearLayout page = page(a);
        assertNotNull(text(page, "Dana Reyes"));
        // The story body is 16 sp text, with the detour note, the related documents and an embed
        // loaded as HTML.
        assertEquals(16f, text(page, "Cherry Street is closed").getTextSize(), 0.01f);
        assertNotNull(text(page, "Detour: use Walnut Street."));
        assertNotNull(text(page, "Related Documents"));
        WebView embed = views(page, WebView.class, w -> shadowOf(w).getLastLoadDataWithBaseURL() != null).get(0);
        // The embed's iframe is rewritten to width 100% and height "300.0" while keeping its src.
        assertTrue(shadowOf(embed).getLastLoadDataWithBaseURL().data.contains("<iframe width=\"100%\" height=\"300.0\" src=\"" + server.baseUrl() + "/maps/detour\">"));
        assertTrue(views(page, TextView.class, t -> t.getText().toString().equals("View Map")).isEmpty());

        // Page 0's slideshow loads in a WebView from the slideshow template for sid 1001.
        viewPager(a).setCurrentItem(0);
        page = page(a);
        assertEquals(1, views(page, WebView.class, w -> (server.baseUrl() + "/templates/App_Slide_Show?sid=1001&v=2").equals(shadowOf(w).getLastLoadedUrl())).size());
        assertNotNull(text(page, "Work starts next spring."));
    }

    @Test public void anEmbedKeepsItsAddressWhenItHoldsTheSizeDigits() {
        // The embed comes HTML-escaped, with 560 and 315 also inside its src; width and height are
        // rewritten but the src must keep "560x315".
        LinearLayout page = page(stored("<p>Watch.</p>", "&lt;iframe width=&quot;560&quot; height=&quot;315&quot; src=&quot;" + server.baseUrl() + "/embed/560x315&quot;&gt;&lt;/iframe&gt;").get());
        WebView embed = views(page, WebView.class, w -> shadowOf(w).getLastLoadDataWithBaseURL() != null).get(0);
        String data = shadowOf(embed).getLastLoadDataWithBaseURL().data;
        assertTrue(data.contains("src=\"" + server.baseUrl() + "/embed/560x315\""));
        assertFalse(data.contains("width=\"560\"") || data.contains("height=\"315\""));
    }

    @Test public void imageGoesFullScreenAndShares() {
        ScreenSlideActivity a = storyAt(1).get();
        ((ViewGroup) page(a).findViewWithTag("1")).getChildAt(0).performClick();
        assertEquals(View.GONE, viewPager(a).getVisibility());
        View holder = a.findViewById(R.id.touchviewholder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        // A step of 0 only idles the looper, with no clock advance, while the image loads.
        assertTrue(Idle.until(() -> ((TouchImageView) a.findViewById(R.id.fullscreen_view)).getDrawable() != null, 0, 10000));

        // A long press shares the story; the holder's second child closes full screen and brings
        // the pager back.
        a.findViewById(R.id.fullscreen_view).performLongClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("City council approves riverfront park", share.getStringExtra(Intent.EXTRA_SUBJECT));
        ((ViewGroup) holder).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, viewPager(a).getVisibility());
        assertEquals(View.GONE, holder.getVisibility());
    }

    @Test public void afterTheScreenIsRecreatedTheImageGoesFullScreenOnTheNewOne() {
        ActivityController<ScreenSlideActivity> c = storyAt(1);
        Configuration night = new Configuration(c.get().getResources().getConfiguration());
        // Switching to night mode recreates the activity; the tap must then work on the new
        // instance's views.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        ScreenSlideActivity old = c.get();
        c.configurationChange(night);
        ScreenSlideActivity a = c.get();
        assertTrue(a != old);
        Idle.until(() -> page(a) != null, 20, 10000);
        ((ViewGroup) page(a).findViewWithTag("1")).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.touchviewholder).getVisibility());
        assertEquals(View.GONE, viewPager(a).getVisibility());
    }

    /**
     * The second child of the group tagged "1" is the play control.
     */
    static void play(ScreenSlideActivity a) {
        ((ViewGroup) page(a).findViewWithTag("1")).getChildAt(1).performClick();
    }

    @Test public void storyVideosPlayOneAtOnceChooseAmongSeveralOrOpenExternalOnes() {
        ScreenSlideActivity a = storyAt(1).get();
        play(a);
        Intent player = nextStarted();
        assertEquals(ViewVideoPlayer.class.getName(), player.getComponent().getClassName());
        // Story 1001's video opens the in-app player with its HD URL.
        assertEquals(server.baseUrl() + "/media/v101-hd.mp4", player.getStringExtra("video_url_hd"));

        // Page 4's video is external and opens the external-video template URL.
        viewPager(a).setCurrentItem(4);
        play(a);
        assertEquals("/templates/App_External_Video?vidid=ext501", nextStarted().getStringExtra("url"));

        // Story 1006 has two videos, so a chooser lists both; picking item 1 plays upload v103.
        play(pager(byId("1006")).get());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Select a Video", shadowOf(dialog).getTitle().toString());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("v103", nextStarted().getStringExtra("upload_id"));
    }

    @Test public void linksOpenInTheBrowserAndNativeAdLinksAreCounted() {
        // Page 2 is the native ad 1004: its link opens the sponsor page and logs two analytics
        // events labelled 1004.
        ScreenSlideActivity a = storyAt(3).get();
        clickLink(page(a), "Get tickets");
        assertEquals(server.baseUrl() + "/sponsor/garden", nextStarted().getDataString());
        assertTrue(gaEvent("client-click", "1004"));
        assertTrue(gaEvent("clicked", "1004"));

        // On page 1 a document link opens with ACTION_VIEW on the PDF's URL.
        viewPager(a).setCurrentItem(1);
        clickLink(page(a), "Detour map (PDF)");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "/docs/detour.pdf", view.getDataString());
    }

    @Test public void mailPhoneAndSiteLinksOpenWhatTheyName() {
        // The stored story's mail, phone and relative site links must each open what they name;
        // the relative "/story/x-1002.html" resolves against the server's base URL.
        ScreenSlideActivity a = stored("<p><a href=\"mailto:news@example.com\">Mail us</a> <a href=\"tel:4785550100\">Call us</a> <a href=\"/story/x-1002.html\">More</a></p>", "").get();
        clickLink(page(a), "Mail us");
        assertEquals("mailto:news@example.com", nextStarted().getDataString());
        clickLink(page(a), "Call us");
        assertEquals("tel:4785550100", nextStarted().getDataString());
        clickLink(page(a), "More");
        assertEquals(server.baseUrl() + "/story/x-1002.html", nextStarted().getDataString());
    }

    @Test public void mapAndCommentsRowsOpenTheirScreens() {
        ScreenSlideActivity a = storyAt(1).get();
        ((View) text(page(a), "View Map").getParent()).performClick();
        Intent map = nextStarted();
        assertEquals(ViewMap.class.getName(), map.getComponent().getClassName());
        ((View) text(page(a), "View Comments").getParent()).performClick();
        Intent comments = nextStarted();
        // Comments open the Disqus template for sid 1001, marked "external".
        assertEquals(server.baseUrl() + "/templates/disqusCommentsDisplay?sid=1001", comments.getStringExtra("url"));
        assertEquals("external", comments.getStringExtra("openExternal"));
    }

    @Test public void storyPageShowsRecommendationsButNotForNativeAds() {
        ScreenSlideActivity a = storyAt(1).get();
        // Page 0 shows a grid of seven recommendations.
        assertTrue(Idle.until(() -> outbrainGrid(page(a)) != null, 20, 10000));
        assertEquals(7, outbrainGrid(page(a)).getAdapter().getCount());

        viewPager(a).setCurrentItem(2);
        // Runs the looper a full second so a recommendations request, if any, would have reached
        // the server.
        Idle.until(() -> false, 20, 1000);
        assertNull(outbrainGrid(page(a)));
        // Page 2 is the native ad 1004: no grid, and no recommendations request for its story URL.
        assertEquals(0, requests("/recommendations?url=" + URLEncoder.encode(server.baseUrl() + "/story/spring-home-and-garden-show-1004.html", UTF_8)));
    }

    @Test public void aStoryOpensByItsId() {
        ScreenSlideActivity a = pager(byId("1003")).get();
        // Opening by ID fetches that one story once, and the pager has a single page.
        assertEquals(1, requests("/templates/json_headline_story?sid=1003 "));
        assertEquals(1, viewPager(a).getAdapter().getCount());
        assertNotNull(text(page(a), "Central High beat Westside"));

        // Unknown ID 9999 fails to load and shows the error toast.
        Robolectric.buildActivity(ScreenSlideActivity.class, byId("9999")).setup();
        assertTrue(Idle.until(() -> "The story you requested could not be loaded".equals(ShadowToast.getTextOfLatestToast()), 20, 10000));
    }

    @Test public void aStoredStoryOpensByItsId() {
        headlines("/home/headlines", "false");
        // The headlines stored story 1003 first; with saved "false" the pager reads it from
        // storage and makes no story request.
        ScreenSlideActivity a = pager(byId("1003").putExtra("saved", "false")).get();
        assertEquals(0, requests("/templates/json_headline_story"));
        assertNotNull(text(page(a), "Central High beat Westside"));
        assertEquals("Central High wins region title", a.createShareIntent().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void savedStoriesListAndRemove() {
        // Two saved stories, stored with their titles and IDs in the same order.
        prefs.edit().putString("savedTitles", "Central High wins region title|City council approves riverfront park")
                .putString("savedIDs", "1003|1001").apply();
        ViewSavedStories a = Robolectric.buildActivity(ViewSavedStories.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.itemContainer);
        assertEquals(2, rows.getChildCount());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("City council approves riverfront park", prefs.getString("savedTitles", ""));
        assertEquals("1001", prefs.getString("savedIDs", ""));
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().startsWith("You have not saved any stories."));
    }

    @Test public void commentsPageSendsMailAndDialsButLoadsOtherLinks() {
        Intent intent = new ActionHandler(app).getSingleIntent("action_get_comments", "Comments", "1001", "/news", "News", "/wdlr/news", "");
        ViewComments a = Robolectric.buildActivity(ViewComments.class, intent).setup().get();
        WebView web = a.findViewById(R.id.webView);
        // The comments page loads the front-page template for this story and path with
        // device=android.
        assertEquals(server.baseUrl() + "/templates/mobileFeaturesFrontPage?typeName=comments&sid=1001&spath=/news&device=android",
                shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A mailto link opens a SENDTO intent with the address in EXTRA_EMAIL, and a tel link
        // opens the dialer.
        client.shouldOverrideUrlLoading(web, "mailto:news@example.com");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("news@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        client.shouldOverrideUrlLoading(web, "tel:4785550100");
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        // Any other link starts no activity and loads inside the WebView.
        client.shouldOverrideUrlLoading(web, server.baseUrl() + "/story/x-1002.html");
        assertNull(nextStarted());
        assertEquals(server.baseUrl() + "/story/x-1002.html", shadowOf(web).getLastLoadedUrl());
    }
}
