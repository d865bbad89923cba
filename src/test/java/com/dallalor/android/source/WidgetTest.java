/*
 * Robolectric tests of the news home-screen widget, each against its own StationServer used as
 * proxy. setUp stores the server's address, adds one NewsWidgetProvider widget through the shadow
 * AppWidgetManager and waits for its first headline and thumbnail. Tests click views of the
 * widget's latest layout, then idle the main looper and drain the serial AsyncTask queue with
 * finishDownloads so the provider's downloads end and redraw the widget before anything is read.
 * downloads() counts headline requests in the server's log.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallalor.android.source.stationserver.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The feed's first, second and last headlines; the arrows step through them and wrap from one
     * end to the other.
     */
    static final String FIRST = "City council approves riverfront park";
    static final String SECOND = "Water main repairs close Cherry Street";
    static final String LAST = "Storm cleanup continues across the county";

    StationServer server;
    Application app;
    AppWidgetManager manager;
    /**
     * The widget created in setUp; view() reads its current layout by this id.
     */
    int id;

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putString("domain", "127.0.0.1")
                .putString("domainPrefix", server.baseUrl()).apply();
        manager = AppWidgetManager.getInstance(app);
        // Adding the first widget enables the provider and updates it: one download, or two when the
        // update comes before the first download has stored its date.
        id = shadowOf(manager).createWidget(NewsWidgetProvider.class, R.layout.news_widget);
        finishDownloads();
        assertEquals(FIRST, title());
        // Later thumbnails (the same image) come from Glide's memory cache at once.
        // A redraw clears the load of the one before it, which leaves no image until its own lands.
        assertTrue(Idle.until(() -> {
            BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) view(R.id.widget_thumbnail_image)).getDrawable();
            // Passes only once the drawable holds a bitmap that was not created from the
            // default_thumb resource.
            return thumbnail != null && thumbnail.getBitmap() != null && shadowOf(thumbnail).getCreatedFromResId() != R.drawable.default_thumb;
        }, 0, 10000));
    }

    /** Waits until the downloads started so far (AsyncTasks, run one after another) have ended and told the widget. */
    static void finishDownloads() {
        AtomicBoolean done = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this flag is set only after every
        // task queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        assertTrue(Idle.until(done::get, 0, 20000));
        // Work posted back to the main thread, such as an AsyncTask's onPostExecute, runs only
        // when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After public void tearDown() throws Exception { server.close(); }

    /**
     * Looked up afresh on each call, so it reflects the layout of the widget's last update.
     */
    View view(int viewId) { return shadowOf(manager).getViewFor(id).findViewById(viewId); }

    String title() { return ((TextView) view(R.id.widget_title)).getText().toString(); }

    void clickAndSee(int viewId, String title) {
        // The click fires the view's PendingIntent; idling delivers the broadcast to the provider
        // before its download is awaited.
        view(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        finishDownloads();
        assertEquals(title, title());
    }

    long downloads() {
        // placement is /home/headlines URL-encoded; the trailing space ends the path, so only this
        // exact query is counted, whatever its status.
        return server.seen.stream().filter(s -> s.startsWith("GET /templates/json_headlines_list?placement=%2Fhome%2Fheadlines ")).count();
    }

    @Test public void showsTheFirstHeadline() {
        assertTrue(((TextView) view(R.id.widget_date)).getText().toString().startsWith("WDLR Staff - "));
    }

    @Test public void arrowsStepThroughTheStoriesAndWrapAround() {
        // Up from the first story wraps to the last, and down from the last wraps to the first.
        clickAndSee(R.id.widget_arrow_up, LAST);
        clickAndSee(R.id.widget_arrow_down, FIRST);
        clickAndSee(R.id.widget_arrow_down, SECOND);
    }

    @Test public void reloadDownloadsAgainAndStartsAtTheFirstStory() {
        clickAndSee(R.id.widget_arrow_down, SECOND);
        long before = downloads();
        clickAndSee(R.id.widget_reload_image, FIRST);
        // Exactly one new headline request, and the pager is back at the first story.
        assertEquals(before + 1, downloads());
    }

    @Test public void reloadStillWorksOnceTheHomeScreenRebuildsTheWidget() {
        // Rebuilds the widget's view from its stored layout; the reload button's intent still
        // reaches the provider afterwards.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        long before = downloads();
        clickAndSee(R.id.widget_reload_image, FIRST);
        assertEquals(before + 1, downloads());
    }

    @Test public void tapOpensTheStoryShownInThePager() {
        clickAndSee(R.id.widget_arrow_down, SECOND);
        view(R.id.widget_click_area).performClick();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        // The second story's id 1002 reaches the splash screen as sid.
        assertEquals("1002", splash.getStringExtra("sid"));

        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        Robolectric.buildActivity(SplashScreen.class, splash).setup();
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        Intent pager = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), pager.getComponent().getClassName());
        // startPage is the zero-based position, 1 for the second story.
        assertEquals(1, pager.getIntExtra("startPage", -1));
    }

    @Test public void layoutFollowsTheWidgetHeight() {
        // A min height of 180 dp gives a 120 dp thumbnail, 99 gives 64 and 241 gives 240.
        assertEquals(120, thumbWidthAfterResize(180));
        assertEquals(64, thumbWidthAfterResize(99));
        assertEquals(240, thumbWidthAfterResize(241));
    }

    /** The thumbnail's width in dp once the widget is resized to minHeight dp and updated. */
    int thumbWidthAfterResize(int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        // Sends the new min height for this widget id, then an update broadcast redraws it; idling
        // the main looper delivers both.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, NewsWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, NewsWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        finishDownloads();
        assertEquals(FIRST, title());
        // Layout widths are in pixels, so dividing by density and rounding gives dp: at density
        // 1.5, 180 px gives 120 dp.
        return Math.round(view(R.id.widget_thumbnail_image).getLayoutParams().width / app.getResources().getDisplayMetrics().density);
    }
}
