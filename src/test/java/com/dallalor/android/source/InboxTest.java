/*
 * Robolectric tests of the notification inbox (InboxView) and the push service
 * OneSignalNotificationExtender, each run against a fresh StationServer. A test first writes the
 * device's tag set with tags(), then builds the inbox with inbox(), which waits until the adapter
 * exists. rows() then reads the rows' alert texts in adapter order, so assertions compare them
 * with feed titles such as PARK and COBBLER. The tests cover which feed rows the tags let through,
 * where a tap leads, multi-select deletion, clearing (including before the inbox has loaded), and
 * the icons and channel sound a push gets.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallalor.android.source.stationserver.StationServer;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The notification inbox, and a push shaped by OneSignalNotificationExtender. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    /**
     * Titles from the server's push feed; the tests compare row texts against these exact strings.
     */
    static final String PARK = "City council approves riverfront park";
    static final String COBBLER = "Try this week's recipe: peach cobbler";

    /**
     * A new server is started for each test and closed in tearDown, so request logs such as
     * server.seen start empty every time.
     */
    StationServer server;
    Application app;

    /**
     * The server is started and configured before the application is read and before any test
     * builds a screen.
     */
    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        // The app sends its default tags on start; getTags answers in order, so this answer waits for that.
        HomeTest.tags();
    }

    /**
     * Closing here keeps one test's server from answering requests made in the next test.
     */
    @After public void tearDown() throws Exception { server.close(); }

    /** The device's OneSignal tags (kept by the stand-in under "tags") become exactly these. */
    void tags(String json) {
        // commit() writes synchronously, unlike apply(), so the new tags are in place before the
        // inbox built next reads them; the JSON replaces any earlier value whole.
        app.getSharedPreferences("OneSignalStandIn", Context.MODE_PRIVATE).edit().putString("tags", json).commit();
    }

    /**
     * Advances the main looper's clock 20 ms per step, for up to 10 s of real time, until the
     * adapter is set; the assertTrue makes a timeout fail the test instead of returning an
     * unloaded screen.
     */
    static InboxView inbox() {
        InboxView a = Robolectric.buildActivity(InboxView.class).setup().visible().get();
        assertTrue(Idle.until(() -> a.adapter != null, 20, 10000));
        return a;
    }

    /**
     * Call only after the adapter exists: a null adapter throws here, while an empty adapter gives
     * an empty list.
     */
    static List<String> rows(InboxView a) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.adapter.getCount(); i++) rows.add(a.adapter.getItem(i).getAlertText());
        return rows;
    }

    /**
     * With all four tags on, all four feed rows show, and the feed is fetched exactly once.
     */
    @Test public void inboxShowsTheFeedWithLabelsAndDates() {
        tags("{\"News\":\"true\",\"General\":\"true\",\"Live\":\"true\",\"Sports\":\"true\"}");
        InboxView a = inbox();
        // Counts only exact "GET /Push/push_wdlr.txt 200" entries, so a second fetch or a failed
        // one fails this line.
        assertEquals(1, server.seen.stream().filter(s -> s.equals("GET /Push/push_wdlr.txt 200")).count());
        assertEquals(List.of(PARK, COBBLER, "We are live with the midday news", "Central High wins region title"), rows(a));
        List<String> labels = new ArrayList<>();
        // A null convertView makes getView inflate a fresh row for each position, so no label
        // carries over between rows.
        for (int i = 0; i < 4; i++) labels.add(((TextView) a.adapter.getView(i, null, a.inboxList).findViewById(R.id.notification_category)).getText().toString());
        assertEquals(List.of("Breaking News", "Trending", "Live Reminders", "Sports"), labels);
        TextView date = a.adapter.getView(0, null, a.inboxList).findViewById(R.id.notification_date);
        // The pattern accepts, for example, "3/07 1:05 PM": a one- or two-digit month, two-digit
        // day, one- or two-digit hour, two-digit minutes and an AM or PM marker.
        assertTrue(date.getText().toString().matches("\\d{1,2}/\\d\\d \\d{1,2}:\\d\\d [AP]M"));
    }

    /**
     * Only the News tag is on, so the single row is PARK; under Korean the test asks only that
     * some date text is produced.
     */
    @Test public void datesReadInALanguageWithOtherAmPmMarkers() {
        tags("{\"News\":\"true\"}");
        Locale locale = Locale.getDefault();
        // Locale.setDefault changes the whole JVM; the finally block restores it so later tests in
        // the same run see the old locale.
        Locale.setDefault(Locale.KOREA);
        try {
            InboxView a = inbox();
            assertEquals(List.of(PARK), rows(a));
            TextView date = a.adapter.getView(0, null, a.inboxList).findViewById(R.id.notification_date);
            assertTrue(date.getText().length() > 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Live is switched off, Sports is absent, and an extra General record holding COBBLER is
     * stored; the expected list shows that all of these are left out and only PARK remains.
     */
    @Test public void filterLeavesOutFutureViewedUntaggedAndSwitchedOffRows() {
        tags("{\"News\":\"true\",\"General\":\"true\",\"Live\":\"false\"}");
        MainAppDelegate.getDataSource().createNotifications("General", "1/1/20 10:00 AM", COBBLER, "WDLR", "", "", "Recipes", "true");
        assertEquals(List.of(PARK), rows(inbox()));
    }

    @Test public void entriesOpenTheirStoryOrScreen() {
        // Setting gps_asked before the splash screen starts; the launch runs until the splash
        // starts another activity, up to 60 s with 100 ms clock steps.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        Robolectric.buildActivity(SplashScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        assertTrue(Idle.until(() -> shadowOf(app).getNextStartedActivity() != null, 100, 60000));
        tags("{\"News\":\"true\",\"General\":\"true\"}");
        InboxView a = inbox();

        // Position 0 is PARK; the click must open the story pager with sid 1001, saved "true" and
        // the headline as its title.
        a.inboxList.performItemClick(null, 0, 0);
        Intent story = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenSlideActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("1001", story.getStringExtra("sid"));
        assertEquals("true", story.getStringExtra("saved"));
        assertEquals(PARK, story.getStringExtra("title"));

        // Position 1 is COBBLER, which opens the recipes screen at "/recipes" rather than a story.
        a.inboxList.performItemClick(null, 1, 1);
        Intent recipes = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewRecipes.class.getName(), recipes.getComponent().getClassName());
        assertEquals("/recipes", recipes.getStringExtra("path"));
    }

    /**
     * The tags give three rows, PARK, COBBLER and the Sports row; checking rows 1 and 2 and
     * deleting leaves only PARK.
     */
    @Test public void selectedRowsAreDeleted() {
        tags("{\"News\":\"true\",\"General\":\"true\",\"Sports\":\"true\"}");
        InboxView a = inbox();
        a.inboxList.setItemChecked(1, true);
        a.inboxList.setItemChecked(2, true);
        // setItemChecked starts the ListView's multi-choice action mode; its private fields hold
        // that mode and the app's listener, and reading them lets the test press the mode's first
        // menu item directly.
        ActionMode mode = ReflectionHelpers.getField(a.inboxList, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener modeListener = ReflectionHelpers.getField(a.inboxList, "mMultiChoiceModeCallback");
        assertTrue(modeListener.onActionItemClicked(mode, mode.getMenu().getItem(0)));
        assertEquals("2 items deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(PARK), rows(a));

        // A newly built inbox also shows only PARK, so the deletion is stored and not just removed
        // from this adapter.
        assertEquals(List.of(PARK), rows(inbox()));
    }

    @Test public void clearAllEmptiesTheInbox() {
        tags("{\"News\":\"true\"}");
        InboxView a = inbox();
        assertEquals(List.of(PARK), rows(a));
        // The clear item first shows a confirmation dialog; only its positive button clears.
        shadowOf(a).clickMenuItem(R.id.menu_inbox_clear);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear Notifications?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the count below sees the cleared list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.inboxList.getAdapter().getCount());
        // A new inbox is empty as well, so clearing reaches storage.
        assertTrue(rows(inbox()).isEmpty());
    }

    /**
     * Clears while the inbox's tag request is still blocked, and then requires the adapter to
     * appear once the request is released.
     */
    @Test public void clearAllBeforeTheInboxHasLoaded() {
        tags("{\"News\":\"true\"}");
        // getTags answers in order, so the inbox's tags wait until this answer is let go.
        CountDownLatch held = new CountDownLatch(1);
        // This callback holds up to 60 s, and any getTags call made later waits behind it.
        OneSignal.getTags(t -> { try { held.await(60, TimeUnit.SECONDS); } catch (InterruptedException e) { } });
        InboxView a = Robolectric.buildActivity(InboxView.class).setup().visible().get();
        // A null adapter here shows that the clear below happens before the inbox has loaded.
        assertNull(a.adapter);
        shadowOf(a).clickMenuItem(R.id.menu_inbox_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the inbox's queued tag answer through; the adapter must still
        // appear within 10 s.
        held.countDown();
        assertTrue(Idle.until(() -> a.adapter != null, 20, 10000));
    }

    /**
     * Sends three pushes in turn with the sounds "push", "nil" and "push", then reads
     * notifications 1 and 3 and their channels.
     */
    @Test public void pushIsShownWithTheStationIconsAndItsSound() {
        Intent push = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra("title", "Breaking News").putExtra("body", PARK).putExtra("additionalData", "{\"sid\":\"1001\"}");
        // resolveService shows that the app's manifest routes this action to
        // OneSignalNotificationExtender.
        assertEquals(OneSignalNotificationExtender.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each push builds a new service from a copy of the push intent that differs only in its
        // sound extra.
        for (String sound : new String[] {"push", "nil", "push"})
            Robolectric.buildService(OneSignalNotificationExtender.class, new Intent(push).putExtra("sound", sound)).create().startCommand(0, 1);

        android.app.Notification first = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.ic_notification_icon_white, first.getSmallIcon().getResId());
        assertNotNull(first.getLargeIcon());
        assertEquals(PARK, first.extras.getString(android.app.Notification.EXTRA_TEXT));
        // No raw "push" sound ships with the app: the default sound stays until a "nil" push turns sound off.
        assertNotNull(manager.getNotificationChannel(first.getChannelId()).getSound());
        // The third push asks for "push" again, yet its channel must have no sound.
        assertNull(manager.getNotificationChannel(shadowOf(manager).getNotification(3).getChannelId()).getSound());
    }
}
