/*
 * Tests the navigation drawer and the headlines list on screens started from the intents the app
 * itself sends. The splash launch must lead to MainActivity; a drawer row opens ViewHeadlines for
 * that section; a tapped headline opens ScreenSlideActivity at the matching page. drawerTitles and
 * drawerRow read the drawer panel's TextViews in order. tap() sends a real down/up touch pair, so
 * the RecyclerView's own click handling runs. Each test uses a fresh StationServer and sets up
 * Picasso's content provider before any screen loads.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dallalor.android.source.stationserver.StationServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer and the headlines list, on screens started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class NavigationAndListTest {
    /**
     * The drawer titles in order; Home and the Sports screen both show this same list.
     */
    private static final List<String> NEWS_BUTTONS = Arrays.asList("Top Stories", "Local News", "Sports", "News App",
            "Comments", "Newsroom Map", "Scores");

    private StationServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        // Sets up Picasso's provider before any screen that loads images is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void drawerListsItsContainersButtonsAndATapOpensTheScreen() {
        // gps_asked is set before the splash starts; the splash is launched with the app's
        // launcher intent.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line still returns it; the wait allows up to 90 s with 100 ms clock steps.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 90000));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // Home's container "home" has no buttons of its own, so its drawer shows the first container's.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(NEWS_BUTTONS, drawerTitles(main));
        // The click must start a screen whose "path" extra is "/sports".
        drawerRow(main, "Sports").performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals("/sports", next.getStringExtra("path"));
        ViewHeadlines sports = Robolectric.buildActivity(ViewHeadlines.class, next).setup().get();
        assertEquals(NEWS_BUTTONS, drawerTitles(sports));
        // Once the Sports list loads, the first stored news item is story 1003, so the data source
        // holds this section's stories.
        assertTrue(Idle.until(() -> sports.adapter != null, 100, 30000));
        assertEquals("1003", MainAppDelegate.getDataSource().getAllNews().get(0).getStoryID());
    }

    @Test
    public void tappingAHeadlineOpensTheStoryPagerAtThatStory() {
        // Only domainPrefix is set; the headlines screen is built straight from an ActionHandler
        // intent.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putString("domainPrefix", server.baseUrl()).apply();
        Intent intent = new ActionHandler(app).getSingleIntent("action_headlines", "Top Stories", "/home/headlines", "",
                "News", "/wdlr/news", "");
        ViewHeadlines screen = Robolectric.buildActivity(ViewHeadlines.class, intent).setup().get();
        assertTrue(Idle.until(() -> screen.adapter != null, 100, 30000));

        // Row 5 is the fifth story, after the in-list ad at row 4.
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The row exists only after the list lays out the scrolled position, which the wait
        // drives; tapping earlier would find no view.
        list.scrollToPosition(5);
        assertTrue(Idle.until(() -> list.getLayoutManager().findViewByPosition(5) != null, 100, 10000));
        tap(list, list.getLayoutManager().findViewByPosition(5));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), next.getComponent().getClassName());
        ScreenSlideActivity story = Robolectric.buildActivity(ScreenSlideActivity.class, next).setup().get();
        // Adapter position 5 minus the one ad row before it gives story index 4, the pager page
        // that must be current.
        assertEquals(4, ((ViewPager) story.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Storm cleanup continues across the county", story.shareTitle);
    }

    /**
     * Assumes every child of the drawer's first panel is a TextView; any other child type throws
     * ClassCastException.
     */
    private static List<String> drawerTitles(BaseActivity screen) {
        List<String> titles = new ArrayList<>();
        ViewGroup drawer = screen.findViewById(R.id.left_drawer);
        ViewGroup panel = (ViewGroup) drawer.getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) titles.add(((TextView) panel.getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * indexOf gives -1 for a missing title, and getChildAt(-1) returns null, so the caller's click
     * then throws.
     */
    private static View drawerRow(BaseActivity screen, String title) {
        ViewGroup panel = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.left_drawer)).getChildAt(0);
        return panel.getChildAt(drawerTitles(screen).indexOf(title));
    }

    /**
     * Row bounds are relative to the list, so the centre is in the list's coordinates; the up
     * event follows 50 ms after the down at the same point, which reads as a tap.
     */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
