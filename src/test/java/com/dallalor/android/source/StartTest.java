/*
 * Drives the app's first launch end to end under Robolectric against a local StationServer that
 * each test starts as proxy and closes afterwards. The helpers run in a fixed order: start()
 * builds SplashScreen and answers its GPS prompt, home() waits for the splash to start
 * MainActivity and builds that activity from the recorded intent, and tiles() waits until the home
 * grid shows the place and its Glide images before flattening the tiles. The tests cover a
 * declined prompt, a simulated fix resolved through a shadow geocoder, a missing fix with its
 * retry dialog, the HTTPS setup download, a failing setup server and a deep link.
 */
package com.dallalor.android.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.Request;
import com.dallalor.android.source.stationserver.StationServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Gives a new empty directory for each test; the failing-setup test uses it as the root of a
     * second server, which then has nothing to serve.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    StationServer server;
    Application app;

    @Before public void setUp() throws Exception {
        // The proxy and trust settings are made before any activity starts, so the splash's first
        // requests already go to this server.
        server = StationServer.start();
        server.useAsProxy();
        StationServer.trustAll();
        app = RuntimeEnvironment.getApplication();
        // a fresh process: the location statics start empty
        ReflectionHelpers.setStaticField(LocationHelper.class, "lm", null);
        ReflectionHelpers.setStaticField(SplashScreen.class, "FoundGPS", false);
    }

    /**
     * Closing the server ends its listener between tests. A second server started inside a test is
     * closed by that test.
     */
    @After public void tearDown() throws Exception { server.close(); }

    /** Robolectric's ShadowGeocoder keeps its addresses per Geocoder, and SplashScreen makes its own: this one answers for all. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        /**
         * Static, so that every Geocoder instance the splash creates reads the one list. Until a
         * test sets it, every reverse lookup finds no address.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Ignores the coordinates and maxResults, so every reverse lookup returns exactly the list
         * set above.
         */
        @Implementation protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /** Starts SplashScreen with the intent and answers its first-run "Enable GPS?" prompt. */
    private void start(Intent intent, int answer) {
        // setup() runs create, start and resume, so the first-run prompt is already showing when
        // the next line looks for it.
        Robolectric.buildActivity(SplashScreen.class, intent).setup();
        // Takes the most recently shown dialog, which must be the prompt; the cast fails if it is
        // not an AndroidX AlertDialog.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // answer is a DialogInterface button constant: the tests pass BUTTON_NEGATIVE to decline
        // GPS and BUTTON_POSITIVE to accept it.
        prompt.getButton(answer).performClick();
    }

    private Intent launcher() {
        // The same launch intent a launcher would send, so SplashScreen is reached through the
        // manifest's launcher entry rather than by class name.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Lets the splash run until it starts the next screen, which the test then starts as the system would. */
    private MainActivity home() {
        // Polls every 100 ms for up to 60 s. peek leaves the intent queued so that
        // getNextStartedActivity below can take it off the queue.
        assertTrue(Idle.until(() -> shadowOf(app).peekNextStartedActivity() != null, 100, 60000));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // visible() attaches the activity's window as on a device, so the view lookups in tiles()
        // search a shown screen.
        return Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
    }

    /** The URL that Glide loaded into the view, null while it loads. */
    private static String glided(View image) {
        // Glide keeps the request for a view target in this tag; any other or missing tag value
        // gives null below.
        Object request = image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return request instanceof Request && ((Request) request).isComplete() ? request.toString().replaceAll(".*\\[model=([^,]*),.*", "$1") : null;
    }

    /**
     * The home grid's tiles (tile 0 stands alone under the banners, the others come in rows tagged "row<i>"), once the
     * weather tile shows the place and the headlines tile's and the banners' images are in.
     */
    private static List<View> tiles(MainActivity main, String place) {
        LinearLayout grid = main.findViewById(R.id.main_layout);
        View weather = grid.findViewWithTag("weather_tile");
        ArrayList<View> found = new ArrayList<>();
        assertTrue(Idle.until(() -> {
            // findViewsWithText appends on each poll, so found becomes non-empty as soon as the
            // weather tile shows the place text, for example "Macon, GA".
            weather.findViewsWithText(found, place, View.FIND_VIEWS_WITH_TEXT);
            // Children 0 and 1 are the two banners and child 2 is the headlines tile, whose image
            // is its first child. All three must have a completed Glide load before the wait ends,
            // within 30 s.
            return !found.isEmpty() && glided(grid.getChildAt(0)) != null && glided(grid.getChildAt(1)) != null
                    && glided(((ViewGroup) grid.getChildAt(2)).getChildAt(0)) != null;
        }, 100, 30000));
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // String.valueOf turns a null tag into "null", so untagged children fall through to
            // the next check instead of throwing.
            if (String.valueOf(child.getTag()).startsWith("row")) {
                // Row tiles are added left to right after the tiles that came before, so the list
                // follows the grid's reading order.
                for (int t = 0; t < ((ViewGroup) child).getChildCount(); t++) tiles.add(((ViewGroup) child).getChildAt(t));
            } else if (!(child instanceof ResizableImageView)) {
                tiles.add(child);
            }
        }
        return tiles;
    }

    @Test public void firstRunAnsweredNoEndsOnTheHomeScreen() {
        start(launcher(), DialogInterface.BUTTON_NEGATIVE);
        MainActivity main = home();
        List<View> tiles = tiles(main, "Macon, GA");

        // The setup download gives six home buttons, and the grid shows one tile for each.
        assertEquals(6, MainAppDelegate.getDataSource().getAllHomeButtons().size());
        assertEquals(6, tiles.size());
        // the headlines tile shows the launch info's image (home_news_image "isBreaking|url"), not the button's
        String headlineImage = app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("home_news_image", "");
        assertEquals("true|" + server.baseUrl() + "/images/photo.png", headlineImage);
        // substring(5) removes the five characters "true|" and leaves only the URL, which must be
        // what Glide loaded into the headlines tile's image.
        assertEquals(headlineImage.substring(5), glided(((ViewGroup) tiles.get(0)).getChildAt(0)));
        // the weather tile, from the weather feed for the default zip
        ArrayList<View> temperature = new ArrayList<>();
        // findViewWithTag also matches the view it is called on, so this works whether tile 1 or
        // one of its children carries the "weather_tile" tag.
        tiles.get(1).findViewWithTag("weather_tile").findViewsWithText(temperature, "78°F", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(temperature.isEmpty());
        // above the tiles: the closings banner (launch info closings_true) and the scheduled banner
        LinearLayout grid = main.findViewById(R.id.main_layout);
        // The banners sit at grid positions 0 and 1, before the first tile.
        assertEquals(server.baseUrl() + "/images/closings.png", glided(grid.getChildAt(0)));
        assertEquals(server.baseUrl() + "/images/banner.png", glided(grid.getChildAt(1)));
    }

    @Test @Config(shadows = OneAddressGeocoder.class)
    public void firstRunWithALocationStoresItsZip() {
        Address albany = new Address(Locale.US);
        albany.setLatitude(31.58);
        albany.setLongitude(-84.16);
        albany.setPostalCode("31701");
        // Any Geocoder reverse lookup now returns this single Albany address with zip 31701.
        OneAddressGeocoder.addresses = Collections.singletonList(albany);
        // Permissions are granted before the prompt is answered, so accepting it can go on to ask
        // for a location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        start(launcher(), DialogInterface.BUTTON_POSITIVE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.58);
        fix.setLongitude(-84.16);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The fix is sent after the prompt is answered, so it reaches the location request made by
        // that answer. It uses the same coordinates as the geocoded address.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        MainActivity main = home();
        List<Locations> locations = MainAppDelegate.getDataSource().getAllLocations();
        assertEquals(1, locations.size());
        assertEquals("Current Location", locations.get(0).getName());
        // The stored zip comes from the geocoded address's postal code.
        assertEquals("31701", locations.get(0).getZip());
        // The longitude is stored as the string "-84.16", not as a number.
        assertEquals("-84.16", app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getString("location_longitude", ""));
        // Waiting for "Albany, GA" shows the weather tile uses the stored zip rather than the
        // default one, which gave "Macon, GA" above.
        assertEquals(6, tiles(main, "Albany, GA").size());
    }

    @Test public void firstRunWithoutAFixOffersARetryAndCancelGoesOnWithoutLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        start(launcher(), DialogInterface.BUTTON_POSITIVE);
        // No fix is ever sent, so the splash's location wait ends in the "Error" dialog, which
        // must appear within 20 s.
        assertTrue(Idle.until(() -> HomeTest.shown("Error") != null, 100, 20000));
        ((AlertDialog) HomeTest.shown("Error")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        home();
        assertEquals(6, MainAppDelegate.getDataSource().getAllHomeButtons().size());
        // The default passed here is true, so the assertion fails if the key is absent; cancel
        // must have stored false.
        assertFalse(app.getSharedPreferences("GDM", Context.MODE_PRIVATE).getBoolean("gpsEnabled", true));
    }

    @Test public void setupIsDownloadedOverHttps() {
        System.setProperty("http.proxyPort", "1"); // cleartext requests to the setup host get nowhere
        try {
            start(launcher(), DialogInterface.BUTTON_NEGATIVE);
            home();
        } finally {
            // Restores the proxy settings even when start or home throws, so later tests do not
            // keep port 1.
            server.useAsProxy();
        }
        // The message shows the whole request log on failure. A 200 for the setup file shows that
        // the download reached the server despite the broken cleartext proxy.
        assertTrue(server.seen.toString(), server.seen.contains("GET /Apps/setup_wdlr.txt 200"));
        assertEquals(6, MainAppDelegate.getDataSource().getAllHomeButtons().size());
    }

    @Test public void failedSetupDownloadEndsOnTheNetworkIssueDialog() throws Exception {
        // The server rooted at an empty temporary folder answers the setup request with 500.
        // try-with-resources closes it, and tearDown still closes the first server.
        try (StationServer failing = StationServer.start(folder.getRoot().toPath())) {
            failing.useAsProxy();
            start(launcher(), DialogInterface.BUTTON_NEGATIVE);
            MainActivity main = home();
            // Exactly one request, so after the failure the splash fetched nothing else through
            // this proxy.
            assertEquals("[GET /Apps/setup_wdlr.txt 500]", failing.seen.toString());
            // With no setup, the home grid has no children at all, neither banners nor tiles.
            assertEquals(0, ((LinearLayout) main.findViewById(R.id.main_layout)).getChildCount());
            assertEquals("Network Issue", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    @Test public void deepLinkOpensTheButtonItNamesOnce() {
        // mn=Scores names the home button to open once the home screen is up.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("dallalorsource://open?mn=Scores")).setClass(app, SplashScreen.class),
                DialogInterface.BUTTON_NEGATIVE);
        home();
        // home() has already taken the MainActivity intent off the queue, so the next started
        // activity is the one opened by the link.
        Intent scores = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewSports.class.getName(), scores.getComponent().getClassName());
        assertEquals("Scores", scores.getStringExtra("title"));
        // Nothing else is queued, so the link opened its screen once and was not handled again.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
