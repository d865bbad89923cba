/*
 * Shows a weather page for several saved locations: current conditions, hourly and daily strips,
 * radar, today's stats, forecast text, a video and an imagery slideshow, with prev/next buttons
 * that page between locations by index. onCreate enters a chain of background tasks.
 * DownloadWeatherTask stores per-location weather in the data source, then
 * DownloadWeatherAlertTask stores the alert body in preferences, then DownloadForecastTask fills
 * the stats, forecast and video fields, then GetRadar geocodes the zip, and only then is the page
 * built. Each task holds the activity weakly, checks paused, and starts the next step from
 * onPostExecute. The flag initLoaded decides whether a finished task builds the page or only
 * updates it.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.JWPlayer.KeepScreenOnHandler;
import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.AdErrorEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the listener for the sun/moon segmented buttons, so onCheckedChanged at the
 * end of the class swaps the two panels.
 */
public class ViewWeather extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Tag under which the radar fragment is added to radar_view. showWeatherView looks it up to
     * remove the previous radar fragment before adding a new one, so at most one fragment carries
     * this tag after each build.
     */
    private static final String FD_MAP_SCREEN_TAG = "fd_map_screen_tag";

    String title;
    String action;
    String wnszNum;
    /**
     * Passed to setContainer and used as the first part of the analytics screen name when no
     * trackerString extra is given. Also forwarded to the location editor from the menu.
     */
    String container;
    String defaultZip;
    /**
     * Analytics screen name. It is also passed along with the radar and video intents, so those
     * screens receive the same name that was built in onCreate.
     */
    String trackerString;
    /**
     * Reassigned on every showWeatherView call from the data source. Index i of currents, daily
     * and hourly is read as page i, and each daily and hourly entry is a whole strip of rows for
     * that page.
     */
    List<WXCurrents> currents;
    List<List<WXDaily>> daily;
    List<List<WXHourly>> hourly;
    /**
     * Saved locations. When the data source returns none, a single "Default" entry with the
     * default_zip_code preference is added in onCreate, on refresh and in onResume, so index 0
     * exists after each of those.
     */
    List<Locations> locations;
    /**
     * Set to currents.size() in showWeatherView. Together with pageNum it decides whether the next
     * button is visible.
     */
    private int numPages = 1;

    int locationCount = 1;

    /**
     * True between onPause and onResume. While it is set the tasks skip their network work and
     * stop starting the next step, and showWeatherView uses a web view radar instead of the
     * fragment.
     */
    boolean paused = false;
    /**
     * Set in onPause, so that onResume only thinks about a reload after the screen has really been
     * in the background, and not on the first start.
     */
    boolean sentToBg = false;
    /**
     * Set only by the change-location menu item. It forces a full reload in the next onResume even
     * when the stored data is still inside the two-minute window.
     */
    boolean editLocationsSelected = false;

    /**
     * Set in onCreate from the device manufacturer and the installing package. Either one switches
     * off GetRadar, the radar fragment, the embedded player and the analytics session, and web
     * views and link-outs are used in their place.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    public boolean isOnSaveInstanceStateCalled = false;

    /**
     * Each video progress milestone is sent to analytics at most once. Nothing in this class
     * clears these flags, so a second play in the same activity sends no new progress events.
     */
    private boolean trackedStart = false;
    private boolean trackedQuarter = false;
    private boolean trackedHalf = false;
    private boolean trackedThreeQuarters = false;
    private boolean trackedComplete = false;

    /**
     * Index of the page shown. It is 0 at start and after a refresh, and the prev/next buttons
     * move it by one. It indexes locations, currents, daily and hourly in parallel.
     */
    int pageNum = 0;

    /**
     * Static so that the static nested tasks can read it without the activity. It is assigned in
     * onCreate, which must run before any task starts.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * zip is the zip of the current page. GetRadar and the radar URLs read it. coords receives
     * GetRadar's "zip,latitude,longitude" string, or an empty string when no address has a postal
     * code, or null when the lookup fails.
     */
    public String coords, zip;

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one. Sunday is 1 in Calendar, so Sunday maps to index
     * 0.
     */
    final String daysOfWeek[] = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * HTML from the forecast setup feed. While it is empty, the forecast card stays hidden.
     */
    String detailedForecastText = "";

    /**
     * Filled by DownloadForecastTask from the feed's video array. An empty vidID hides the whole
     * video card.
     */
    String vidID = "";
    String vidTitle = "";
    String vidDuration = "";
    String vidHD = "";
    String vidSD = "";
    String vidThumb = "";
    String vidCaption = "";
    /**
     * Ad tag for the pre-roll. Any "[timestamp]" in it is replaced by a random six-digit number
     * when the playlist is built. An empty value means the playlist has no ad break.
     */
    String vidCategory = "";
    String vidPublishDate = "";

    String domain = "";
    String domainPrefix = "";

    /**
     * Read once in onCreate from the celsiusEnabled preference. It picks the C getters and the °C
     * suffix everywhere a temperature is shown; wind stays in mph either way.
     */
    boolean useCelsius = false;

    //activity Views
    private Context context;
    /**
     * Used by the tile click listeners to check isFinishing and isDestroyed before they build a
     * dialog.
     */
    private Activity mActivity;
    LinearLayout subContainer;
    RelativeLayout mainContainer, adview320, adview300;
    private LinearLayout content, statsContainer, forecastContainer, videoContainer, imageryContainer,
            hourlyLayout, dailyLayout, sunContainer, moonContainer;
    private RelativeLayout radarContainer, radarView;
    private FrameLayout videoView;
    private TextView location, temp, summary, forecastText, feelsLike, humidity, dewpoint, heatIndex, windChill, barometer,
                    uvIndex, daylightText, sunriseText, sunsetText, moonriseText, moonsetText, phaseText, visibility;
    private ImageView currentIcon, phaseIcon;
    private FragmentManager mFragmentManager;
    private Fragment mapFragment;
    private JWPlayerView jwPlayerView;
    private JWPlayerSupportFragment videoFragment;
    private PublisherAdView adView320, adView300;
    /**
     * The radar fragment added most recently. updateMapLocation asks it to move its map before the
     * page is rebuilt.
     */
    private AnimatedRadarFragment animatedRadarFragment;

    /**
     * Both lists are filled by DownloadForecastTask on its background thread. Stats rows are
     * inflated from statsArray only while initLoaded is false. The size of imageryArray only
     * decides whether the slideshow card is shown.
     */
    List<StatsObject> statsArray = new ArrayList<>();
    List<ImageryObject> imageryArray = new ArrayList<>();

    /**
     * initLoaded turns later task completions from a first build into an update. isRefreshing, set
     * by the refresh menu item, makes the next GetRadar completion also redraw the current page
     * through updateWeatherViewsForLocation(0).
     */
    private boolean initLoaded = false, isRefreshing = false;

    /**
     * One row of the stats card. Both fields hold HTML strings from the feed, and the row builder
     * decodes them twice.
     */
    static class StatsObject {
        public String title;
        String stat;
    }

    /**
     * One imagery entry with the title and url read from the feed.
     */
    static class ImageryObject {
        public String title;
        public String url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated into the inherited frameLayout. Every findViewById below depends
        // on this line running first.
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_weather, frameLayout);

        // Calling get() on a new weak reference to this returns this, so context and mActivity
        // both end up as this activity.
        context = new WeakReference<>(this).get();
        if (context != null)
            mActivity = (Activity) context;

        // Phones are locked to portrait. Tablets, per the isTablet resource, may rotate, and the
        // tile-width code later divides the width differently in landscape.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Widgets
        mainContainer = findViewById(R.id.main_container);
        subContainer = findViewById(R.id.sub_container);

        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // getInstallerPackageName returns null when no known installer is recorded, so the null
        // check keeps fromAmazonStore false in that case.
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

        mFragmentManager = getSupportFragmentManager();

        // Precondition: the intent carries extras. trackerString gets its "" default only inside
        // this block, and it is dereferenced further down.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            action = extras.getString("action");
            wnszNum = extras.getString("adzone");
            container = extras.getString("container");
            trackerString = extras.getString("trackerString", "");
            defaultZip = extras.getString("zip");
        }

        setContainer(container);
        
        // Private preference store shared by this screen and the tasks. It holds the timestamps,
        // domainPrefix, weather_server, weather_alert, celsiusEnabled and default_zip_code.
        sharedPrefs = getSharedPreferences("GDM", Context.MODE_PRIVATE);
        if (sharedPrefs.getBoolean("celsiusEnabled", false)) useCelsius = true;

        //setup adview's
        adview320 = findViewById(R.id.adview320);
        AdViewHelper ads = new AdViewHelper();
        // Two ad slots are set up from the same zone, the 320 slot with false and the 300 slot
        // with true as the last argument. onPause, onResume and onDestroy call both ad views
        // without null checks.
        adView320 = ads.setupAdView(adview320, wnszNum, context, mActivity, false);

        adview300 = findViewById(R.id.adview300);
        adView300 = ads.setupAdView(adview300, wnszNum, context, mActivity, true);

        // Loads the saved locations. The fallback below guarantees that index 0 exists before zip
        // and the screen name read it.
        locations = MainAppDelegate.getDataSource().getAllLocations();
        if (locations.size() < 1) {
            String zipCode =  sharedPrefs.getString("default_zip_code", "");
            Locations l = new Locations();
            l.setPlaceID("0");
            l.setName("Default");
            l.setZip(zipCode);
            l.setIsGPS("false");

            locations.add(l);
        }
        // zip starts as the first location's zip. After that it follows pageNum, through
        // updateWeatherViewsForLocation.
        zip = locations.get(0).getZip();

        // Example: trackerString "A", title "Weather" and first zip Z give "A/Weather (Z)". With
        // no trackerString and container "B", the name becomes "B/Weather (Z)".
        if (!trackerString.equals("")) {
            trackerString += "/" + title + " (" + locations.get(0).getZip() + ")";
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        } else {
            trackerString = container + "/" + title + " (" + locations.get(0).getZip() + ")";
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }

        //check if we have the latest wx, if so just load in ui, else hit the server.
        if (Math.abs(sharedPrefs.getLong("wx_updated_timestamp", 0) - System.currentTimeMillis()) < (2 * 60000))
            new DownloadForecastTask(this).execute();
        else
            new DownloadWeatherTask(this).execute(locations.get(0).getZip());

        // The freshness check above uses the two-minute window of doesApplicationNeedRefreshed,
        // inverted. Example: data stored 90,000 ms ago is under 120,000, so the chain starts at
        // DownloadForecastTask and reads the stored rows. Older or missing data starts the full
        // DownloadWeatherTask chain. After that choice, both default-action keys are blanked on
        // every open of this screen.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("pref_default_action", "");
        editor.putString("pref_default_id", "");
        editor.apply();

        //Widgets
        content = findViewById(R.id.container);
        location = findViewById(R.id.location_text);

        // Both location buttons shift pageNum by one. Hiding them at the ends is what keeps the
        // index inside the loaded lists.
        ImageView prevLocButton = findViewById(R.id.prev_loc_button);
        prevLocButton.setVisibility(View.GONE);
        prevLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherViewsForLocation(-1);
            }
        });

        ImageView nextLocButton = findViewById(R.id.next_loc_button);
        nextLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateWeatherViewsForLocation(1);
            }
        });
        // numPages is still 1 here, so the next button starts hidden.
        if (numPages > 1)
            nextLocButton.setVisibility(View.VISIBLE);
        else
            nextLocButton.setVisibility(View.GONE);

        ((ImageView)findViewById(R.id.edit_location_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the location editor through ActionHandler. Unlike the menu item, this path
                // does not set editLocationsSelected, so on return onResume reloads only when the
                // two-minute window has passed.
                ActionHandler action = new ActionHandler(context);
                Intent intent = action.getSingleIntent("action_edit_locations", "Edit Locations", "", "", "", wnszNum, "");
                startActivity(intent);
            }

        });

        RelativeLayout weatherAlertContainer = findViewById(R.id.severe_weather_container);
        weatherAlertContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHandler action = new ActionHandler(context);
                // domain and domainPrefix are read at tap time, so a changed preference is picked
                // up without restarting the screen. Example: prefix P gives
                // "P/weather/alerts?hideNav=yes".
                domain = sharedPrefs.getString("domain", "");
                domainPrefix = sharedPrefs.getString("domainPrefix", "");
                String url = domainPrefix + "/weather/alerts?hideNav=yes";

                Intent intent = action.getSingleIntent("action_get_url", "Weather Alert", url, "true", "", wnszNum, "");
                startActivity(intent);
            }

        });

        // The banner reflects the alert stored by the previous DownloadWeatherAlertTask until
        // this run's task ends and applies its result.
        if (!sharedPrefs.getString("weather_alert", "").equals(""))
            weatherAlertContainer.setVisibility(View.VISIBLE);
        else
            weatherAlertContainer.setVisibility(View.GONE);

        //setup "current" card view
        temp = findViewById(R.id.temp);
        currentIcon = findViewById(R.id.current_icon);
        summary = findViewById(R.id.summary_text);
        feelsLike = findViewById(R.id.feels_like_text);

        //setup hourly and daily views
        hourlyLayout = findViewById(R.id.hourlyContainer);
        dailyLayout = findViewById(R.id.dailyContainer);

        //setup radar container view
        radarContainer = findViewById(R.id.radar_container);
        radarView = findViewById(R.id.radar_view);

        //setup "today's stats" views
        humidity = findViewById(R.id.humidity_value);
        dewpoint = findViewById(R.id.dewpoint_value);
        heatIndex = findViewById(R.id.heat_index_value);
        windChill = findViewById(R.id.wind_chill_value);
        barometer = findViewById(R.id.barometer_value);
        uvIndex = findViewById(R.id.uv_value);
        visibility = findViewById(R.id.visibility_value);

        //setup forecast view
        forecastContainer = findViewById(R.id.forecast_container);
        forecastText = findViewById(R.id.forecast_text);

        //setup stats view
        statsContainer = findViewById(R.id.stats_container);

        //setup the video view
        videoContainer = findViewById(R.id.video_container);
        videoView = findViewById(R.id.video_view);

        //setup the imagery view
        imageryContainer = findViewById(R.id.imagery_container);

        //setup sun and moon view
        SegmentedGroup segmentedGroup = findViewById(R.id.sunMoonButtons);
        RadioButton sunButton = findViewById(R.id.sunButton);

        //setup the sun and moon views
        sunContainer = findViewById(R.id.sun_container);
        moonContainer = findViewById(R.id.moon_container);

        sunriseText = findViewById(R.id.sunrise_value);
        sunsetText = findViewById(R.id.sunset_value);
        daylightText = findViewById(R.id.daylight_value);

        moonriseText = findViewById(R.id.moonrise_value);
        moonsetText = findViewById(R.id.moonset_value);

        phaseText = findViewById(R.id.phase_value);
        phaseIcon = findViewById(R.id.phase_image);

        // The listener is attached before sunButton is checked. Checking the button then fires
        // onCheckedChanged, so the sun panel starts visible and the moon panel hidden.
        segmentedGroup.setOnCheckedChangeListener(this);
        sunButton.setChecked(true);

    }

    /**
     * Moves pageNum by step (-1, 0 or +1) and redraws every card for that location.
     * Precondition: the result must stay within 0..currents.size()-1. The index is not bounded
     * here; only the prev/next buttons being hidden at the ends keeps it in range.
     */
    private void updateWeatherViewsForLocation(int step) {
        pageNum += step;
        // zip must be updated before GetRadar starts, because the task reads activity.zip on its
        // background thread.
        zip = locations.get(pageNum).getZip();

        // GetRadar finishes through updateMapLocation, which calls showWeatherView. So a location
        // change ends with a second, full build of the page for the new pageNum.
        if (!isAmazonDevice && !fromAmazonStore) {
            GetRadar getRadar = new GetRadar(this);
            getRadar.execute("");
        }

        // The buttons are looked up again instead of kept in fields. A lookup that returns null
        // just skips that button.
        ImageView prevLocButton = null, nextLocButton = null;
        if (findViewById(R.id.prev_loc_button) != null)
            prevLocButton = findViewById(R.id.prev_loc_button);

        if (findViewById(R.id.next_loc_button) != null)
            nextLocButton = findViewById(R.id.next_loc_button);

        // The next button is hidden on the last page, and the previous button on the first.
        if (pageNum == 0) {
            if (prevLocButton != null) prevLocButton.setVisibility(View.GONE);

            // Example with three locations: at pageNum 0 prev is hidden and next is shown; at 1
            // both are shown; at 2 next is hidden and prev is shown.
            if (nextLocButton != null) nextLocButton.setVisibility(pageNum < currents.size() - 1 ? View.VISIBLE : View.GONE);
        } else {
            if (nextLocButton != null) {
                if (pageNum < currents.size() - 1) nextLocButton.setVisibility(View.VISIBLE);
                else nextLocButton.setVisibility(View.GONE);
            }

            if (prevLocButton != null) prevLocButton.setVisibility(View.VISIBLE);
        }

        // These local lookups shadow the fields of the same names. They resolve to the same views,
        // because the ids are looked up in the same activity layout.
        LinearLayout content = findViewById(R.id.container);
        // The background colour follows the icon code of the current page, through
        // getWeatherBackgroundColor.
        content.setBackgroundColor(getWeatherBackgroundColor(currents.get(pageNum).get_icon_code()));

        TextView location = findViewById(R.id.location_text),
                temp =  findViewById(R.id.temp),
                summary =  findViewById(R.id.summary_text),
                feelsLike =  findViewById(R.id.feels_like_text),
                humidity = findViewById(R.id.humidity_value),
                dewpoint = findViewById(R.id.dewpoint_value),
                heatIndex = findViewById(R.id.heat_index_value),
                windChill = findViewById(R.id.wind_chill_value),
                barometer = findViewById(R.id.barometer_value),
                uvIndex = findViewById(R.id.uv_value),
                visibility = findViewById(R.id.visibility_value);

        ImageView currentIcon = findViewById(R.id.current_icon);

        LinearLayout hourlyLayout = findViewById(R.id.hourlyContainer),
                dailyLayout = findViewById(R.id.dailyContainer);


        //load lists here
        if (currents.get(pageNum) != null) {
            // Only the header block is guarded by this null check. The stats further down still
            // read currents.get(pageNum) directly.
            location.setText(currents.get(pageNum).get_location());

            if (useCelsius) {
                String tempString = currents.get(pageNum).get_temperatureC() + "°C";
                // Gives strings such as "FEELS LIKE 3 °C | WIND: NW 12 MPH". Wind speed is shown
                // in MPH even in Celsius mode.
                String feelsLikeString = "FEELS LIKE " + currents.get(pageNum).get_feels_likeC() + " °C" + " | " + "WIND: " + currents.get(pageNum).get_wind_dir() + " " + currents.get(pageNum).get_wind_speed() + " MPH";

                temp.setText(tempString);
                feelsLike.setText(feelsLikeString);

            } else {
                String tempString = currents.get(pageNum).get_temperature() + "°F";
                String feelsLikeString = "FEELS LIKE " + currents.get(pageNum).get_feels_like() + " °F" + " | " + "WIND: " + currents.get(pageNum).get_wind_dir() + " " + currents.get(pageNum).get_wind_speed() + " MPH";

                temp.setText(tempString);
                feelsLike.setText(feelsLikeString);
            }

            String uri = "drawable/wx1_" + currents.get(pageNum).get_icon_code();
            // The icon code must name an existing wx1_ drawable. getIdentifier returns 0 when no
            // resource of that name exists, and getDrawable(0) then throws
            // Resources.NotFoundException.
            int imageResource = getResources().getIdentifier(uri, null, context.getPackageName());
            Drawable res = getResources().getDrawable(imageResource);
            currentIcon.setImageDrawable(res);

            summary.setText(currents.get(pageNum).get_sky());
        }

        //set up the hourly view
        hourlyLayout.removeAllViews();

        // Without a window manager or display nothing else is laid out
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (w == null) return;
        Display display = w.getDefaultDisplay();
        if (display == null) return;
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // When the device_type string resource is "tablet", the width is cut to a third in
        // landscape and to a half in portrait, before it is split into four tiles.
        if (getString(R.string.device_type).equals("tablet")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                width = width / 3;
            else
                width = width / 2;
        }

        // Four tiles fill the chosen width. Example: a 1080 px phone gives 270 px tiles; a 2560 px
        // landscape tablet gives 853 px, then 213 px tiles.
        int itemWidth = width / 4;

        final List<WXHourly> hourList = hourly.get(pageNum);
        for (int i = 0; i < hourList.size(); i++) {

            //Create a java date from the string timestamp
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
            Date theDate = null;
            try {
                // valid_date_local must match "MM/dd/yyyy hh:mm:ss a" in the US locale. It is
                // parsed in the device's default time zone.
                theDate = df.parse(hourList.get(i).get_valid_date_local());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            //create a calendar object and set it to the java Date value
            Calendar gregorianCalendar = GregorianCalendar.getInstance();
            gregorianCalendar.setTime(theDate);

            // HOUR runs from 0 to 11 and HOUR_OF_DAY from 0 to 23. Both labels below are built
            // from these two values.
            int hour12 = gregorianCalendar.get(Calendar.HOUR);
            int hour24 = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
            final int dayInt = gregorianCalendar.get(Calendar.DAY_OF_WEEK);

            // Label rules, traced. In 24-hour mode 9 gives "0900", 14 "1400", 0 "0000" and 12
            // "1200"; 10 and 11 first become "01000" and "01100", and the switch below removes the
            // leading zero. In 12-hour mode 9 gives "9am", 15 "3pm", 0 "12am" and 12 "12pm".
            String timeStamp = "0" + hour24 + "00";
            if (!DateFormat.is24HourFormat(context)) {
                timeStamp = hour12 + "am";
            }

            if (hour24 == 12) {
                if (!DateFormat.is24HourFormat(context))
                    timeStamp = "12pm";
                else
                    timeStamp = hour24 + "00";
            } else if (hour24 > 11) {
                if (!DateFormat.is24HourFormat(context))
                    timeStamp = hour12 + "pm";
                else
                    timeStamp = hour24 + "00";
            } else if (hour24 < 1) {
                if (!DateFormat.is24HourFormat(context))
                    timeStamp = "12am";
                else
                    timeStamp = "0" + hour24 + "00";
            }

            switch (timeStamp) {
                case "01000":
                    timeStamp = "1000";
                    break;
                case "01100":
                    timeStamp = "1100";
                    break;
                case "0pm":
                    timeStamp = "12pm";
                    break;
            }

            //set the text value
            View v = null;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated without attaching (false), so that the tile's width can be set to
                // itemWidth before it is added to the strip.
                v = inflater.inflate(R.layout.weather_list_view, hourlyLayout, false);

                if (v != null) {
                    TextView dateTimeText, precipText, tempText;
                    ImageView icon;

                    dateTimeText = v.findViewById(R.id.datetime);
                    precipText = v.findViewById(R.id.precip_chance);
                    icon = v.findViewById(R.id.icon);
                    tempText = v.findViewById(R.id.temp);

                    //set the text value
                    dateTimeText.setText(timeStamp);
                    // Precipitation chance is shown as a whole string plus "%". The value is taken
                    // as stored, with no rounding or check.
                    precipText.setText(hourList.get(i).get_precip_chance() + "%");

                    if (useCelsius) {
                        tempText.setText(hourList.get(i).get_tempC() + "°C");
                    } else {
                        tempText.setText(hourList.get(i).get_temp() + "°F");
                    }

                    //set the image
                    String uri2 = "drawable/wx1_" + hourList.get(i).get_icon_code();
                    int imageResource = getResources().getIdentifier(uri2, null, context.getPackageName());
                    Drawable res = getResources().getDrawable(imageResource);
                    icon.setImageDrawable(res);

                    //set the layout params
                    v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                    //set the listener
                    final String timeStampFinal = timeStamp;
                    // The label, the icon and the index are fixed per tile when the listener is
                    // made. hourList is read again at tap time, so the dialog shows the list held
                    // by this closure.
                    final Drawable imageHourly = res;
                    final int pos = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msg = "";
                            if (useCelsius) {
                                msg = hourList.get(pos).get_sky_long() + "\n\nPrecip Chance: " + hourList.get(pos).get_precip_chance() + "%\n" +
                                        "Humidity: " + hourList.get(pos).get_rh() + "%\n" +
                                        "Wind: " + hourList.get(pos).get_wind_speed_mph() + "mph " + hourList.get(pos).get_wind_dir() + "\n" +
                                        "Heat Index: " + hourList.get(pos).get_heat_indexC() + "°C\n" +
                                        "Wind Chill: " + hourList.get(pos).get_wind_chillC() + "°C\n" +
                                        "Cloud Coverage: " + hourList.get(pos).get_cloud_coverage() + "%\n" +
                                        "Dewpoint: " + hourList.get(pos).get_dewpointC() + "°\n" +
                                        "UV Index: " + hourList.get(pos).get_uv_index();
                            } else {
                                msg = hourList.get(pos).get_sky_long() + "\n\nPrecip Chance: " + hourList.get(pos).get_precip_chance() + "%\n" +
                                        "Humidity: " + hourList.get(pos).get_rh() + "%\n" +
                                        "Wind: " + hourList.get(pos).get_wind_speed_mph() + "mph " + hourList.get(pos).get_wind_dir() + "\n" +
                                        "Heat Index: " + hourList.get(pos).get_heat_index() + "°F\n" +
                                        "Wind Chill: " + hourList.get(pos).get_wind_chill() + "°F\n" +
                                        "Cloud Coverage: " + hourList.get(pos).get_cloud_coverage() + "%\n" +
                                        "Dewpoint: " + hourList.get(pos).get_dewpoint() + "°\n" +
                                        "UV Index: " + hourList.get(pos).get_uv_index();
                            }

                            // The dialog is only built while the activity is alive. A tap that
                            // arrives during finishing or after destruction does nothing.
                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                adb.setMessage(msg);
                                adb.setNegativeButton("Done", null);
                                // Title example: DAY_OF_WEEK 2 selects daysOfWeek[1], so the title
                                // reads "Monday at 3pm".
                                adb.setTitle(daysOfWeek[dayInt - 1] + " at " + timeStampFinal);
                                adb.setIcon(imageHourly);
                                adb.show();
                            }
                        }
                    });
                }
            }

            hourlyLayout.addView(v);
        }

        //set up the daily view
        String uvIndexString = "", uvTextString = "", sunriseString = "", sunsetString = "";
        String moonriseString = "", moonsetString = "", moonPhaseText = "", moonPhaseIcon = "";

        dailyLayout.removeAllViews();

        // Day 0 of the strip also supplies the UV, sun and moon values for the whole page. With an
        // empty list those strings stay empty.
        final List<WXDaily> dailyList = daily.get(pageNum);
        for (int i = 0; i < dailyList.size(); i++) {
            if (i == 0) {
                uvIndexString = dailyList.get(0).get_uv_index();
                uvTextString = dailyList.get(0).get_uv_description();
                sunriseString = dailyList.get(0).get_sunrise();
                sunsetString = dailyList.get(0).get_sunset();
                moonriseString = dailyList.get(0).get_moonrise();
                moonsetString = dailyList.get(0).get_moonset();
                moonPhaseText = dailyList.get(0).get_moon_phase_text();
                moonPhaseIcon = dailyList.get(0).get_moon_phase();
            }

            //set the text value
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View v = inflater.inflate(R.layout.weather_list_view, dailyLayout, false);

                TextView dateTimeText = v.findViewById(R.id.datetime),
                        precipText = v.findViewById(R.id.precip_chance),
                        tempText = v.findViewById(R.id.temp),
                        highText = v.findViewById(R.id.temp_high),
                        lowText = v.findViewById(R.id.temp_low);
                ImageView icon = v.findViewById(R.id.icon);
                LinearLayout highLowContainer = v.findViewById(R.id.high_low_container);

                // Daily tiles reuse the hourly layout. The single temperature is hidden and the
                // high/low pair is shown instead.
                tempText.setVisibility(View.GONE);
                highLowContainer.setVisibility(View.VISIBLE);

                //set the text value
                dateTimeText.setText(dailyList.get(i).get_day_name().subSequence(0, 3));
                precipText.setText(dailyList.get(i).get_precip_chance() + "%");

                if (useCelsius) {
                    String highTempString = dailyList.get(i).get_temp_highC() + "°C";
                    String lowTempString = dailyList.get(i).get_temp_lowC() + "°C";

                    highText.setText(highTempString);
                    lowText.setText(lowTempString);

                } else {
                    String highTempString = dailyList.get(i).get_temp_high() + "°F";
                    String lowTempString = dailyList.get(i).get_temp_low() + "°F";

                    highText.setText(highTempString);
                    lowText.setText(lowTempString);
                }

                //set the image
                String uri2 = "drawable/wx1_" + dailyList.get(i).get_icon_code();
                int imageRes = getResources().getIdentifier(uri2, null, context.getPackageName());
                final Drawable imageDaily = getResources().getDrawable(imageRes);
                icon.setImageDrawable(imageDaily);

                //set the layout params
                v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                //set the listener
                final int pos = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message falls back from the day phrase to the night phrase, then to
                        // the short phrase. In Celsius mode the C variants replace the day and
                        // night phrases before each empty check.
                        String msg = dailyList.get(pos).get_phrase_day();
                         if (useCelsius) msg = dailyList.get(pos).get_phrase_dayC();
                        if (msg.equals("")) {
                            msg = dailyList.get(pos).get_phrase_night();
                            if (useCelsius) msg = dailyList.get(pos).get_phrase_nightC();
                            if (msg.equals("")) {
                                msg = dailyList.get(pos).get_short_phrase();
                            }
                        }

                        // Sun times and the stats are added after the phrase. Wind stays in mph
                        // whatever the unit setting is.
                        msg += "\n\nSunrise: " + dailyList.get(pos).get_sunrise() +
                                "\nSunset: " + dailyList.get(pos).get_sunset() +
                                "\nPrecip Chance: " + dailyList.get(pos).get_precip_chance() + "%\nHumidity: " +
                                dailyList.get(pos).get_rh() + "%\n" +
                                "Wind: " + dailyList.get(pos).get_wind_speed_mph() + "mph " + dailyList.get(pos).get_wind_dir() + "\n" +
                                "Clouds: " + dailyList.get(pos).get_cloud_coverage() + "%\n" +
                                "UV Index: " + dailyList.get(pos).get_uv_index();

                        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                            AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                            adb.setMessage(msg);
                            adb.setNegativeButton("Done", null);
                            adb.setTitle(dailyList.get(pos).get_day_name());
                            adb.setIcon(imageDaily);
                            adb.show();
                        }
                    }
                });

                dailyLayout.addView(v);
            }
        }

        //update today's stats
        String dewpointString, heatIndexString, windChillString;

        if (useCelsius) {
            dewpointString = currents.get(pageNum).get_dewpointC() + "°C";
            heatIndexString = currents.get(pageNum).get_heat_indexC() + "°C";
            windChillString = currents.get(pageNum).get_wind_chillC() + "°C";

            dewpoint.setText(dewpointString);
            heatIndex.setText(heatIndexString);
            windChill.setText(windChillString);
        } else {
            dewpointString = currents.get(pageNum).get_dewpoint() + "°F";
            heatIndexString = currents.get(pageNum).get_heat_index() + "°F";
            windChillString = currents.get(pageNum).get_wind_chill() + "°F";

            dewpoint.setText(dewpointString);
            heatIndex.setText(heatIndexString);
            windChill.setText(windChillString);
        }

        // Barometer and visibility are always shown in inches and miles. uvLabel joins the day-0
        // description and index, so description D with index 5 reads "D 5".
        String humidityString = currents.get(pageNum).get_rh() + "%",
                barometerString = currents.get(pageNum).get_pressure() + " in",
                uvLabel = uvTextString + " " + uvIndexString,
                visibilityString = currents.get(pageNum).get_visibility() + "mi";

        humidity.setText(humidityString);
        barometer.setText(barometerString);
        uvIndex.setText(uvLabel);
        visibility.setText(visibilityString);

        //sun and moon stuff
        sunriseText.setText(sunriseString);
        sunsetText.setText(sunsetString);
        moonriseText.setText(moonriseString);
        moonsetText.setText(moonsetString);
        phaseText.setText(moonPhaseText);

        // Sunrise and sunset are parsed as times of day only, on the same base date, so their
        // difference is the length of daylight. If either parse fails, difference stays 0 and the
        // label shows "0:0 HRS".
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);

        Date sunriseDate = null;
        Date sunsetDate = null;

        try {
            sunriseDate = simpleTimeFormat.parse(sunriseString);
            sunsetDate = simpleTimeFormat.parse(sunsetString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long difference = 0;
        if (sunsetDate != null && sunriseDate != null) {
            difference = sunsetDate.getTime() - sunriseDate.getTime();
        }

        // Example: 06:30:00 AM to 08:15:00 PM is 49,500 s. hours is 13, and min is 825 % 60 = 45,
        // giving "13:45 HRS". Minutes are not zero-padded, so 13 h 5 min shows as "13:5 HRS".
        long diff = TimeUnit.MILLISECONDS.toSeconds(difference);
        long min = (diff / 60) % 60;
        int hours = (int) (diff / 3600);

        String elapsedString = hours + ":" + min + " HRS";
        daylightText.setText(elapsedString);

        // The moon icon name is "wx1_moon_" plus the day-0 moon_phase value, and that drawable
        // must exist.
        moonPhaseIcon = "drawable/wx1_moon_" + moonPhaseIcon;
        int ph = getResources().getIdentifier(moonPhaseIcon, null, context.getPackageName());
        Drawable d = getResources().getDrawable(ph);
        phaseIcon.setImageDrawable(d);

        ((RelativeLayout)findViewById(R.id.loadingView)).setVisibility(View.GONE);
    }

    /**
     * Builds the whole page for pageNum from the data source. It runs on first load and again on
     * every location change through updateMapLocation. Work that should happen only once (stats
     * rows, first video add) is gated on initLoaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWeatherView() {
        // Reloads all three lists from the data source, so the page reflects whatever
        // DownloadWeatherTask stored last, for every saved location.
        currents = MainAppDelegate.getDataSource().getWXCurrents();
        daily = MainAppDelegate.getDataSource().getWxDaily();
        hourly =MainAppDelegate.getDataSource().getWxHourly();
        locationCount = 0;
        // numPages is set here, after onCreate hid the next button; it is shown while a later
        // location exists.
        numPages = currents.size();
        View nextLocButton = findViewById(R.id.next_loc_button);
        if (nextLocButton != null) nextLocButton.setVisibility(pageNum < numPages - 1 ? View.VISIBLE : View.GONE);

        // An empty currents list means no weather is stored, and the else branch replaces the page
        // with the no-network view.
        if (currents.size() > 0) {
            //set background color
            content.setBackgroundColor(getWeatherBackgroundColor(currents.get(pageNum).get_icon_code()));

            if (location != null) location.setText(currents.get(pageNum).get_location());

            if (useCelsius) {
                String tempString = currents.get(pageNum).get_temperatureC() + "°C";
                String feelsLikeString = "FEELS LIKE " + currents.get(pageNum).get_feels_likeC() + " °C" + " | " + "WIND: " + currents.get(pageNum).get_wind_dir() + " " + currents.get(pageNum).get_wind_speed() + " MPH";

                temp.setText(tempString);
                feelsLike.setText(feelsLikeString);

            } else {
                String tempString = currents.get(pageNum).get_temperature() + "°F";
                String feelsLikeString = "FEELS LIKE " + currents.get(pageNum).get_feels_like() + " °F" + " | " + "WIND: " + currents.get(pageNum).get_wind_dir() + " " + currents.get(pageNum).get_wind_speed() + " MPH";

                temp.setText(tempString);
                feelsLike.setText(feelsLikeString);
            }

            String uri = "drawable/wx1_" + currents.get(pageNum).get_icon_code();
            int imageResource = getResources().getIdentifier(uri, null, context.getPackageName());
            Drawable res = getResources().getDrawable(imageResource);
            currentIcon.setImageDrawable(res);

            summary.setText(currents.get(pageNum).get_sky());

            //set up the hourly view
            Display display = null;
            WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (w != null) {
                display = w.getDefaultDisplay();
            }
            Point size = new Point();
            if (display != null) {
                display.getSize(size);
            }
            int width = size.x;

            if (getString(R.string.device_type).equals("tablet")) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    width = width / 3;
                else
                    width = width / 2;
            }
            int itemWidth = width / 4;

            hourlyLayout.removeAllViews();
            // Same tile building as in updateWeatherViewsForLocation. The two copies must be
            // changed together, or the first build and a page change will show different strips.
            final List<WXHourly> hourlyList = hourly.get(pageNum);
            for (int i = 0; i < hourlyList.size(); i++) {

                //Create a java date from the string timestamp
                SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                Date theDate = null;
                try {
                    theDate = df.parse(hourlyList.get(i).get_valid_date_local());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //create a calendar object and set it to the java Date value
                Calendar gregorianCalendar = GregorianCalendar.getInstance();
                gregorianCalendar.setTime(theDate);

                int hour12 = gregorianCalendar.get(Calendar.HOUR);
                int hour24 = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
                final int dayInt = gregorianCalendar.get(Calendar.DAY_OF_WEEK);

                // Same label rules as in updateWeatherViewsForLocation: 10 and 11 in 24-hour mode
                // pass through "01000" and "01100" and are trimmed by the switch below.
                String timeStamp = "0" + hour24 + "00";
                if (!DateFormat.is24HourFormat(context)) {
                    timeStamp = hour12 + "am";
                }

                if (hour24 == 12) {
                    if (!DateFormat.is24HourFormat(context))
                        timeStamp = "12pm";
                    else
                        timeStamp = hour24 + "00";
                } else if (hour24 > 11) {
                    if (!DateFormat.is24HourFormat(context))
                        timeStamp = hour12 + "pm";
                    else
                        timeStamp = hour24 + "00";
                } else if (hour24 < 1) {
                    if (!DateFormat.is24HourFormat(context))
                        timeStamp = "12am";
                    else
                        timeStamp = "0" + hour24 + "00";
                }

                switch (timeStamp) {
                    case "01000":
                        timeStamp = "1000";
                        break;
                    case "01100":
                        timeStamp = "1100";
                        break;
                    case "0pm":
                        timeStamp = "12pm";
                        break;
                }

                //set the text value
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    // final so that the listener below can capture it. The listener's own
                    // parameter v shadows it inside onClick.
                    final View v = inflater.inflate(R.layout.weather_list_view, hourlyLayout, false);

                    if (v != null) {
                        TextView dateTimeText, precipText, tempText;
                        ImageView icon;

                        dateTimeText = v.findViewById(R.id.datetime);
                        precipText = v.findViewById(R.id.precip_chance);
                        icon = v.findViewById(R.id.icon);
                        tempText = v.findViewById(R.id.temp);

                        //set the text value
                        dateTimeText.setText(timeStamp);
                        precipText.setText(hourlyList.get(i).get_precip_chance() + "%");

                        if (useCelsius) {
                            tempText.setText(hourlyList.get(i).get_tempC() + "°C");
                        } else {
                            tempText.setText(hourlyList.get(i).get_temp() + "°F");
                        }

                        //set the image
                        String uri2 = "drawable/wx1_" + hourlyList.get(i).get_icon_code();
                        imageResource = getResources().getIdentifier(uri2, null, context.getPackageName());
                        res = getResources().getDrawable(imageResource);
                        icon.setImageDrawable(res);

                        //set the layout params
                        v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                        //set the listener
                        final String timeStampFinal = timeStamp;
                        final Drawable imageHourly = res;
                        final int pos = i;
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String msg = "";
                                if (useCelsius) {
                                    msg = hourlyList.get(pos).get_sky_long() + "\n\nPrecip Chance: " + hourlyList.get(pos).get_precip_chance() + "%\n" +
                                            "Humidity: " + hourlyList.get(pos).get_rh() + "%\n" +
                                            "Wind: " + hourlyList.get(pos).get_wind_speed_mph() + "mph " + hourlyList.get(pos).get_wind_dir() + "\n" +
                                            "Heat Index: " + hourlyList.get(pos).get_heat_indexC() + "°C\n" +
                                            "Wind Chill: " + hourlyList.get(pos).get_wind_chillC() + "°C\n" +
                                            "Cloud Coverage: " + hourlyList.get(pos).get_cloud_coverage() + "%\n" +
                                            "Dewpoint: " + hourlyList.get(pos).get_dewpointC() + "°\n" +
                                            "UV Index: " + hourlyList.get(pos).get_uv_index();
                                } else {
                                    msg = hourlyList.get(pos).get_sky_long() + "\n\nPrecip Chance: " + hourlyList.get(pos).get_precip_chance() + "%\n" +
                                            "Humidity: " + hourlyList.get(pos).get_rh() + "%\n" +
                                            "Wind: " + hourlyList.get(pos).get_wind_speed_mph() + "mph " + hourlyList.get(pos).get_wind_dir() + "\n" +
                                            "Heat Index: " + hourlyList.get(pos).get_heat_index() + "°F\n" +
                                            "Wind Chill: " + hourlyList.get(pos).get_wind_chill() + "°F\n" +
                                            "Cloud Coverage: " + hourlyList.get(pos).get_cloud_coverage() + "%\n" +
                                            "Dewpoint: " + hourlyList.get(pos).get_dewpoint() + "°\n" +
                                            "UV Index: " + hourlyList.get(pos).get_uv_index();
                                }

                                if (mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                                    AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);

                                    adb.setMessage(msg);
                                    adb.setNegativeButton("Done", null);
                                    adb.setTitle(daysOfWeek[dayInt - 1] + " at " + timeStampFinal);
                                    adb.setIcon(imageHourly);
                                    adb.show();
                                }
                            }
                        });

                        hourlyLayout.addView(v);
                    }
                }
            }

            //set up the daily view
            String uvIndexString = "", uvTextString = "", sunriseString = "", sunsetString = "";
            String moonriseString = "", moonsetString = "", moonPhaseText = "", moonPhaseIcon = "";
            dailyLayout.removeAllViews();
            // Day 0 again supplies the UV, sun and moon strings for this page.
            final List<WXDaily> dailyList = daily.get(pageNum);
            for (int i = 0; i < dailyList.size(); i++) {
                if (i == 0) {
                    uvIndexString = dailyList.get(0).get_uv_index();
                    uvTextString = dailyList.get(0).get_uv_description();
                    sunriseString = dailyList.get(0).get_sunrise();
                    sunsetString = dailyList.get(0).get_sunset();
                    moonriseString = dailyList.get(0).get_moonrise();
                    moonsetString = dailyList.get(0).get_moonset();
                    moonPhaseText = dailyList.get(0).get_moon_phase_text();
                    moonPhaseIcon = dailyList.get(0).get_moon_phase();
                }

                //set the text value
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = null;
                if (inflater != null) {
                    v = inflater.inflate(R.layout.weather_list_view, dailyLayout, false);
                }

                if (v != null) {
                    TextView dateTimeText = v.findViewById(R.id.datetime),
                            precipText = v.findViewById(R.id.precip_chance),
                            tempText = v.findViewById(R.id.temp),
                            highText = v.findViewById(R.id.temp_high),
                            lowText = v.findViewById(R.id.temp_low);
                    ImageView icon = v.findViewById(R.id.icon);
                    LinearLayout highLowContainer = v.findViewById(R.id.high_low_container);

                    tempText.setVisibility(View.GONE);
                    highLowContainer.setVisibility(View.VISIBLE);

                    //set the text value
                    dateTimeText.setText(dailyList.get(i).get_day_name().subSequence(0, 3));
                    precipText.setText(dailyList.get(i).get_precip_chance() + "%");

                    if (useCelsius) {
                        String highTempString = dailyList.get(i).get_temp_highC() + "°C";
                        String lowTempString = dailyList.get(i).get_temp_lowC() + "°C";

                        highText.setText(highTempString);
                        lowText.setText(lowTempString);
                    } else {
                        String highTempString = dailyList.get(i).get_temp_high() + "°F";
                        String lowTempString = dailyList.get(i).get_temp_low() + "°F";

                        highText.setText(highTempString);
                        lowText.setText(lowTempString);
                    }

                    //set the image
                    String uri2 = "drawable/wx1_" + dailyList.get(i).get_icon_code();
                    int imageRes = getResources().getIdentifier(uri2, null, context.getPackageName());
                    final Drawable imageDaily = getResources().getDrawable(imageRes);
                    icon.setImageDrawable(imageDaily);

                    //set the layout params
                    v.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));

                    //set the listener
                    final int pos = i;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same fallback order as in updateWeatherViewsForLocation: day phrase,
                            // then night phrase, then short phrase, with C variants in Celsius
                            // mode.
                            String msg = dailyList.get(pos).get_phrase_day();
                            if (useCelsius) msg = dailyList.get(pos).get_phrase_dayC();
                            if (msg.equals("")) {
                                msg = dailyList.get(pos).get_phrase_night();
                                if (useCelsius) msg = dailyList.get(pos).get_phrase_nightC();
                                if (msg.equals("")) {
                                    msg = dailyList.get(pos).get_short_phrase();
                                }
                            }

                            msg += "\n\nSunrise: " + dailyList.get(pos).get_sunrise() +
                                    "\nSunset: " + dailyList.get(pos).get_sunset() +
                                    "\nPrecip Chance: " + dailyList.get(pos).get_precip_chance() + "%\nHumidity: " +
                                    dailyList.get(pos).get_rh() + "%\n" +
                                    "Wind: " + dailyList.get(pos).get_wind_speed_mph() + "mph " + dailyList.get(pos).get_wind_dir() + "\n" +
                                    "Clouds: " + dailyList.get(pos).get_cloud_coverage() + "%\n" +
                                    "UV Index: " + dailyList.get(pos).get_uv_index();

                            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
                                adb.setMessage(msg);
                                adb.setNegativeButton("Done", null);
                                adb.setTitle(dailyList.get(pos).get_day_name());
                                adb.setIcon(imageDaily);
                                adb.show();
                            }
                        }
                    });

                    dailyLayout.addView(v);
                }
            }

            //set up the weather radar map
            int radarHeight = (radarContainer.getWidth() * 9) / 16;
            ViewGroup.LayoutParams radarParams = radarView.getLayoutParams();
            radarParams.height = radarHeight;
            radarView.setLayoutParams(radarParams);

            // The web view radar is used for either store/device flag, and also whenever paused is
            // set at build time. In that case no fragment transaction runs. Example URL shape:
            // domainPrefix + "/templates/fullscreenInteractiveRadar?appzip=" + zip.
            if (isAmazonDevice || fromAmazonStore || paused) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.height = radarHeight;

                WebView webView = new WebView(context);
                webView.setLayoutParams(lp);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                radarView.addView(webView);

                domain = sharedPrefs.getString("domain", "");
                domainPrefix = sharedPrefs.getString("domainPrefix", "");

                String wxFullScreenRadarUrl = domainPrefix + "/templates/fullscreenInteractiveRadar?appzip=" + zip;
                webView.loadUrl(wxFullScreenRadarUrl);
            } else {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

                // Any radar fragment from an earlier build is removed by tag, and
                // executePendingTransactions runs the removal at once. The new fragment is then
                // the only one under FD_MAP_SCREEN_TAG.
                mapFragment = mFragmentManager.findFragmentByTag(FD_MAP_SCREEN_TAG);
                if (mapFragment != null) {
                    mFragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
                    mFragmentManager.executePendingTransactions();
                }

                // A new fragment is made on every build, and isWeatherPage is set before it is
                // added.
                animatedRadarFragment = new AnimatedRadarFragment();
                animatedRadarFragment.isWeatherPage = true;
                mapFragment = animatedRadarFragment;

                // Add the radar fragment to the radar view
                if (!mapFragment.isAdded()) {
                    FragmentTransaction ft = mFragmentManager.beginTransaction();
                    ft.add(R.id.radar_view, mapFragment, FD_MAP_SCREEN_TAG);
                    // Added to the back stack, so onKeyDown pops it together with the video
                    // fragment when leaving the screen.
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                    mFragmentManager.executePendingTransactions();
                }
            }

            // A transparent overlay the size of radarView is laid over the radar to catch taps. It
            // opens the full radar screen for the current zip. Another overlay is added on each
            // build.
            RelativeLayout newRadarView = new RelativeLayout(context);
            newRadarView.setLayoutParams(radarView.getLayoutParams());
            radarContainer.addView(newRadarView);

            //on click listener for radar view
            newRadarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionHandler action = new ActionHandler(ViewWeather.this);
                    // zip is read when the tap happens, so the radar screen opens for the page
                    // shown at that moment.
                    Intent intent = action.getSingleIntent("action_weather_radar", "Animated Radar", zip, "", "", wnszNum, trackerString);
                    startActivity(intent);
                }
            });

            //update today's stats
            String dewpointString, heatIndexString, windChillString;

            if (useCelsius) {
                dewpointString = currents.get(pageNum).get_dewpointC() + "°C";
                heatIndexString = currents.get(pageNum).get_heat_indexC() + "°C";
                windChillString = currents.get(pageNum).get_wind_chillC() + "°C";

                dewpoint.setText(dewpointString);
                heatIndex.setText(heatIndexString);
                windChill.setText(windChillString);
            } else {
                dewpointString = currents.get(pageNum).get_dewpoint() + "°F";
                heatIndexString = currents.get(pageNum).get_heat_index() + "°F";
                windChillString = currents.get(pageNum).get_wind_chill() + "°F";

                dewpoint.setText(dewpointString);
                heatIndex.setText(heatIndexString);
                windChill.setText(windChillString);
            }

            String humidityString = currents.get(pageNum).get_rh() + "%",
                    barometerString = currents.get(pageNum).get_pressure() + " in",
                    uvLabel = uvTextString + " " + uvIndexString,
                    visibilityString = currents.get(pageNum).get_visibility() + "mi";

            humidity.setText(humidityString);
            barometer.setText(barometerString);
            uvIndex.setText(uvLabel);
            visibility.setText(visibilityString);

            //update Stats view
            if (statsArray.size() > 0) {
                statsContainer.setVisibility(View.VISIBLE);

                // Rows are added only on a build where initLoaded is still false, so a page change
                // does not add them again. They do not depend on pageNum.
                if (!initLoaded) {
                    for (int i = 0; i < statsArray.size(); i++) {
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = null;
                        if (inflater != null) {
                            // Inflated against dailyLayout for layout params only. The row is then
                            // added to statsContainer.
                            v = inflater.inflate(R.layout.weather_text_row_view, dailyLayout, false);
                        }

                        if (v != null) {
                            final StatsObject obj = statsArray.get(i);

                            ImageView arrow = v.findViewById(R.id.row_img);
                            TextView label = v.findViewById(R.id.row_label);
                            TextView valueText = v.findViewById(R.id.row_value);

                            arrow.setVisibility(View.GONE);

                            // Decoded twice so escaped markup also renders. Example:
                            // "&lt;b&gt;Hi&lt;/b&gt;" → "<b>Hi</b>" → bold "Hi".
                            String titleString = Html.fromHtml(obj.title).toString();
                            String statString = Html.fromHtml(obj.stat).toString();

                            label.setText(Html.fromHtml(titleString));
                            valueText.setText(Html.fromHtml(statString));

                            statsContainer.addView(v);
                        }
                    }
                }
            } else {
                statsContainer.setVisibility(View.GONE);
            }

            //update forecast view
            if (!detailedForecastText.equals("")){
                forecastContainer.setVisibility(View.VISIBLE);
                forecastText.setVisibility(View.VISIBLE);

                // Decoded twice, like the stats rows, so that escaped HTML in the feed renders as
                // markup.
                String forecastString = Html.fromHtml(detailedForecastText).toString();
                forecastText.setText(Html.fromHtml(forecastString));
            } else {
                forecastText.setVisibility(View.GONE);
                forecastContainer.setVisibility(View.GONE);
            }

            //update Video view
            if (!vidID.equals("")) {
                videoContainer.setVisibility(View.VISIBLE);

                //calculate the container height
                int videoHeight = (videoView.getWidth() * 9) / 16;
                ViewGroup.LayoutParams videoParams = videoView.getLayoutParams();
                videoParams.height = videoHeight;
                videoView.setLayoutParams(videoParams);

                if (!isAmazonDevice && !fromAmazonStore) {
                    String vidCategoryUpdated = "";
                    Random r = new Random();
                    // rand lies in 111111..999998, because nextInt(888888) returns 0..888887 and
                    // 111111 is added.
                    int rand = 111111 + r.nextInt(111111 + 888888 - 111111);
                    String rndString = Integer.toString(rand);

                    if (vidCategory != null && !vidCategory.equals(""))
                        vidCategoryUpdated = vidCategory.replace("[timestamp]", rndString);

                    List<MediaSource> sources = new ArrayList<>();
                    // The HD URL is always the first source. SD is added as a second source only
                    // when it is present and differs from HD.
                    sources.add(new MediaSource(vidHD));

                    if (vidHD != null && vidSD != null && !vidSD.equals("") && !vidHD.equals(vidSD))
                        sources.add(new MediaSource(vidSD));

                    List<Caption> captions = new ArrayList<>();
                    if (vidCaption != null && !vidCaption.equals("")) {
                        Caption caption = new Caption(vidCaption);
                        // The caption track is attached to the item but is not selected by
                        // default.
                        caption.setDefault(false);
                        captions.add(caption);
                    }

                    PlaylistItem item = new PlaylistItem();
                    item.setSources(sources);

                    if (!vidCategoryUpdated.equals("")) {
                        LinkedList<AdBreak> adScheduleItems = new LinkedList<>();
                        // One pre-roll break of type IMA, built with the updated ad tag.
                        AdBreak adBreak = new AdBreak("pre", AdSource.IMA, vidCategoryUpdated);
                        adScheduleItems.add(adBreak);
                        item.setAdSchedule(adScheduleItems);
                    }

                    item.setCaptions(captions);

                    if (vidThumb != null && !vidThumb.equals(""))
                        item.setImage(vidThumb);

                    List<PlaylistItem> playlist = new ArrayList<>();
                    playlist.add(item);

                    PlayerConfig config = new PlayerConfig.Builder()
                            .playlist(playlist)
                            .build();

                    videoFragment = JWPlayerSupportFragment.newInstance(config);

                    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                    // The first build adds the player fragment. Later builds replace whatever is
                    // in video_view with the new one. executePendingTransactions runs the commit
                    // at once, before getPlayer is called below.
                    if (!initLoaded) {
                        if (!videoFragment.isAdded()) {
                            fragmentTransaction.add(R.id.video_view, videoFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commitAllowingStateLoss();
                            mFragmentManager.executePendingTransactions();
                        }
                    } else {
                        fragmentTransaction.replace(R.id.video_view, videoFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                        mFragmentManager.executePendingTransactions();
                    }

                    jwPlayerView = videoFragment.getPlayer();

                    // Keep the screen on during playback
                    new KeepScreenOnHandler(jwPlayerView, getWindow());

                    // Ad errors are only logged, with the tag and the message; playback is left to
                    // the player.
                    jwPlayerView.addOnAdErrorListener(new AdvertisingEvents.OnAdErrorListener() {
                        @Override
                        public void onAdError(AdErrorEvent event) {
                            String message = "";
                            String tag = "";

                            if (!event.getTag().isEmpty()) tag = event.getTag();
                            if (!event.getMessage().isEmpty()) message += event.getMessage();

                            Log.e("HERE VVP onAdError", "Tag: " + tag + " ERROR: " + message);

                        }
                    });
                    jwPlayerView.addOnTimeListener(new VideoPlayerEvents.OnTimeListener() {
                        @Override
                        public void onTime(TimeEvent timeEvent) {
                            // Milestones by percent = position / duration: under 0.05 sends start;
                            // 0.25 to 0.5 sends 25; 0.5 to 0.75 sends 50; 0.75 to 0.99 sends 75;
                            // 0.99 and up sends complete. Example: 30 s of 120 s is 0.25 and sends
                            // video_progress_25 once. Values from 0.05 up to 0.25 send nothing. A
                            // zero position sends start, and a duration of -1 or less sends
                            // video_livestream instead.
                            if (timeEvent.getDuration() > -1) {
                                if (timeEvent.getPosition() > 0) {
                                    // Computed in float, then widened to double, so integer
                                    // truncation does not hide the fractions.
                                    double percent = (float) timeEvent.getPosition() / (float) timeEvent.getDuration();
                                    if (percent < 0.05D && !trackedStart) {
                                        trackedStart = true;
                                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("video_progress")
                                                .setAction("video_start")
                                                .setLabel(vidTitle + "_" + vidID)
                                                .setValue(0)
                                                .build());
                                    } else if (percent >= 0.25D && percent < 0.5D && !trackedQuarter) {
                                        trackedQuarter = true;

                                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("video_progress")
                                                .setAction("video_progress_25")
                                                .setLabel(vidTitle + "_" + vidID)
                                                .setValue(25)
                                                .build());
                                    } else if (percent >= 0.5D && percent < 0.75D && !trackedHalf) {
                                        trackedHalf = true;

                                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("video_progress")
                                                .setAction("video_progress_50")
                                                .setLabel(vidTitle + "_" + vidID)
                                                .setValue(50)
                                                .build());
                                    } else if (percent >= 0.75D && percent < 0.99D && !trackedThreeQuarters) {
                                        trackedThreeQuarters = true;

                                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("video_progress")
                                                .setAction("video_progress_75")
                                                .setLabel(vidTitle + "_" + vidID)
                                                .setValue(75)
                                                .build());
                                    } else if (percent >= 0.99D && !trackedComplete) {
                                        trackedComplete = true;

                                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                                .setCategory("video_progress")
                                                .setAction("video_complete")
                                                .setLabel(vidTitle + "_" + vidID)
                                                .setValue(100)
                                                .build());
                                    }
                                } else if (!trackedStart) {
                                    trackedStart = true;

                                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("video_progress")
                                            .setAction("video_start")
                                            .setLabel(vidTitle + "_" + vidID)
                                            .setValue(0)
                                            .build());
                                }
                            } else if (!trackedStart) {
                                trackedStart = true;

                                MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("video_progress")
                                        .setAction("video_livestream")
                                        .setLabel(vidTitle + "_" + vidID)
                                        .setValue(0)
                                        .build());
                            }
                        }
                    });
                } else {
                    // Link-out path for the flagged devices: a black box with a centred play icon,
                    // and a tap overlay that opens the web player instead of an embedded one.
                    videoView.setBackgroundColor(Color.BLACK);

                    // Create play button overlay
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // 44 dp is converted to pixels and rounded. At density 2.0 that is 88.5, which
                    // becomes 88 px.
                    int playOverlaySize = (int) (44 * scale + 0.5f);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(playOverlaySize, playOverlaySize);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, videoView.getId());

                    ImageView playOverlay = new ImageView(context);
                    playOverlay.setLayoutParams(layoutParams);
                    playOverlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_overlay));
                    playOverlay.setAlpha(0.8f);
                    videoView.addView(playOverlay);

                    final RelativeLayout newVideoView = new RelativeLayout(context);
                    newVideoView.setLayoutParams(videoView.getLayoutParams());
                    videoView.addView(newVideoView);
                    newVideoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActionHandler action = new ActionHandler(ViewWeather.this);
                            // The web player URL carries vidHD and vidCaption as they are, with
                            // auto=y. Both are appended without encoding.
                            Intent vidIntent = action.getSingleIntent("action_get_url", "Weather Video", sharedPrefs.getString("domainPrefix", "") +
                                    "/templates/html5_video_player?vid=" + vidHD + "&caption=" + vidCaption + "&auto=y", "true", "", wnszNum, trackerString);
                            startActivity(vidIntent);
                        }

                    });
                }
            } else {
                videoContainer.setVisibility(View.GONE);
            }

            //update imagery view
            if (imageryArray.size() > 0) {
                imageryContainer.setVisibility(View.VISIBLE);

                //only add the slideshow webview once
                if (imageryContainer.getChildCount() <= 1) {
                    // Any child count up to one counts as "slideshow not added yet". Once the web
                    // view is in, later builds skip this block.
                    LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    //set the webview and load in the slideshow url
                    WebView wrsWebView = new WebView(context);
                    wrsWebView.setLayoutParams(lpC);
                    wrsWebView.setId(R.id.webview);

                    WebSettings imgWebSettings = wrsWebView.getSettings();
                    imgWebSettings.setJavaScriptEnabled(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        wrsWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                    //intercept touch event for webview
                    wrsWebView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap asks the parent to stop intercepting touch events, so the
                            // slideshow keeps receiving the gesture.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }

                    });

                    wrsWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {

                            // Once the page finishes loading, the height is set to 16:9 of the web
                            // view's width.
                            int height = (view.getWidth() * 9) / 16;

                            ViewGroup.LayoutParams webViewParams = view.getLayoutParams();
                            webViewParams.height = height;
                            view.setLayoutParams(webViewParams);

                        }
                    });

                    imageryContainer.addView(wrsWebView);

                    // The slideshow URL is fixed apart from domainPrefix. Nothing from
                    // imageryArray goes into it.
                    String imageryUrl = sharedPrefs.getString("domainPrefix", "") + "/templates/App_Slide_Show?wf=y&v=2";
                    wrsWebView.loadUrl(imageryUrl);
                }

            } else {
                imageryContainer.setVisibility(View.GONE);
            }

            //sun and moon stuff
            sunriseText.setText(sunriseString);
            sunsetText.setText(sunsetString);
            moonriseText.setText(moonriseString);
            moonsetText.setText(moonsetString);
            phaseText.setText(moonPhaseText);

            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);

            Date sunriseDate = null;
            Date sunsetDate = null;

            try {
                sunriseDate = simpleTimeFormat.parse(sunriseString);
                sunsetDate = simpleTimeFormat.parse(sunsetString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // initLoaded becomes true only when both sun times parse. Until then, each build adds
            // the stats rows again and adds the video fragment rather than replacing it.
            if (sunriseDate != null && sunsetDate != null) {
                long difference = sunsetDate.getTime() - sunriseDate.getTime();

                long diff = TimeUnit.MILLISECONDS.toSeconds(difference);
                long min = (diff / 60) % 60;
                int hours = (int) (diff / 3600);

                String elapsedString = hours + ":" + min + " HRS";
                daylightText.setText(elapsedString);

                moonPhaseIcon = "drawable/wx1_moon_" + moonPhaseIcon;
                int ph = getResources().getIdentifier(moonPhaseIcon, null, context.getPackageName());
                Drawable d = getResources().getDrawable(ph);
                phaseIcon.setImageDrawable(d);

                //update global flag so we know not to do the repetative stuff again
                initLoaded = true;
            }

            ((RelativeLayout)findViewById(R.id.loadingView)).setVisibility(View.GONE);

        } else {
            // No stored weather: initLoaded is set so that later completions take the update path.
            // The page content is replaced by the no-network message.
            initLoaded = true;
            ((RelativeLayout)findViewById(R.id.loadingView)).setVisibility(View.GONE);
            content.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                View v = inflater.inflate(R.layout.view_no_network, content, false);
                TextView text = v.findViewById(R.id.noNetworkText);

                content.addView(v);

                text.setText(getResources().getString(R.string.no_network_weather));
            }
        }
    }

    /**
     * Moves the existing radar fragment's map, then rebuilds the whole page. With either
     * store/device flag set, it does nothing.
     */
    private void updateMapLocation() {
        if (!isAmazonDevice && !fromAmazonStore) {
            if (animatedRadarFragment != null) animatedRadarFragment.updateLocationOnMap();
            showWeatherView();
        }
    }

    /**
     * Geocodes zip off the main thread. On the main thread it stores the result in coords and
     * builds or updates the page. The weak reference lets the activity be collected while a lookup
     * runs.
     */
    static class GetRadar extends AsyncTask<String, String, String> {
        private WeakReference<ViewWeather> activityReference;

        GetRadar(ViewWeather context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            ViewWeather activity = activityReference.get();
            if (activity == null) return null;
            String coords = "";
            // Asks for up to ten matches for the zip. The first match with a postal code gives
            // "zip,latitude,longitude". If none has one, the result is an empty string; an
            // IOException gives null.
            Geocoder g = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> addresses = g.getFromLocationName(activity.zip, 10);

                // use the first address that has a postal code
                for (Address address : addresses) {

                    if (address.getPostalCode() == null) continue;

                    coords = activity.zip + "," + address.getLatitude() + "," + address.getLongitude();
                    break;
                }
            } catch (IOException e) {
                Log.e("HERE", "ERROR: " + e.getLocalizedMessage());
                e.printStackTrace();
                return null;
            }
            return coords;
        }


        @Override
        protected void onPostExecute(String coords) {
            ViewWeather activity = activityReference.get();
            // A screen left (destroyed) while the lookup ran is not rebuilt.
            if (activity == null || activity.isDestroyed()) return;
            // coords may be null or empty here. The page is built either way, so nothing below
            // depends on a successful lookup.
            activity.coords = coords;

            // The first completion builds the page from scratch. Once initLoaded is set, every
            // later GetRadar (one starts on each location change) rebuilds it through
            // updateMapLocation instead.
            if (!activity.initLoaded) {
                activity.showWeatherView();
            }
            else {
                activity.updateMapLocation();

                if (activity.isRefreshing) {
                    activity.isRefreshing = false;
                    // isRefreshing is cleared before this call. The call starts another GetRadar,
                    // and when that one finishes the flag is already false, so it only goes
                    // through updateMapLocation and the refresh does not repeat forever.
                    activity.updateWeatherViewsForLocation(0);
                }
            }
        }
    }

    /**
     * Maps an icon code string to one of eleven colours. Unknown codes, and several listed ones,
     * fall back to rgb(51,127,235). The locals R, G and B shadow the generated resource class R
     * inside this method. iconCode must be non-null, because a String switch calls hashCode on it.
     */
    private int getWeatherBackgroundColor(String iconCode){
        int R, G, B;
        switch (iconCode) {
            case "65":
            case "68":
            case "71":
            case "72":
            case "73":
            case "85":
            case "86":
                R = 51;
                G = 127;
                B = 235;
                break;
            case "78":
                R = 51;
                G = 127;
                B = 235;
                break;
            case "66":
            case "67":
            case "69":
            case "75":
            case "91":
            case "92":
            case "93":
            case "94":
                R = 52;
                G = 118;
                B = 212;
                break;
            case "70":
            case "104":
                R = 170;
                G = 171;
                B = 193;
                break;
            case "74":
            case "77":
            case "79":
            case "80":
            case "81":
            case "83":
            case "88":
                R = 147;
                G = 156;
                B = 199;
                break;
            case "76":
            case "82":
            case "87":
            case "89":
            case "90":
                R = 81;
                G = 102;
                B = 212;
                break;
            case "84":
            case "95":
            case "96":
                R = 138;
                G = 140;
                B = 167;
                break;
            case "97":
            case "115":
                R = 57;
                G = 3;
                B = 82;
                break;
            case "98":
            case "99":
            case "102":
            case "103":
                R = 74;
                G = 52;
                B = 85;
                break;
            case "105":
            case "106":
            case "107":
            case "111":
            case "112":
                R = 56;
                G = 40;
                B = 64;
                break;
            case "100":
            case "101":
            case "116":
                R = 57;
                G = 56;
                B = 58;
                break;
            case "108":
            case "109":
            case "110":
            case "113":
            case "114":
                R = 111;
                G = 85;
                B = 123;
                break;
            default:
                R = 51;
                G = 127;
                B = 235;
        }

        // Color.rgb returns an opaque colour with alpha 255.
        return Color.rgb(R, G, B);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.currents, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Shows the loading view, clears the stored weather, reloads the locations and
            // restarts the download chain from page 0. initLoaded is forced true and isRefreshing
            // is set, so the chain ends in GetRadar's update branch. On flagged devices it ends in
            // DownloadForecastTask's redraw of the page.
            case R.id.menu_refresh:
                ((RelativeLayout)findViewById(R.id.loadingView)).setVisibility(View.VISIBLE);
                initLoaded = true;
                isRefreshing = true;

                pageNum = 0;

                // The list is cleared and then replaced by a fresh one. A DownloadWeatherTask that
                // is already running works on its own copy.
                locations.clear();

                //clear DB data
                MainAppDelegate.getDataSource().deleteAllWeather();
                MainAppDelegate.getDataSource().deleteAllWeatherDaily();
                MainAppDelegate.getDataSource().deleteAllWeatherHourly();

                locations = MainAppDelegate.getDataSource().getAllLocations();
                if (locations.size() < 1) {
                    String zipCode =  sharedPrefs.getString("default_zip_code", "");
                    Locations l = new Locations();
                    l.setPlaceID("0");
                    l.setName("Default");
                    l.setZip(zipCode);
                    l.setIsGPS("false");

                    locations.add(l);
                }

                new DownloadWeatherTask(this).execute(locations.get(0).getZip());
                return true;

            case R.id.menu_change_location:
                editLocationsSelected = true;
                // Sets editLocationsSelected, so the return to this screen forces a reload in
                // onResume.
                Intent intent = new Intent(context, ViewEditLocations.class);
                intent.putExtra("container", container);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 1. In this class, useCelsius is assigned only in onCreate.
                startActivityForResult(settingsIntent, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean doesApplicationNeedRefreshed() {
        // True when the stored wx_updated_timestamp is two minutes or more from now, in either
        // direction. A missing timestamp reads as 0 and gives true.
        return Math.abs(sharedPrefs.getLong("wx_updated_timestamp", 0) - System.currentTimeMillis()) >= (2 * 60000);
    }

    @Override
    protected void onPause() {
        // Ads are paused and paused is set before any task checks it again. A running chain then
        // skips its remaining network work and starts no further steps.
        adView320.pause();
        adView300.pause();
        paused = true;
        sentToBg = true;

        // A playing video is stopped, not just paused, and the fragment's onPause is also called
        // directly.
        if (jwPlayerView != null && jwPlayerView.getState() == PlayerState.PLAYING) jwPlayerView.stop();

        if (videoFragment != null) videoFragment.onPause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // paused is cleared before the reload check below, so the tasks it starts are not skipped.
        adView320.resume();
        adView300.resume();
        paused = false;

        if (videoFragment != null) videoFragment.onResume();

        //reload the weather when coming back from the background
        if (sentToBg) {
            sentToBg = false;

            // Runs when the last weather download was two minutes ago or more, or on the way back
            // from Edit Locations. It zeroes that timestamp and the news timestamps, then
            // downloads again starting from a fresh location list.
            if (doesApplicationNeedRefreshed() || editLocationsSelected) {
                editLocationsSelected = false;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Zeroing wx_updated_timestamp keeps doesApplicationNeedRefreshed true until
                // DownloadWeatherTask writes a new value. The news keys are reset in the same
                // edit.
                editor.putLong("wx_updated_timestamp", 0L);
                editor.putString("news_updated_path", "/");
                editor.putLong("news_updated_timestamp", 0L);
                editor.apply();

                ((RelativeLayout)findViewById(R.id.loadingView)).setVisibility(View.VISIBLE);

                // locations is replaced by a fresh list from the data source. A task already
                // running keeps its own copy.
                locations.clear();
                locations = null;

                locations = MainAppDelegate.getDataSource().getAllLocations();
                if (locations.size() < 1) {
                    String zipCode =  sharedPrefs.getString("default_zip_code", "");
                    Locations l = new Locations();
                    l.setPlaceID("0");
                    l.setName("Default");
                    l.setZip(zipCode);
                    l.setIsGPS("false");

                    locations.add(l);
                }

                new DownloadWeatherTask(this).execute(locations.get(0).getZip());
            }
        }

        super.onResume();
    }

    /**
     * Fetches the forecast setup JSON and fills detailedForecastText, statsArray, imageryArray and
     * the video fields from the background thread. It then starts GetRadar, or on flagged devices
     * builds or updates the page directly.
     */
    public static class DownloadForecastTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<ViewWeather> activityReference;

        DownloadForecastTask(ViewWeather context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ViewWeather activity = activityReference.get();
            // Returns null when the activity is gone. onPostExecute then finds no activity and
            // stops.
            if (activity == null) return null;
            JSONParser jParser = new JSONParser();

            //if activity is still visible and db is still not null
            if (!activity.paused && MainAppDelegate.getDataSource() != null) {

                //load weather forecast layout JSON string from server
                try {
                    Random r = new Random();
                    // Same 111111..999998 range as the ad tag value. It is sent as the abc query
                    // value.
                    int rand = 111111 + r.nextInt(111111 + 888888 - 111111);
                    String rndString = Integer.toString(rand);

                    String url = sharedPrefs.getString("domainPrefix", "") + "/templates/appWeatherForecastSetup?abc=" + rndString;

                    JSONObject jsonObject = jParser.parseJSON(url);

                    if (jsonObject != null) {
                        // The keys detailedForecast, statistics, imagery and video are all
                        // required. A missing key throws JSONException, keeps whatever was
                        // assigned before it and skips the rest.
                        activity.detailedForecastText = jsonObject.getString("detailedForecast");

                        JSONArray statsArr = jsonObject.getJSONArray("statistics");
                        for (int i = 0; i < statsArr.length(); i++) {
                            JSONObject obj = statsArr.getJSONObject(i);

                            StatsObject statsObj = new StatsObject();
                            statsObj.title = obj.getString("title");
                            statsObj.stat = obj.getString("stat");

                            // Appended to the list the UI thread reads. Entries from earlier runs
                            // stay in the list.
                            activity.statsArray.add(statsObj);
                        }

                        JSONArray imageryArr = jsonObject.getJSONArray("imagery");
                        for (int i = 0; i < imageryArr.length(); i++) {
                            JSONObject obj = imageryArr.getJSONObject(i);

                            ImageryObject imageryObj = new ImageryObject();
                            imageryObj.title = obj.getString("title");
                            imageryObj.url = obj.getString("url");

                            activity.imageryArray.add(imageryObj);
                        }

                        JSONArray videoArr = jsonObject.getJSONArray("video");
                        // With several videos, each one overwrites the same fields, so the last
                        // element wins.
                        for (int i = 0; i < videoArr.length(); i++) {
                            JSONObject obj = videoArr.getJSONObject(i);

                            activity.vidID = obj.getString("id");
                            activity.vidTitle = obj.getString("title");
                            activity.vidDuration = obj.getString("duration");
                            activity.vidHD = obj.getString("hd_url");
                            activity.vidSD = obj.getString("sd_url");
                            activity.vidThumb = obj.getString("thumb_url");
                            activity.vidCaption = obj.getString("caption_url");
                            activity.vidCategory = obj.getString("category");
                            // A non-empty vast_url takes the place of category as the ad tag.
                            if (!obj.getString("vast_url").equals("")) activity.vidCategory = obj.getString("vast_url");
                            activity.vidPublishDate = obj.getString("publish_date");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns true even after a JSON error or a skipped fetch. onPostExecute does not read
            // the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ViewWeather activity = activityReference.get();
            if (activity == null) return;
            // While paused, nothing more happens here. onResume may start the chain again later.
            if (!activity.paused) {
                if (!activity.isAmazonDevice && !activity.fromAmazonStore) {
                    ViewWeather.GetRadar getRadar = new ViewWeather.GetRadar(activity);
                    getRadar.execute("");
                } else {
                    if (!activity.initLoaded) {
                        activity.showWeatherView();
                    }
                    else {
                        // Flagged devices have no GetRadar step. The refresh flag is cleared here,
                        // and the current page is redrawn in place.
                        activity.isRefreshing = false;
                        activity.updateWeatherViewsForLocation(0);
                    }
                }
            }
        }
    }

    /**
     * First step of the chain. It replaces all stored weather with fresh data for each saved
     * location, then hands off to the alert task.
     */
    public static class DownloadWeatherTask extends AsyncTask<String, Void, Boolean> {

        private WeakReference<ViewWeather> activityReference;

        DownloadWeatherTask(ViewWeather context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            ViewWeather activity = activityReference.get();
            if (activity == null) return null;

            //clear up any old weather data here
            MainAppDelegate.getDataSource().deleteAllWeather();
            MainAppDelegate.getDataSource().deleteAllWeatherDaily();
            MainAppDelegate.getDataSource().deleteAllWeatherHourly();

            //download the weather data, from a copy of the list that onResume and refresh replace.
            List<Locations> locations = new ArrayList<>(activity.locations);
            for (int l = 0; l < locations.size(); l++) {

                String zip = locations.get(l).getZip();
                //load weather layout JSON string from server
                JSONParser jParser = new JSONParser();

                //if activity is still visible and db is still not null
                if (!activity.paused && MainAppDelegate.getDataSource() != null) {

                    //load weather layout JSON string from server
                    try {
                        // The URL is the weather_server preference, or a built-in default, plus
                        // "wsi_data_feed_json.php?zip=" and the zip.
                        JSONObject jsonObject = jParser.parseJSON(sharedPrefs.getString("weather_server", "https://weather.example/") + "wsi_data_feed_json.php?zip=" + zip);

                        if (jsonObject != null) {
                            JSONObject weatherObject = jsonObject.getJSONObject("weather");

                            //get the currents array
                            JSONArray currentsArr = weatherObject.getJSONArray("currents");

                            //get wx data from server
                            for (int i = 0; i < currentsArr.length(); i++) {
                                JSONObject obj = currentsArr.getJSONObject(i);

                                // Every currents field defaults to an empty string. Each one is
                                // copied only when its key exists and is non-empty, so missing or
                                // blank values are stored as "".
                                String updated = "", location = "", temperature = "", temperatureC = "", dewpoint = "",
                                        dewpointC = "", rh = "", wind_dir = "", wind_speed = "", wind_deg = "",
                                        wind_gusts = "", pressure = "", weather = "", sky = "", icon_code = "",
                                        ceiling = "", visibility = "", heat_index = "", heat_indexC = "", wind_chill = "",
                                        wind_chillC = "", feels_like = "", feels_likeC = "", snow_depth = "", six_hour_max = "",
                                        twenty_four_hour_max = "", six_hour_min = "", twenty_four_hour_min = "", six_hour_precip = "",
                                        twenty_four_hour_precip = "", temp_trend = "";

                                if (obj.has("updated")) {
                                    if (obj.getString("updated") != null && !obj.getString("updated").isEmpty()) updated = obj.getString("updated");
                                }
                                if (obj.has("location")) {
                                    if (obj.getString("location") != null && !obj.getString("location").isEmpty()) location = obj.getString("location");
                                }
                                if (obj.has("temperature")) {
                                    if (obj.getString("temperature") != null && !obj.getString("temperature").isEmpty()) temperature = obj.getString("temperature");
                                }
                                if (obj.has("temperature_c")) {
                                    if (obj.getString("temperature_c") != null && !obj.getString("temperature_c").isEmpty()) temperatureC = obj.getString("temperature_c");
                                }
                                if (obj.has("dewpoint")) {
                                    if (obj.getString("dewpoint") != null && !obj.getString("dewpoint").isEmpty()) dewpoint = obj.getString("dewpoint");
                                }
                                if (obj.has("dewpoint_c")) {
                                    if (obj.getString("dewpoint_c") != null && !obj.getString("dewpoint_c").isEmpty()) dewpointC = obj.getString("dewpoint_c");
                                }
                                if (obj.has("rh")) {
                                    if (obj.getString("rh") != null && !obj.getString("rh").isEmpty()) rh = obj.getString("rh");
                                }
                                if (obj.has("wind_dir")) {
                                    if (obj.getString("wind_dir") != null && !obj.getString("wind_dir").isEmpty()) wind_dir = obj.getString("wind_dir");
                                }
                                if (obj.has("wind_speed")) {
                                    if (obj.getString("wind_speed") != null && !obj.getString("wind_speed").isEmpty()) wind_speed = obj.getString("wind_speed");
                                }
                                if (obj.has("wind_deg")) {
                                    if (obj.getString("wind_deg") != null && !obj.getString("wind_deg").isEmpty()) wind_deg = obj.getString("wind_deg");
                                }
                                if (obj.has("wind_gusts")) {
                                    if (obj.getString("wind_gusts") != null && !obj.getString("wind_gusts").isEmpty()) wind_gusts = obj.getString("wind_gusts");
                                }
                                if (obj.has("pressure")) {
                                    if (obj.getString("pressure") != null && !obj.getString("pressure").isEmpty()) pressure = obj.getString("pressure");
                                }
                                if (obj.has("weather")) {
                                    if (obj.getString("weather") != null && !obj.getString("weather").isEmpty()) weather = obj.getString("weather");
                                }
                                if (obj.has("sky")) {
                                    if (obj.getString("sky") != null && !obj.getString("sky").isEmpty()) sky = obj.getString("sky");
                                }
                                if (obj.has("icon_code")) {
                                    if (obj.getString("icon_code") != null && !obj.getString("icon_code").isEmpty()) icon_code = obj.getString("icon_code");
                                }
                                if (obj.has("ceiling")) {
                                    if (obj.getString("ceiling") != null && !obj.getString("ceiling").isEmpty()) ceiling = obj.getString("ceiling");
                                }
                                if (obj.has("visibility")) {
                                    if (obj.getString("visibility") != null && !obj.getString("visibility").isEmpty()) visibility = obj.getString("visibility");
                                }
                                if (obj.has("heat_index")) {
                                    if (obj.getString("heat_index") != null && !obj.getString("heat_index").isEmpty()) heat_index = obj.getString("heat_index");
                                }
                                if (obj.has("heat_index_c")) {
                                    if (obj.getString("heat_index_c") != null && !obj.getString("heat_index_c").isEmpty()) heat_indexC = obj.getString("heat_index_c");
                                }
                                if (obj.has("wind_chill")) {
                                    if (obj.getString("wind_chill") != null && !obj.getString("wind_chill").isEmpty()) wind_chill = obj.getString("wind_chill");
                                }
                                if (obj.has("wind_chill_c")) {
                                    if (obj.getString("wind_chill_c") != null && !obj.getString("wind_chill_c").isEmpty()) wind_chillC = obj.getString("wind_chill_c");
                                }
                                if (obj.has("feels_like")) {
                                    if (obj.getString("feels_like") != null && !obj.getString("feels_like").isEmpty()) feels_like = obj.getString("feels_like");
                                }
                                if (obj.has("feels_like_c")) {
                                    if (obj.getString("feels_like_c") != null && !obj.getString("feels_like_c").isEmpty()) feels_likeC = obj.getString("feels_like_c");
                                }
                                if (obj.has("snow_depth")) {
                                    if (obj.getString("snow_depth") != null && !obj.getString("snow_depth").isEmpty()) snow_depth = obj.getString("snow_depth");
                                }
                                if (obj.has("six_hour_max")) {
                                    if (obj.getString("six_hour_max") != null && !obj.getString("six_hour_max").isEmpty()) six_hour_max = obj.getString("six_hour_max");
                                }
                                if (obj.has("twenty_four_hour_max")) {
                                    if (obj.getString("twenty_four_hour_max") != null && !obj.getString("twenty_four_hour_max").isEmpty()) twenty_four_hour_max = obj.getString("twenty_four_hour_max");
                                }
                                if (obj.has("six_hour_min")) {
                                    if (obj.getString("six_hour_min") != null && !obj.getString("six_hour_min").isEmpty()) six_hour_min = obj.getString("six_hour_min");
                                }
                                if (obj.has("twenty_four_hour_min")) {
                                    if (obj.getString("twenty_four_hour_min") != null && !obj.getString("twenty_four_hour_min").isEmpty()) twenty_four_hour_min = obj.getString("twenty_four_hour_min");
                                }
                                if (obj.has("six_hour_precip")) {
                                    if (obj.getString("six_hour_precip") != null && !obj.getString("six_hour_precip").isEmpty()) six_hour_precip = obj.getString("six_hour_precip");
                                }
                                if (obj.has("twenty_four_hour_precip")) {
                                    if (obj.getString("twenty_four_hour_precip") != null && !obj.getString("twenty_four_hour_precip").isEmpty()) twenty_four_hour_precip = obj.getString("twenty_four_hour_precip");
                                }
                                if (obj.has("temp_trend")) {
                                    if (obj.getString("temp_trend") != null && !obj.getString("temp_trend").isEmpty()) temp_trend = obj.getString("temp_trend");
                                }

                                // Each row is stored under the zip of the location being
                                // processed. That is how the data source groups rows per location.
                                MainAppDelegate.getDataSource().createWeatherCurrents(zip, updated, location, temperature, temperatureC, dewpoint, dewpointC, rh, wind_dir, wind_speed,
                                        wind_deg, wind_gusts, pressure, weather, sky, icon_code, ceiling, visibility, heat_index, heat_indexC, wind_chill, wind_chillC,
                                        feels_like, feels_likeC, snow_depth, six_hour_max, twenty_four_hour_max, six_hour_min, twenty_four_hour_min, six_hour_precip,
                                        twenty_four_hour_precip, temp_trend);
                            }


                            //get the daily array
                            JSONArray dailyArr = weatherObject.getJSONArray("forecast_daily");
                            // Unlike currents, the daily and hourly rows read every key with
                            // getString. A missing key throws and ends this location's processing,
                            // including the timestamp write below.
                            for (int i = 0; i < dailyArr.length(); i++) {
                                JSONObject obj = dailyArr.getJSONObject(i);

                                JSONArray daysArr = obj.getJSONArray("forecast");

                                for (int j = 0; j < daysArr.length(); j++) {
                                    JSONObject obj2 = daysArr.getJSONObject(j);

                                    MainAppDelegate.getDataSource().createWeatherDaily(zip, obj2.getString("day_name"), obj2.getString("temp_high"), obj2.getString("temp_high_c"), obj2.getString("temp_low"), obj2.getString("temp_low_c"),
                                            obj2.getString("short_phrase"), obj2.getString("phrase_day"), obj2.getString("phrase_night"), obj2.getString("icon_code"), obj2.getString("sky_code"),
                                            obj2.getString("sky_text"), obj2.getString("precip_chance"), obj2.getString("snow_chance"), obj2.getString("rh"), obj2.getString("wind_speed_mph"),
                                            obj2.getString("wind_speed_km"), obj2.getString("wind_speed_kn"), obj2.getString("wind_deg"), obj2.getString("wind_dir"), obj2.getString("cloud_coverage"),
                                            obj2.getString("uv_index"), obj2.getString("uv_description"), obj2.getString("uv_warn"), obj2.getString("sunrise"), obj2.getString("sunset"),
                                            obj2.getString("moonrise"), obj2.getString("moonset"), obj2.getString("moon_phase"), obj2.getString("moon_phase_text"), obj2.getString("sky_code_day"),
                                            obj2.getString("sky_code_night"), obj2.getString("precip_chance_day"), obj2.getString("precip_chance_night"), obj2.getString("icon_code_day"), obj2.getString("icon_code_night"),
                                            obj2.getString("sky_text_day"), obj2.getString("sky_text_night"), obj2.getString("rh_night"), obj2.getString("wind_speed_mph_night"), obj2.getString("wind_speed_km_night"),
                                            obj2.getString("wind_speed_kn_night"), obj2.getString("wind_deg_night"), obj2.getString("wind_dir_night"), obj2.getString("phrase_day_c"), obj2.getString("phrase_night_c"),
                                            obj2.getString("snow_amount_in"), obj2.getString("snow_amount_cm"));

                                }

                            }

                            //get the hourly array
                            JSONArray hourlyArr = weatherObject.getJSONArray("forecast_hourly");
                            for (int i = 0; i < hourlyArr.length(); i++) {
                                JSONObject obj = hourlyArr.getJSONObject(i);
                                JSONArray hoursArr = obj.getJSONArray("forecast");

                                for (int j = 0; j < hoursArr.length(); j++) {
                                    JSONObject obj2 = hoursArr.getJSONObject(j);

                                    MainAppDelegate.getDataSource().createWeatherHourly(zip, obj2.getString("valid_date_utc"), obj2.getString("valid_date_local"), obj2.getString("temp"), obj2.getString("temp_c"),
                                            obj2.getString("sky_code"), obj2.getString("sky_code_ext"), obj2.getString("icon_code"), obj2.getString("sky_long"), obj2.getString("sky_medium"),
                                            obj2.getString("sky_short"), obj2.getString("precip_chance"), obj2.getString("snow_chance"), obj2.getString("rh"), obj2.getString("wind_speed_mph"),
                                            obj2.getString("wind_speed_km"), obj2.getString("wind_speed_kn"), obj2.getString("wind_deg"), obj2.getString("wind_dir"), obj2.getString("heat_index"),
                                            obj2.getString("heat_index_c"), obj2.getString("wind_chill"), obj2.getString("wind_chill_c"), obj2.getString("visibility_mi"), obj2.getString("visibility_km"),
                                            obj2.getString("cloud_coverage"), obj2.getString("dewpoint"), obj2.getString("dewpoint_c"), obj2.getString("uv_index"), obj2.getString("uv_description"), obj2.getString("uv_warn"));
                                }

                            }

                            //update the global "data updated" timestamp
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            // Written after each location that parses fully. With several
                            // locations, the last success sets the value.
                            editor.putLong("wx_updated_timestamp", System.currentTimeMillis());
                            editor.apply();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            ViewWeather activity = activityReference.get();
            if (activity == null) return;
            // Starts the alert step only while not paused. Its result reaches onPostExecute but is
            // not used.
            if (!activity.paused) new DownloadWeatherAlertTask(activity).execute();
        }

    }

    /**
     * Second step of the chain. It stores the alert body in preferences, updates the banner, then
     * starts DownloadForecastTask.
     */
    public static class DownloadWeatherAlertTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewWeather> activityReference;

        DownloadWeatherAlertTask(ViewWeather context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The background work uses only the static sharedPrefs, not the activity.
            String domainPrefix = sharedPrefs.getString("domainPrefix", "");

            // A value in 0..998, sent as the abc query value.
            int rand = new Random().nextInt(999);

            URL url;
            HttpURLConnection urlConnection;
            String XMLString = "";

            try {
                url = new URL(domainPrefix + "/templates/appSevereWeatherAlert?abc=" + rand);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                // The read timeout is 10 s and the connect timeout is 15 s. A timeout or any other
                // IOException leaves XMLString empty, which clears the stored alert.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.connect();

                try {
                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined without separators, so the stored body has no line
                        // breaks.
                        sb.append(line);
                    }

                    urlConnection.disconnect();

                    XMLString = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            SharedPreferences.Editor editor = sharedPrefs.edit();

            // A body of five characters or fewer, or any body containing "DOCTYPE", clears the
            // stored alert. Otherwise the whole body is stored; onCreate and onPostExecute use it
            // to decide whether the alert banner is shown.
            if (XMLString.length() > 5 && !XMLString.contains("DOCTYPE")) {
                editor.putString("weather_alert", XMLString);
            } else {
                editor.putString("weather_alert", "");
            }

            editor.apply();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ViewWeather activity = activityReference.get();
            if (activity == null) return;
            // The banner follows the value just stored. It is shown for a non-empty alert, even
            // when the activity is paused.
            activity.findViewById(R.id.severe_weather_container).setVisibility(sharedPrefs.getString("weather_alert", "").equals("") ? View.GONE : View.VISIBLE);
            if (!activity.paused) new DownloadForecastTask(activity).execute();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The panels are looked up again on each change, so the handler works even if it fires
        // before onCreate assigns the fields.
        sunContainer = findViewById(R.id.sun_container);
        moonContainer = findViewById(R.id.moon_container);

        if (checkedId == R.id.sunButton) {
            sunContainer.setVisibility(View.VISIBLE);
            moonContainer.setVisibility(View.GONE);
        } else if (checkedId == R.id.moonButton) {
            sunContainer.setVisibility(View.GONE);
            moonContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The player fragment's onDestroy is called directly, before the ads and the video
        // containers are released.
        if (videoFragment != null) videoFragment.onDestroy();

        adView320.removeAllViews();
        adView320.destroy();

        adView300.removeAllViews();
        adView300.destroy();

        // Both video containers are emptied and their fields set to null.
        videoContainer.removeAllViews();
        videoContainer = null;

        videoView.removeAllViews();
        videoView = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen view is sent under the screen name set on the tracker in onCreate.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        if (!isAmazonDevice && !fromAmazonStore) {
            String[] arr = new String[1];
            // The single label is "Stations." plus the call_letters string resource.
            arr[0] = "Stations." + getString(R.string.call_letters);

            // Start the session
            QuantcastClient.activityStart(context, getString(R.string.quantcast_api_key), null, arr);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Matches onStart: the session is only stopped when it was started, using the same two
        // flags.
        if (!isAmazonDevice && !fromAmazonStore) QuantcastClient.activityStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Outside fullscreen, back pops every back-stack entry (radar and video fragments) and
            // finishes. In fullscreen it only leaves fullscreen. This branch returns without
            // calling super, so the default back handling does not run.
            if (jwPlayerView == null || !jwPlayerView.getFullscreen()) {
                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                finish();
            } else {
                jwPlayerView.setFullscreen(false, true);
            }

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
