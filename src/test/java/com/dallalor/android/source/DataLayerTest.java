/*
 * Checks, under Robolectric with a local StationServer as proxy, what the app's downloads leave in
 * the SetupDataSource that MainAppDelegate hands out. Each test points the "GDM" preferences at
 * the server and drives a real activity: SplashScreen for setup, ViewHeadlines for stories,
 * ViewWeather for forecasts, or ScreenSlideActivity for a single story. It waits with Idle.until
 * until the screen shows its download, then reads the store back. headlines() opens the headline
 * screen for the two story tests. setUp starts the server before each test and tearDown closes it
 * afterwards.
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
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallalor.android.source.stationserver.StationServer;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Outbrain;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the app's own downloads store comes back from SetupDataSource as its screens read it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private StationServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        // The preferences file the app reads its server addresses from; tests write domainPrefix,
        // weather_server and gps_asked here before opening a screen.
        prefs = app.getSharedPreferences("GDM", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void applicationOpensItsDataSource() {
        assertTrue(app instanceof MainAppDelegate);
        // Robolectric gives each test a fresh application, so no download has filled the store
        // yet.
        assertTrue(MainAppDelegate.getDataSource().getAllContainers().isEmpty());
    }

    @Test
    public void setupDownloadComesBackInOrderAndByTitleAndContainer() {
        // Marks GPS as already asked, as HomeTest.launch does, so the splash goes on to its setup
        // download.
        prefs.edit().putBoolean("gps_asked", true).apply();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        // The splash starting its next activity is taken as the sign that the setup download has
        // been stored.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 90000));

        SetupDataSource db = MainAppDelegate.getDataSource();
        List<String> tiles = new ArrayList<>();
        for (HomeButton button : db.getAllHomeButtons()) tiles.add(button.getTitle());
        // Tiles come back in the order of the download.
        assertEquals(Arrays.asList("News", "Weather", "Watch Live", "Video", "Radar", "Closings"), tiles);
        assertEquals(Arrays.asList("News", "Video", "Weather", "Community", "More"), db.getAllContainers());
        assertEquals("action_live_stream", db.getSingleButtonFromTitleAndContainer("Watch Live", "Video").getAction());
        // A lookup needs both title and container to match: "Watch Live" exists only under
        // "Video".
        assertNull(db.getSingleButtonFromTitleAndContainer("Watch Live", "News"));
        // The button data holds this run's server base URL, so it came from the download just
        // made.
        assertEquals(server.baseUrl() + "/playlists/news", db.getButtonsFromTitle("Latest Video").get(0).getData());
    }

    @Test
    public void headlineDownloadComesBackInPlacementOrder() {
        ViewHeadlines screen = headlines();
        List<String> ids = new ArrayList<>();
        for (NewsArticle story : MainAppDelegate.getDataSource().getAllNews()) {
            ids.add(story.getStoryID() + "@" + story.getPlacement());
        }
        // Order follows placement, not story id: 1004 is placed third, ahead of 1003.
        assertEquals(Arrays.asList("1001@1", "1002@2", "1004@3", "1003@4", "1005@5"), ids);
        // The adapter holds two more items than the five stored stories.
        assertEquals(7, screen.adapter.getItemCount());
        assertEquals(1, MainAppDelegate.getDataSource().getDocuments("1002").size());
    }

    @Test
    public void weatherDownloadGivesOneListPerLocationInLocationOrder() {
        // Both the weather server (with a trailing slash) and the general prefix point at the
        // local server.
        prefs.edit().putString("weather_server", server.baseUrl() + "/").putString("domainPrefix", server.baseUrl()).apply();
        SetupDataSource db = MainAppDelegate.getDataSource();
        db.addLocation("31701", "Albany", "31701", "false");
        // The second location, passed "true" and zip 31201, is the one whose place name the screen
        // shows.
        db.addLocation("1", "Current Location", "31201", "true");
        Intent intent = new ActionHandler(app).getSingleIntent("action_weather_currents", "Forecast", "", "", "Weather",
                "/wdlr/weather", "");
        ViewWeather screen = Robolectric.buildActivity(ViewWeather.class, intent).setup().get();
        TextView place = screen.findViewById(R.id.location_text);
        assertTrue(Idle.until(() -> place.getText().length() > 0, 100, 30000));

        assertEquals("Macon, GA", place.getText().toString());
        List<WXCurrents> currents = db.getWXCurrents();
        // Albany, added first, comes back at index 1, so the result does not follow insertion
        // order.
        assertEquals(2, currents.size());
        assertEquals("Albany, GA", currents.get(1).get_location());
        assertEquals("83", currents.get(1).get_temperature());
        // Two daily lists, one per location; Albany's has 3 days, and the first location's hourly
        // list has 4 entries.
        assertEquals(2, db.getWxDaily().size());
        assertEquals(3, db.getWxDaily().get(1).size());
        assertEquals(4, db.getWxHourly().get(0).size());
    }

    @Test
    public void storyOpenedFromTheListsRecommendationsIsStoredTwiceThenDropped() {
        // Registers Picasso's provider so Picasso is set up for the recommendation images.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ViewHeadlines screen = headlines();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Scrolls to the last item so the recommendations grid is bound and can be found.
        list.scrollToPosition(screen.adapter.getItemCount() - 1);
        // A one-element array lets the lambda hand back the grid it found.
        GridView[] grid = new GridView[1];
        assertTrue(Idle.until(() -> (grid[0] = screen.findViewById(R.id.outbrain_gridview)) != null, 100, 30000));
        for (int i = 0; i < grid[0].getAdapter().getCount(); i++) {
            // Clicks the recommendation for story 1002, which is already stored from the list
            // download.
            if (Outbrain.getUrl((OBRecommendation) grid[0].getAdapter().getItem(i)).endsWith("-1002.html")) {
                grid[0].performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("1002", next.getStringExtra("singleStoryID"));

        ActivityController<ScreenSlideActivity> story = Robolectric.buildActivity(ScreenSlideActivity.class, next).setup();
        assertTrue(Idle.until(() -> story.get().values != null, 100, 30000));
        assertEquals("Water main repairs close Cherry Street", story.get().shareTitle);
        // Opening the story from a recommendation stores it a second time, but its document stays
        // single.
        assertEquals(2, MainAppDelegate.getDataSource().getNewsById("1002").size());
        assertEquals(1, MainAppDelegate.getDataSource().getDocuments("1002").size());

        // Once the story screen is destroyed, each id appears once again in placement order, so
        // the extra copy is gone.
        story.pause().stop().destroy();
        List<String> ids = new ArrayList<>();
        for (NewsArticle article : MainAppDelegate.getDataSource().getAllNews()) ids.add(article.getStoryID());
        assertEquals(Arrays.asList("1001", "1002", "1004", "1003", "1005"), ids);
        assertEquals(1, MainAppDelegate.getDataSource().getDocuments("1002").size());
    }

    /** The headlines screen as a Top Stories button opens it, once its download is shown. */
    private ViewHeadlines headlines() {
        prefs.edit().putString("domainPrefix", server.baseUrl()).apply();
        Intent intent = new ActionHandler(app).getSingleIntent("action_headlines", "Top Stories", "/home/headlines", "",
                "News", "/wdlr/news", "");
        ViewHeadlines screen = Robolectric.buildActivity(ViewHeadlines.class, intent).setup().get();
        assertTrue(Idle.until(() -> screen.adapter != null, 100, 30000));
        return screen;
    }
}
