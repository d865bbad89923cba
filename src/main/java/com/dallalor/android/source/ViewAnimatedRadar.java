/*
 * Shows an animated radar map for a zip code taken from the launching intent or, failing that,
 * from the first saved location. onCreate resolves the zip, sets up the ad view and starts
 * GetRadar. GetRadar asks the weather server for that zip's coordinates in the background, stores
 * the raw reply in coords and calls showMapScreen, which adds a fresh radar fragment to the main
 * container. The settings fragment is stacked over the hidden radar fragment on the back stack,
 * and goToPreviousScreen and showTransparency pop it to return. isResumed and mapPending hold back
 * the map transaction while paused until onResume.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

public class ViewAnimatedRadar extends BaseActivity implements WSISDKUiController {

    // screen tags
    private static final String FD_MAP_SCREEN_TAG = "fd_map_screen_tag";
    private static final String FD_MAP_SETTINGS_SCREEN_TAG = "fd_map_settings_screen_tag";

    // the common fragment manager
    private FragmentManager mFragmentManager = getSupportFragmentManager();
    /**
     * Created in onCreate; onPause, onResume and onDestroy call it without a null check, so they
     * rely on onCreate having run first.
     */
    private PublisherAdView adView;

    String action;
    String container;
    String title;
    String wnszNum;
    RelativeLayout adview;
    RelativeLayout mainContainer;
    /**
     * Raw reply from getlatlng.php with a newline after each line, empty if the request failed, or
     * null if the data source was missing; GetRadar sets it just before showMapScreen.
     */
    public String coords;
    String zip;
    /**
     * Either this flag or fromAmazonStore being true skips the Quantcast calls in onStart and
     * onStop.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    /**
     * Starts true; onPause clears it, onResume sets it again, and showMapScreen reads it to decide
     * whether to commit.
     */
    boolean isResumed = true;
    /** Set when showMapScreen ran while paused; onResume shows the map then. */
    boolean mapPending = false;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_animated_radar, frameLayout);
        mainContainer = findViewById(R.id.main_container);

        // Check if it's Amazon device
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // Check if it was downloaded from Amazon store
        final String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // The installer name is null when none is recorded, such as for a sideloaded app, so the
        // null test keeps equalsIgnoreCase from throwing.
        fromAmazonStore = null != installer
                && installer.equalsIgnoreCase("com.amazon.venezia");

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras.getString("title");
            action = extras.getString("action");
            wnszNum = extras.getString("adzone");
            container = extras.getString("container");
            setContainer(container);
            String trackerString = extras.getString("trackerString", "");
            zip = extras.getString("zip");

            // The empty default from getString means a missing prefix falls back to the container,
            // so container "news" and title "Radar" give the screen name "news/Radar".
            if (!trackerString.equals("")) {
                MainAppDelegate.getGaTracker().setScreenName(trackerString + "/" + title);
            } else {
                MainAppDelegate.getGaTracker().setScreenName(container + "/" + title);
            }
        }

        adview = findViewById(R.id.adview);
        adView = new AdViewHelper().setupAdView(adview, wnszNum, this, this, false);

        // A missing or empty zip falls back to the first saved location. With none saved, a
        // "Default" entry is built from the default_zip_code preference, which is empty if never set.
        if (zip == null || zip.equals("")) {

            // Kept in the field; after this block it holds at least one entry, so get(0) below
            // cannot fail.
            locations = MainAppDelegate.getDataSource().getAllLocations();

            if (locations.size() < 1) {
                SharedPreferences settings = this.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                String defaultZip = settings.getString("default_zip_code", "");
                Locations l = new Locations();
                l.setPlaceID("0");
                l.setName("Default");
                l.setZip(defaultZip);
                l.setIsGPS("false");
                locations.add(l);
            }

            if (locations.size() > 0) {
                zip = locations.get(0).getZip();
            }
        }

        // Strips the GPS marker before the zip goes into the request URL, so "75201 (GPS)" becomes
        // "75201".
        if (zip.contains(" (GPS)")) {
            zip = zip.replace(" (GPS)", "");
        }

        // The map is not shown here; it appears only once the coordinate lookup finishes in
        // onPostExecute.
        new GetRadar(this).execute("");

        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // super pops a fragment if one is stacked, so with only the map stacked the count drops to
        // zero and the activity closes instead of leaving an empty container.
        super.onBackPressed();
        if (mFragmentManager.getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    public void goToPreviousScreen() {
        mFragmentManager.popBackStack();
    }

    @Override
    public void showTransparency() {
        // Pops the settings screen, then tells the radar fragment found by tag to apply layer
        // transparency; requireNonNull throws if no fragment has that tag.
        mFragmentManager.popBackStack();
        AnimatedRadarFragment radarFragment = (AnimatedRadarFragment) mFragmentManager.findFragmentByTag(FD_MAP_SCREEN_TAG);
        Objects.requireNonNull(radarFragment).processLayerTransparency();
    }

    @Override
    public void showMapSettingsScreen() {
        Fragment settingsFragment = mFragmentManager.findFragmentByTag(FD_MAP_SETTINGS_SCREEN_TAG);
        // Removing any earlier settings fragment keeps a single fragment under the settings tag.
        if (settingsFragment != null) {
            mFragmentManager.beginTransaction().remove(settingsFragment).commit();
        }
        settingsFragment = new AnimatedRadarSettingsFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The map is hidden rather than removed so it keeps its state; popping this back-stack
        // entry undoes the hide and shows it again.
        transaction.hide(Objects.requireNonNull(mFragmentManager.findFragmentByTag(FD_MAP_SCREEN_TAG)));
        transaction.add(getFragmentHolder(), settingsFragment, FD_MAP_SETTINGS_SCREEN_TAG);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void showMapScreen() {
        Fragment radarFragment = mFragmentManager.findFragmentByTag(FD_MAP_SCREEN_TAG);
        if (radarFragment != null) {
            // Each call replaces the old radar fragment, so a second lookup never leaves two maps
            // under one tag.
            mFragmentManager.beginTransaction().remove(radarFragment).commit();
        }
        radarFragment = new AnimatedRadarFragment();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(getFragmentHolder(), radarFragment, FD_MAP_SCREEN_TAG);
        // While paused the transaction is not committed, since committing after state is saved
        // throws; onResume shows the map instead.
        if (isResumed) {
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            mapPending = true;
        }
    }

    List<Locations> locations;

    /**
     * Holds the activity only weakly so a finished activity can be collected; both steps stop
     * early when get returns null.
     */
    static class GetRadar extends AsyncTask<String, String, String> {
        private WeakReference<ViewAnimatedRadar> activityReference;

        GetRadar(ViewAnimatedRadar context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            ViewAnimatedRadar activity = activityReference.get();
            if (activity == null) {
                return null;
            }
            if (MainAppDelegate.getDataSource() != null) {
                SharedPreferences settings = activity.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                String weatherServer = settings.getString("weather_server", "http://weather.example/");
                // The URL is the weather_server preference followed by getlatlng.php?zip= and the
                // zip, so zip 75201 ends it with getlatlng.php?zip=75201.
                String url = weatherServer + "getlatlng.php?zip=" + activity.zip;
                InputStream content = null;
                String s = "";

                try {
                    content = new URL(url).openConnection().getInputStream();
                    // On an IOException the empty string is returned, so the map is still shown
                    // with empty coords.
                    s = convertStreamToString(content);
                } catch (IOException ignored) {
                }

                return s;

            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

            ViewAnimatedRadar activity = activityReference.get();
            if (activity == null) {
                return;
            }
            activity.coords = result;
            activity.showMapScreen();

        }

    }

    /**
     * Reads line by line and appends a newline after each, so a body of a, newline, b comes back
     * as a, newline, b, newline; a read error returns the text read so far, and the stream is
     * closed either way.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private int getFragmentHolder() {
        return R.id.main_container;
    }

    @Override
    protected void onPause() {
        adView.pause();
        // Cleared before super.onPause so that a lookup finishing during the pause defers the map
        // rather than committing after state is saved.
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        isResumed = true;
        // Shows a map that was deferred while paused; clearing the flag first means it is shown
        // once.
        if (mapPending) {
            mapPending = false;
            showMapScreen();
        }
    }

    @Override
    public void onDestroy() {
        adView.removeAllViews();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The hit uses the screen name set on the tracker in onCreate.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // Send event to Quantcast if app is downloaded not from Amazon Store
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] labels = new String[]{
                    "Stations." + getString(R.string.call_letters)
            };
            // Started with the station label built from the call letters; onStop ends it under the
            // same Amazon check, so the calls stay paired.
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null,
                    labels);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Send event to Quantcast if app is downloaded not from Amazon Store
        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }
}
