/*
 * Tests the recipe list, recipe search and recipe pager, and the video gallery and video player,
 * each started from an ActionHandler intent against a local StationServer that proxies the app's
 * requests. Each list test waits for the screen's adapter to be set, because lists are filled only
 * after a download. It then counts matching lines in the server's request log to tell a new
 * download from stored data. A pull-to-refresh is triggered by calling the SwipeRefreshLayout
 * listener directly, and a finished refresh is recognised by the adapter field pointing to a new
 * object. Started activities, analytics hits, logs and toasts are read back through Robolectric
 * shadows and the app's tracker.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.dallalor.android.source.stationserver.StationServer;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Recipes (list, search, pager) and video (gallery, player) as the app's buttons start them. */
@RunWith(RobolectricTestRunner.class)
public class RecipesVideoTest {
    StationServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        // Registers Picasso's content provider so Picasso has an application context when the
        // adapters load thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Only domainPrefix is set here, so recipe requests resolve against the local server; the
        // gallery passes its full URL in the intent instead.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putString("domainPrefix", server.baseUrl()).apply();
    }

    @After public void tearDown() throws Exception { server.close(); }

    long requests(String part) {
        // Counts log lines containing part; passing a path that ends in " 200" counts only the
        // successful responses for that request, for example 1 after the first load and 2 after
        // one refresh.
        return server.seen.stream().filter(s -> s.contains(part)).count();
    }

    /** What a pull on the list's SwipeRefreshLayout calls. */
    static void swipe(Activity a) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection; a rename of that field inside the library would break this
        // helper.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.refresh_layout))).onRefresh();
    }

    Intent recipesIntent() {
        return new ActionHandler(app).getSingleIntent("action_recipes", "Recipes", "/recipes", "", "Community", "/wdlr/community", "Home/Community");
    }

    ViewRecipes recipes() {
        ViewRecipes a = Robolectric.buildActivity(ViewRecipes.class, recipesIntent()).setup().get();
        // adapter stays null until the first list has been downloaded and bound.
        assertTrue(Idle.until(() -> a.adapter != null, 100, 20000));
        return a;
    }

    @Test public void recipeListRefreshesAndSearches() throws Exception {
        ViewRecipes a = recipes();
        // The served list has two recipes and took exactly one request.
        assertEquals(2, a.adapter.getItemCount());
        assertEquals(1, requests("/templates/json_recipes_list?placement=%2Frecipes 200"));

        LazyRecipeAdapter shown = a.adapter;
        swipe(a);
        // A refresh is detected by identity, because it installs a new adapter object rather than
        // updating the old one.
        assertTrue(Idle.until(() -> a.adapter != shown, 100, 20000));
        // A second request proves the swipe downloaded again instead of reusing stored recipes.
        assertEquals(2, requests("/templates/json_recipes_list?placement=%2Frecipes 200"));

        // The search view sits in the toolbar menu item with id 0.
        SearchView search = (SearchView) a.toolbar.getMenu().findItem(0).getActionView();
        search.setQuery(" sweet tea ", true);
        assertTrue(Idle.until(() -> a.adapter.getItemCount() == 1, 100, 20000));
        // The query " sweet tea " is trimmed and its space turned into "+", which URL-encoding
        // then sends as "%2B", giving searchKeywords=sweet%2Btea.
        assertEquals(1, requests("/templates/json_recipe_search?searchKeywords=sweet%2Btea 200"));
        // Search results replace the stored recipes, so the first stored one is now the only
        // match.
        assertEquals("Sweet tea", MainAppDelegate.getDataSource().getAllRecipes().get(0).getTitle());
    }

    @Test public void aTapAfterARefreshOpensOneRecipe() throws Exception {
        ViewRecipes a = recipes();
        LazyRecipeAdapter shown = a.adapter;
        swipe(a);
        // This waits for both the new adapter and a laid-out row 1, so the tap lands on a view of
        // the refreshed list.
        assertTrue(Idle.until(() -> a.adapter != shown && a.list.getLayoutManager().findViewByPosition(1) != null, 100, 20000));
        NewsTest.tap(a.list, 1);
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("startPage", -1));
        // A second null read shows that one tap started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void recipesDownloadedWhilePausedShowOnReturn() throws Exception {
        ActivityController<ViewRecipes> c = Robolectric.buildActivity(ViewRecipes.class, recipesIntent()).setup();
        assertTrue(Idle.until(() -> c.get().adapter != null, 100, 20000));
        SharedPreferences prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        long shown = prefs.getLong("recipes_updated_timestamp", 0);
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // This sleeps on the test thread instead of idling the main looper, so the finished
        // download's result is likely still pending when pause() runs; a changed timestamp in the
        // preferences marks the download as done.
        for (long end = System.currentTimeMillis() + 20000; prefs.getLong("recipes_updated_timestamp", 0) == shown && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        c.pause();
        Idle.until(() -> false, 100, 500);
        c.resume();
        // After resume the loading view is gone, and the log shows two list downloads: the first
        // load and the menu refresh.
        assertEquals(View.GONE, c.get().findViewById(R.id.loadingView).getVisibility());
        assertEquals(2, requests("/templates/json_recipes_list?placement=%2Frecipes 200"));
    }

    @Config(qualifiers = "sw600dp")
    @Test public void recipeListHasTwoColumnsOnATablet() {
        // The sw600dp qualifier makes the list use a two-column grid.
        assertEquals(2, ((GridLayoutManager) recipes().list.getLayoutManager()).getSpanCount());
    }

    @Test public void recipePagerSwipesSharesAndSaves() {
        // This records the intent for the pager opened at page 1, which the next line builds.
        recipes().showRecipeOnClick(1);
        RecipeSlideActivity r = Robolectric.buildActivity(RecipeSlideActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = r.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The share subject follows the page shown, so it changes when the pager moves.
        assertEquals("Sweet tea", r.createShareIntent().getStringExtra(Intent.EXTRA_SUBJECT));

        pager.setCurrentItem(0);
        // A fixed wait lets the page change be handled before the share intent is built again.
        Idle.until(() -> false, 0, 300);
        Intent share = r.createShareIntent();
        assertEquals("Peach cobbler", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share link is the base URL plus the recipe page path, which ends in the recipe id
        // 3001.
        assertEquals(server.baseUrl() + "/recipe/peach-cobbler-3001.html", share.getStringExtra(Intent.EXTRA_TEXT));
        List<Map<String, String>> hits = MainAppDelegate.getGaTracker().getHits();
        // The screen name joins the breadcrumb "Home/Community" from recipesIntent, the section
        // title "Recipes", the recipe title, and "(recipe_3001)".
        assertEquals("Home/Community/Recipes/Peach cobbler (recipe_3001)", hits.get(hits.size() - 1).get("screen"));

        shadowOf(r).clickMenuItem(R.id.menu_save_story);
        // With one saved story, savedIDs and savedTitles each hold that single value.
        assertEquals("3001", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("savedIDs", ""));
        assertEquals("Peach cobbler", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("savedTitles", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Story has been saved."));
    }

    @Test public void aStoredRecipeOpensByItsId() {
        // The list is loaded first so that recipe 3002 is stored before the pager asks for it by
        // id.
        recipes();
        Intent i = new Intent(app, RecipeSlideActivity.class).putExtra("startPage", 0).putExtra("sid", "3002").putExtra("container", "").putExtra("adzone", "/wdlr/community");
        RecipeSlideActivity r = Robolectric.buildActivity(RecipeSlideActivity.class, i).setup().get();
        // With a "sid" extra the pager holds only that one recipe, whatever startPage says.
        assertEquals(1, ((ViewPager) r.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Sweet tea", r.createShareIntent().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    ViewVideoPlaylistJW gallery() {
        // The gallery gets a full URL as its third argument, not a path under domainPrefix.
        Intent i = new ActionHandler(app).getSingleIntent("action_video_gallery", "Latest Video", server.baseUrl() + "/playlists/latest", "", "Video", "/wdlr/video", "Home/Video");
        ViewVideoPlaylistJW g = Robolectric.buildActivity(ViewVideoPlaylistJW.class, i).setup().get();
        // Waits until the adapter exists and the footer layout has been filled.
        assertTrue(Idle.until(() -> g.adapter != null && g.outbrainLinearLayout.getChildCount() > 0, 100, 20000));
        return g;
    }

    @Test public void videoGalleryShowsAdRowAndFooterAndRefreshes() throws Exception {
        ViewVideoPlaylistJW g = gallery();
        // five videos, the ad row at 4 and the Outbrain footer
        assertEquals(7, g.adapter.getItemCount());
        // View type 1 is the ad row.
        assertEquals(1, g.adapter.getItemViewType(4));
        // View type 2 is the footer, which is the last of the seven items.
        assertEquals(2, g.adapter.getItemViewType(6));

        LazyVideoAdapter shown = g.adapter;
        swipe(g);
        assertTrue(Idle.until(() -> g.adapter != shown, 100, 20000));
        assertEquals(2, requests("GET /playlists/latest 200"));
        assertEquals(7, g.adapter.getItemCount());
        // Scrolling to position 6 brings the footer row on screen, so its layout must get attached
        // to the window.
        g.list.scrollToPosition(6);
        assertTrue(Idle.until(() -> g.outbrainLinearLayout.isAttachedToWindow(), 100, 5000));
    }

    @Test public void aTapAfterARefreshOpensOnePlayer() throws Exception {
        ViewVideoPlaylistJW g = gallery();
        LazyVideoAdapter shown = g.adapter;
        swipe(g);
        assertTrue(Idle.until(() -> g.adapter != shown && g.list.getLayoutManager().findViewByPosition(0) != null, 100, 20000));
        NewsTest.tap(g.list, 0);
        assertEquals("Storm damage across the county(video_v104)", shadowOf(app).getNextStartedActivity().getStringExtra("title"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void aFailedVideoRefreshKeepsTheList() throws Exception {
        ViewVideoPlaylistJW g = gallery();
        // With the server closed the refresh fails, and the list keeps its seven items and its ad
        // row.
        server.close();
        swipe(g);
        Idle.until(() -> false, 100, 2000);
        assertEquals(7, g.adapter.getItemCount());
        assertEquals(1, g.adapter.getItemViewType(4));
    }

    @Test public void videoListShowsDurationsAsMinutesAndSeconds() {
        // VideoItem is an inner class, so an outer instance is needed to create the items.
        ViewVideoPlaylistJW outer = new ViewVideoPlaylistJW();
        List<String> durations = Arrays.asList("125", "120.00", "3725", "120.50");
        List<ViewVideoPlaylistJW.VideoItem> items = new java.util.ArrayList<>();
        for (String d : durations) {
            ViewVideoPlaylistJW.VideoItem v = outer.new VideoItem();
            v.title = "t";
            v.thumbnail = "";
            v.duration = d;
            items.add(v);
        }
        LazyVideoAdapter adapter = new LazyVideoAdapter(items, app, null, null);
        String[] shown = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Each row gets its own view holder of type 0, bound to item i, and the text read back
            // is the duration.
            LazyVideoAdapter.LazyViewHolder h = adapter.createViewHolder(new FrameLayout(app), 0);
            adapter.bindViewHolder(h, i);
            shown[i] = ((TextView) h.itemView.findViewById(R.id.date)).getText().toString();
        }
        // "125" gives 02:05 and "120.00" gives 02:00; 3725 seconds shows as 62:05, so minutes are
        // not carried into hours; "120.50" shows 00:00.
        assertEquals(Arrays.asList("02:05", "02:00", "62:05", "00:00"), Arrays.asList(shown));
    }

    @Test public void playerPlaysWithPreRollSharesAndGoesFullscreenOnRotation() {
        gallery().showVideoOnClick(0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("Storm damage across the county(video_v104)", play.getStringExtra("title"));
        // Clearing the log first means the checks below only see lines written by this player.
        ShadowLog.clear();
        ActivityController<ViewVideoPlayer> c = Robolectric.buildActivity(ViewVideoPlayer.class, play).setup();
        ViewVideoPlayer p = c.get();
        JWPlayerView player = p.findViewById(R.id.playerView);

        assertEquals(PlayerState.PLAYING, player.getState());
        assertTrue(((TextView) player.getChildAt(0)).getText().toString().endsWith("/media/v104-hd.mp4"));
        // Both an advertisement play and a content play are logged, which shows that a pre-roll
        // ran along with the video.
        assertTrue(ShadowLog.getLogsForTag("comScoreStreaming").stream().anyMatch(l -> l.msg.startsWith("play advertisement 211")));
        assertTrue(ShadowLog.getLogsForTag("comScoreStreaming").stream().anyMatch(l -> l.msg.startsWith("play content part 111")));
        // The first video_progress hit is the start event, labelled with the title and the video
        // id joined by "_".
        Map<String, String> start = MainAppDelegate.getGaTracker().getHits().stream().filter(h -> "video_progress".equals(h.get("category"))).findFirst().get();
        assertEquals("video_start", start.get("action"));
        assertEquals("Storm damage across the county_v104", start.get("label"));

        // A long press on the player's first child starts an ACTION_SEND share of the video page.
        player.getChildAt(0).performLongClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(server.baseUrl() + "/video?vid=v104", share.getStringExtra(Intent.EXTRA_TEXT));

        Configuration land = new Configuration(p.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape turns fullscreen on, and Back then leaves fullscreen instead of
        // finishing the screen.
        c.configurationChange(land);
        assertTrue(player.getFullscreen());
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(player.getFullscreen());
        assertFalse(p.isFinishing());
    }
}
