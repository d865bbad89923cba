/*
 * Robolectric tests of live video: ActionHandler builds the "action_live_stream" intent and
 * ViewVideoPlayer is started with it, with the GDM preference "domainPrefix" pointing at a fresh
 * StationServer. playing() waits for the JW Player to reach PLAYING and reads the stream URL it
 * shows. The other tests check the server's record of GET requests (server.seen) and of posted
 * ad-context bodies (server.posted), the failure dialog and its retry, and the headers and
 * signature of a request built directly through reflection.
 */
package com.dallalor.android.source;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dallalor.android.source.stationserver.StationServer;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** The live stream through SyncbakAPIHelper against the server stand-in's live-video API. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    StationServer server;
    /**
     * This initializer runs for each test instance, so each test gets the application Robolectric
     * sets up for that test.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        // Stored with apply() before any screen is built, so the player's requests go to this
        // server's base URL.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putString("domainPrefix", server.baseUrl()).apply();
    }

    @After public void tearDown() throws Exception { server.close(); }

    /**
     * The affiliation is the fourth argument; the retry test shows it comes back in the extra
     * "channelAffiliation".
     */
    ViewVideoPlayer live(String affiliation) {
        Intent i = new ActionHandler(app).getSingleIntent("action_live_stream", "Watch Live", "", affiliation, "Video", "/wdlr/live", "Home/Video");
        return Robolectric.buildActivity(ViewVideoPlayer.class, i).setup().get();
    }

    /** The stream the player plays, once it plays. */
    static String playing(ViewVideoPlayer p) {
        // Advances the clock 100 ms per step, for up to 30 s, until the player plays.
        JWPlayerView player = p.findViewById(R.id.playerView);
        assertTrue(Idle.until(() -> player.getState() == PlayerState.PLAYING, 100, 30000));
        // The stream URL is the second line of the player's first child's text; a shorter text
        // throws ArrayIndexOutOfBounds.
        return ((TextView) player.getChildAt(0)).getText().toString().split("\n")[1];
    }

    /**
     * Affiliation DLR must select the wdlr stream, a streams request for station 1201 and media
     * 5501, and exactly one ad-context post.
     */
    @Test public void liveStreamPlaysTheAffiliatesChannelAndSendsTheAdContext() throws Exception {
        ViewVideoPlayer p = live("DLR");
        assertEquals(server.baseUrl() + "/live/wdlr/master.m3u8", playing(p));
        assertTrue(server.seen.contains("GET /v3/streams?stationId=1201&mediaId=5501 200"));
        assertEquals(1, server.posted.size());
        // The posted body is JSON naming the platform and the app's package as bundleId.
        JSONObject context = new JSONObject(server.posted.get(0));
        assertEquals("Android", context.getString("platform"));
        assertEquals(app.getPackageName(), context.getString("bundleId"));

        // The next show starts in 8 minutes: the ad context is sent again 5 s after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8 * 60 + 6));
        // Moving the clock 8 min 6 s (486 s) runs the timer on the main looper; the second post
        // then arrives in real time on the server.
        assertTrue(Idle.until(() -> server.posted.size() == 2, 100, 30000));
    }

    @Test public void theCurrentProgramIsTheLastStartedOneOutsideBlackouts() throws Exception {
        // playing() is called only to wait for playback, after which the first ad-context post has
        // been recorded.
        playing(live("DLR"));
        // Midday News began 30 minutes ago, a blackout Network Movie 10 minutes ago.
        assertEquals("Midday News", new JSONObject(server.posted.get(0)).getString("programName"));
    }

    /**
     * The server is closed before a new SendAdContext runs, so its request fails; get waits up to
     * 30 s and must still return true.
     */
    @Test public void anAdContextThatCannotBeSentEndsWithoutCrashing() throws Exception {
        ViewVideoPlayer p = live("DLR");
        playing(p);
        server.close();
        SyncbakAPIHelper.SendAdContext send = new SyncbakAPIHelper.SendAdContext(p);
        send.execute();
        assertTrue(send.get(30, TimeUnit.SECONDS));
    }

    /**
     * XYZ matches no channel's affiliate, and the stream of the first channel, "net", plays
     * instead.
     */
    @Test public void withoutItsAffiliateTheFirstChannelPlays() {
        assertEquals(server.baseUrl() + "/live/net/master.m3u8", playing(live("XYZ")));
    }

    /**
     * With the server closed before the player starts, the issue dialog must appear; its positive
     * button starts a new player for the same affiliate and finishes this one.
     */
    @Test public void aFailureShowsTheIssueDialogWhoseRetryStartsThePlayerAgain() throws Exception {
        server.close();
        ViewVideoPlayer p = live("DLR");
        assertTrue(Idle.until(() -> ShadowDialog.getLatestDialog() != null, 100, 30000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Issue with Live Video", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the new activity is queued before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent retry = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewVideoPlayer.class.getName(), retry.getComponent().getClassName());
        assertEquals("DLR", retry.getStringExtra("channelAffiliation"));
        assertTrue(p.isFinishing());
    }

    /** The geocoder of a device that finds where it is. */
    @Implements(Geocoder.class)
    public static class FoundGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setPostalCode("31201");
            return Collections.singletonList(address);
        }
    }

    /**
     * The shadow is installed for this test only.
     */
    @Config(shadows = FoundGeocoder.class)
    @Test public void requestsCarryTheDeviceAndItsFixAndAreSignedOverThem() throws Exception {
        // The splash is only created, not set up, and then given a fix directly; the assertions
        // below show that this fix's latitude and accuracy reach the device-data header.
        app.getSharedPreferences("GDM", Context.MODE_PRIVATE).edit().putBoolean("gps_asked", true).apply();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
        Location fix = new Location("gps");
        fix.setLatitude(32.84);
        fix.setLongitude(-83.63);
        fix.setAccuracy(12);
        splash.updateDirectionOnObjects(fix);

        // The new instance is discarded; the constructor runs for its effects before the static
        // request builder is called.
        new SyncbakAPIHelper(app, "DLR");
        // generateSyncbakRequest is private and static, so it is reached by reflection and invoked
        // with a null receiver, path "/v3/channels", 0L, a null string and an empty weak
        // reference.
        Method request = SyncbakAPIHelper.class.getDeclaredMethod("generateSyncbakRequest", String.class, long.class, String.class, WeakReference.class);
        request.setAccessible(true);
        HttpURLConnection c = (HttpURLConnection) request.invoke(null, "/v3/channels", 0L, null, new WeakReference<ViewVideoPlayer>(null));

        // device-data is Base64 (NO_WRAP) of a JSON object whose deviceId must equal the stored
        // "uuid" preference and whose deviceType is 2.
        String deviceData = c.getRequestProperty("device-data");
        JSONObject device = new JSONObject(new String(Base64.decode(deviceData, Base64.NO_WRAP), UTF_8));
        assertEquals(app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("uuid", "none"), device.getString("deviceId"));
        assertEquals(2, device.getInt("deviceType"));
        assertEquals(32.84, device.getDouble("latitude"), 0.001);
        assertEquals(12, device.getDouble("locationAccuracy"), 0.001);
        // the fix is moments old (its time is kept as a float, to about a minute)
        assertTrue(device.getLong("locationAge") < 200);

        // req-expires is Unix seconds about one minute ahead; the check allows 5 s of drift.
        String expires = c.getRequestProperty("req-expires");
        assertEquals(System.currentTimeMillis() / 1000 + 60, Long.parseLong(expires), 5);
        // Recomputes HMAC-SHA1 over expires + device-data + path with the fixed test key and
        // writes it as lowercase hex, two digits per byte (0x0a becomes "0a"); it must equal the
        // signature header.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("local-live-api-secret".getBytes(UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((expires + deviceData + "/v3/channels").getBytes(UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), c.getRequestProperty("signature"));
        assertEquals("local-live-api-key", c.getRequestProperty("api-key"));
    }
}
