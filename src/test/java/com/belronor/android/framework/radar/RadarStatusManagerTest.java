/*
 * Checks, under Robolectric, that RadarStatusManager first announces a status saved in shared
 * preferences and then the status it polls from a local StationServer, and that stop leaves no
 * live poll. The test seeds one saved status and registers a local-broadcast receiver that records
 * each status extra in arrival order. It then starts the manager and waits on the main looper for
 * two broadcasts. setUp starts a fresh server before each test and tearDown closes it afterwards.
 */
package com.belronor.android.framework.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronor.android.framework.map.settings.rasterlayer.SweepArmSpeed;
import com.dallalor.android.source.stationserver.StationServer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RadarStatusManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        // Routes the code's network requests through this server and accepts its certificates, so
        // the manager's poll is answered locally.
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Runs the main looper and sleeps 10 ms, until cond holds. */
    private static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        // Gives up after 10 s and returns false, so a missing broadcast fails the assert rather
        // than hanging the test; each pass idles the main looper so posted broadcasts reach the
        // receiver.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void broadcastsSavedStatusReadyThenPolledStatusChangedAndStopsPolling() throws Exception {
        final List<String> broadcasts = new ArrayList<>();
        // The receiver keeps extras in arrival order, so index 0 is the first broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getStringExtra(RadarStatusManager.INTENT_RADAR_STATUS_EXTRA));
            }
        }, new IntentFilter(RadarStatusManager.INTENT_RADAR_STATUS));
        // Only this site is registered, so any other site the poll returns is left out of the
        // status set (see the size check below).
        RadarStatusManager.addRadarAttributes("radar-kjgx", "Robins AFB", SweepArmSpeed.NORMAL, 230, Color.GREEN);
        RadarStatus saved = new RadarStatus();
        saved.tesseraId = "radar-kjgx";
        saved.site = "KJGX";
        saved.status = "Down";
        saved.lastUpdatedStr = "2020-06-01T14:00:00Z";
        saved.rangeKm = 230;
        // commit writes the set before the manager is built. The saved status is "Down" while the
        // poll returns "Up", so the poll is a change.
        context.getSharedPreferences("radarStatus", Context.MODE_PRIVATE).edit()
                .putStringSet("radarStatusSet", Collections.singleton(saved.saveToString())).commit();
        RadarStatusManager manager = new RadarStatusManager(context, "member", "map");

        manager.start();
        // Waits for exactly two broadcasts: READY from the saved status, then CHANGED after the
        // first poll.
        assertTrue(idleUntil(() -> broadcasts.size() == 2));
        assertEquals(RadarStatusManager.RADAR_STATUS_READY, broadcasts.get(0));
        assertEquals(RadarStatusManager.RADAR_STATUS_CHANGED, broadcasts.get(1));
        RadarStatus polled = manager.getRadarStatusSet().get("radar-kjgx");
        assertEquals("KJGX", polled.site);
        assertEquals("Up", polled.status);
        assertEquals(new LatLng(32.68, -83.35), polled.center);
        assertEquals(1, manager.getRadarStatusSet().size());   // KFFC was not registered
        // Re-parses the stored string and compares it, as RadarStatus.equals judges, with the
        // in-memory status. This shows the poll result was written back through saveToString.
        assertEquals(polled, RadarStatus.createFrom(
                context.getSharedPreferences("radarStatus", Context.MODE_PRIVATE).getStringSet("radarStatusSet", null).iterator().next()));

        manager.stop();
        // the next poll is 5 minutes off: look at it in the manager's scheduler
        Field schedulerField = RadarStatusManager.class.getDeclaredField("mScheduler");
        schedulerField.setAccessible(true);
        final ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) schedulerField.get(manager);
        // Waits until no poll is running, then requires every queued task to be cancelled. The
        // queue holds the futures that the scheduler returned, hence the cast.
        assertTrue(idleUntil(() -> scheduler.getActiveCount() == 0));
        for (Runnable poll : scheduler.getQueue()) {
            assertTrue("polling is still scheduled after stop", ((Future<?>) poll).isCancelled());
        }
    }
}
