/*
 * Builds the home screen: image banners, with an optional closings banner first, then a grid of
 * home-button tiles read from the data source. In phone portrait the first tile is large and sits
 * alone, and later tiles go two to a row; other layouts use two-per-row rows throughout. A launch
 * from a push notification is routed to a story, a configured button, a web page or a plain
 * dialog, and a one-time picker writes the user's notification choices as OneSignal tags. When a
 * weather tile exists, updateWeatherView replaces its spinner with current conditions, either from
 * fresh cached data or after DownloadWeatherTask and the DownloadWeatherAlertTask it chains have
 * finished. A ten-second retry timer, the weatherInfoDownloaded flag and the paused flag
 * coordinate these downloads with the activity lifecycle, and settings and cached values are
 * shared through the "GDM" SharedPreferences file.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.onesignal.OneSignal;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Banner ad view built by AdViewHelper in onCreate; onPause pauses it, onResume resumes it and
     * onDestroy tears it down, so it must be non-null before any of those lifecycle calls run.
     */
    private PublisherAdView adView;
    private Context mContext;     //context ref
    private Activity mActivity;     //activity ref
    /**
     * Preferences file "GDM", read and written on the UI thread and from both background tasks; it
     * carries the ad zone, closings and push flags, the weather timestamp, the weather alert text
     * and the news image string.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Default ad zone from the "default_adzone" preference, or an empty string when none is
     * stored; it is passed as the ad zone for banner links, closings, push targets and search
     * results.
     */
    private String wnszNum;
    /**
     * Locations whose zips DownloadWeatherTask fetches; startWxDownload fills it, and onResume
     * replaces it. It stays null until one of those runs, and the background task copies it before
     * iterating.
     */
    private List<Locations> locations;
    /**
     * True between onPause and the end of the next onResume; the background tasks read it to skip
     * fetching and to skip filling the tile while the screen is hidden.
     */
    private boolean paused = false;
    /**
     * Selects the larger text sizes and the 24-hour max/min line in updateWeatherView; it is set
     * when the weather tile is the large first tile in portrait and for every weather tile in the
     * landscape grid.
     */
    private boolean showingLargeWx = false;
    /**
     * Error dialog shown when fewer or more tiles were built than masterButtonCount expects;
     * onPause dismisses it if it exists.
     */
    private AlertDialog issueLoadingAlertDialog;
    /**
     * OneSignal tags from getTags, or null until they arrive or when none exist; the notification
     * popup only opens when this is non-null.
     */
    private JSONObject tagsObject;
    /**
     * Set in onCreate from the manufacturer name; together with fromAmazonStore it decides whether
     * onStart and onStop open and close a Quantcast session.
     */
    private boolean isAmazonDevice = false;
    private boolean fromAmazonStore = false;
    /**
     * Screen name sent to Google Analytics and handed to every ActionHandler intent so the next
     * screen knows it was opened from here.
     */
    private String trackerString = "Home Screen";
    /**
     * Retry timer for the weather tile; whichever layout method built the tile creates it, onPause
     * cancels it and onResume restarts it.
     */
    private CountDownTimer weatherCountDownTimer;
    /**
     * Starts true so that no retries happen when no weather tile exists; building a tile sets it
     * false, and updateWeatherView sets it true again, which ends the retry loop on its next
     * finish.
     */
    private boolean weatherInfoDownloaded = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the content view
        getLayoutInflater().inflate(R.layout.activity_main, frameLayout);
        setContainer("home");

        //set ga screen name
        MainAppDelegate.getGaTracker().setScreenName(trackerString);

        //keep context and activity references
        mContext = new WeakReference<>(this).get();
        if(mContext!=null)
            mActivity = (Activity)mContext;

        // Phones are locked to portrait here, so the layout choice at the end of onCreate only
        // meets landscape on tablets or on devices whose device_type string is not "phone".
        if (!mActivity.isDestroyed() && !mActivity.isFinishing() && !mActivity.getResources().getBoolean(R.bool.isTablet)) { //if activity is NOT a tablet then set to portrait mode
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //check if device is Amazon
        if (Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
            isAmazonDevice = true;
        } else {
            isAmazonDevice = false;
        }

        //Check if Fully Amazonized Build (install Source)
        final String installerPackageName = mContext.getPackageManager().getInstallerPackageName(getPackageName());

        if (installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia")) {
            fromAmazonStore = true;
        } else {
            fromAmazonStore = false;
        }

        // Reads the default ad zone once; an empty string is passed on unchanged to AdViewHelper
        // and the intents when the preference is missing.
        sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);
        wnszNum = sharedPrefs.getString("default_adzone", "");

        //set up ad view
        RelativeLayout adLayout = findViewById(R.id.adview);
        AdViewHelper adh = new AdViewHelper();
        // The final false argument is passed straight to AdViewHelper; the returned view is kept
        // so the lifecycle methods can pause, resume and destroy it.
        adView = adh.setupAdView(adLayout, wnszNum, mContext, mActivity, false);

        LinearLayout mainLayout = findViewById(R.id.main_layout);

        //add banners
        List<Banner> bannerList = MainAppDelegate.getDataSource().getAllBanners();

        // Kept in a local variable because the closings-banner click listener below reads it when
        // tapped, long after onCreate returns.
        List<HomeButton> buttonsList = MainAppDelegate.getDataSource().getAllHomeButtons();

        // The flag is stored as the string "true" rather than a boolean, so any other value,
        // including a missing key, skips the closings banner entirely.
        if (sharedPrefs.getString("has_closings", "false").equals("true")) {
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            boolean found = false;
            int index = -1;
            // The loop does not stop at the first match, so if several banners share cid "101010"
            // the last one in the list is used.
            for (int i = 0; i < bannerList.size(); i++){
                if (bannerList.get(i).getCid().equals("101010")) {
                    found = true;
                    index = i;
                }
            }

            // Only found decides this branch; index is -1 exactly when found is false, so a found
            // banner always has a valid index.
            if (found && Integer.bitCount(index) >= 0) {
                final Banner b = bannerList.get(index);
                ResizableImageView iv = new ResizableImageView(mContext);
                iv.setLayoutParams(rlParams);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setPadding(0,0,0,16); //left,top,right,bottom

                // Glide loads the banner's 2x image asynchronously into the view, which was built
                // with full width and wrap-content height.
                Glide.with(mActivity)
                        .load(b.getImage2x())
                        .into(iv);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A non-empty module opens the first button whose title matches it;
                        // otherwise a non-empty link opens in the web view. With both empty the
                        // tap does nothing.
                        if (!b.getModule().equals("")) {
                            List<ButtonSetup> bsl = MainAppDelegate.getDataSource().getButtonsFromTitle(b.getModule());
                            // The loop only acts when i is 0, so exactly one intent is started
                            // when any buttons match, and none when the list is empty.
                            for (int i = 0; i < bsl.size(); i++) {
                                if (i == 0) {
                                    ActionHandler ah = new ActionHandler(mContext);
                                    Intent intent = ah.getSingleIntent(bsl.get(i).getAction(), bsl.get(i).getTitle(), bsl.get(i).getData(), bsl.get(i).getExtra(), "", bsl.get(i).getAdZone(), trackerString);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            if (!b.getLink().equals("")) {
                                ActionHandler ah = new ActionHandler(mContext);
                                Intent intent = ah.getSingleIntent("action_get_url", "", b.getLink(), "", "", wnszNum, trackerString);
                                startActivity(intent);
                            }
                        }
                    }
                });

                mainLayout.addView(iv);
            } else {
                // No configured banner with that cid exists, so the bundled closings_banner
                // drawable is shown instead with its own click handling.
                ResizableImageView iv = new ResizableImageView(mContext);
                iv.setLayoutParams(rlParams);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setPadding(0,0,0, 16); //left,top,right,bottom

                iv.setImageResource(R.drawable.closings_banner);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title="";
                        String data ="";
                        String extra ="";
                        String adzone ="";
                        // Scans every home button and keeps the last one whose action is
                        // action_get_url with extra "closings", so its title, URL and ad zone are
                        // used on tap.
                        for (int i = 0; i < buttonsList.size(); i++){
                            HomeButton hb = buttonsList.get(i);
                            if (hb.getAction().equals("action_get_url") && hb.getExtra().equals("closings")) {
                                title = hb.getTitle();
                                data = hb.getData();
                                extra = hb.getExtra();
                                adzone = hb.getAdzone();
                            }
                        }
                        // An empty data string means no such home button was found, so the page
                        // falls back to the "closings_url" preference with the default ad zone.
                        if (data.equals("")) {
                            ActionHandler ah = new ActionHandler(mContext);
                            Intent intent = ah.getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("closings_url",""), "", "", wnszNum, trackerString);
                            startActivity(intent);
                        } else {
                            ActionHandler ah = new ActionHandler(mContext);
                            Intent intent = ah.getSingleIntent("action_get_url", title, data, extra, "", adzone, trackerString);
                            startActivity(intent);
                        }
                    }
                });

                mainLayout.addView(iv);
            }

        }

        // Cids of banners already added; a later banner with the same cid is skipped, so at most
        // one banner per cid appears. A banner is recorded only when it is shown, so a same-cid
        // banner outside its window does not block a later one.
        List<String> addedBannerIds = new ArrayList<>();
        if (bannerList.size() > 0) {
            for (int i = 0; i < bannerList.size(); i++) {
                final Banner b = bannerList.get(i);
                // Cid "101010" is excluded here because the closings block above handles it.
                if (!addedBannerIds.contains(b.getCid()) && !b.getCid().equals("101010")) {
                    //do Date/Time checks to see if banner should be shown
                    boolean showBanner = true;
                    // Start and end are joined as "date time" strings that must fit the yyyy-MM-dd
                    // HH:mm:ss pattern below, for example start date and time "… 06:00:00".
                    String firstDT = b.getStartDate() + " " + b.getStartTime();
                    String endDT = b.getEndDate() + " " + b.getEndTime();
                    Date start = null;
                    Date end = null;

                    //comparing dates
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    // A parse failure leaves the date null, and the null check below then skips
                    // the banner, since showing it needs both bounds.
                    try {
                        start = simpleDateFormat.parse(firstDT);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    try {
                        end = simpleDateFormat.parse(endDT);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (start != null && end != null) { //if both dates were parsed correctly then do the comparisons
                        Date currentDate = new Date();
                        // Both comparisons are strict, so a banner is hidden at exactly its start
                        // instant and at exactly its end instant.
                        if (currentDate.after(start) && currentDate.before(end)) { //if the current date is after start date and before end date (data shown)
                            //check to see if banner is a daily or weekly banner
                            String[] daysOfWeek = {"Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday"};
                            // A WEEKLY banner with an empty days string falls through both
                            // branches, as does any type other than WEEKLY or DAILY, so showBanner
                            // stays true and the banner shows throughout its date range.
                            if (b.getType().equals("WEEKLY") && !b.getDays().equals("")) {     //if this banner is a weekly banner
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);
                                int day_of_week_check = calendar.get(Calendar.DAY_OF_WEEK) - 1;     //get the current day of the week

                                // Days are split on commas without trimming, so entries must match
                                // the names above exactly, with that case and no spaces;
                                // "Monday,Friday" works but in "Monday, Friday" the second entry
                                // never matches.
                                String[] bannerDays = b.getDays().split(",");  //get the allowed banner days

                                boolean dayAllowed = false;
                                for (String bannerDay : bannerDays) { //loop through and check allowed days
                                    if (daysOfWeek[day_of_week_check].equals(bannerDay)) {    //found a match and this day is allowed
                                        calendar = Calendar.getInstance();
                                        calendar.setTime(currentDate);
                                        // The banner's times are placed on today's date, with
                                        // month and day unpadded (month 3 rather than 03); parsing
                                        // accepts that because the fields are separated by dashes.
                                        String startTimeDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH) + " " + b.getStartTime();
                                        String endTimeDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH) + " " + b.getEndTime();

                                        //comparing dates
                                        Date startTime = null;
                                        Date endTime = null;

                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        try {
                                            startTime = dateFormat.parse(startTimeDate);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            endTime = dateFormat.parse(endTimeDate);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        if (startTime != null && endTime != null) { //if time parsed correctly then do the checks
                                            // Both bounds fall on the current day, so a window
                                            // whose end time is earlier than its start, such as
                                            // 22:00:00 to 02:00:00, never contains the current
                                            // time.
                                            if (currentDate.after(startTime) && currentDate.before(endTime)) { // current date/time is within the window so allow it show
                                                dayAllowed = true;
                                            }
                                        }
                                    }
                                }

                                // The weekly result is true only when today is listed and the
                                // current time falls inside today's start–end window; any other
                                // case hides the banner.
                                showBanner = dayAllowed;
                            } else if (b.getType().equals("DAILY")) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);

                                calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);
                                String startTimeDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH) + " " + b.getStartTime();
                                String endTimeDate = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DAY_OF_MONTH) + " " + b.getEndTime();

                                //comparing dates
                                Date startTime = null;
                                Date endTime = null;

                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                try {
                                    startTime = dateFormat.parse(startTimeDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    endTime = dateFormat.parse(endTimeDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (startTime != null && endTime != null) { //if time parsed correctly then do the checks
                                    if (currentDate.after(startTime) && currentDate.before(endTime)) { // current date/time is within the window so allow it show;
                                        showBanner = true;
                                    } else {
                                        showBanner = false;
                                    }
                                } else {
                                    showBanner = false;
                                }
                            }

                            // Banners that pass are stacked in list order under the closings
                            // banner, each with 16 px of bottom padding as spacing.
                            if (showBanner) { //add the banner to the view
                                addedBannerIds.add(b.getCid());

                                RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                ResizableImageView iv = new ResizableImageView(mContext);
                                iv.setLayoutParams(rlParams);
                                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                iv.setPadding(0, 0, 0, 16); //left,top,right,bottom

                                Glide.with(mActivity)
                                        .load(b.getImage2x())
                                        .into(iv);

                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!b.getModule().equals("")) {
                                            List<ButtonSetup> bsl = MainAppDelegate.getDataSource().getButtonsFromTitle(b.getModule());
                                            for (int i = 0; i < bsl.size(); i++) {
                                                if (i == 0) {
                                                    ActionHandler ah = new ActionHandler(mContext);
                                                    Intent intent = ah.getSingleIntent(bsl.get(i).getAction(), bsl.get(i).getTitle(), bsl.get(i).getData(), bsl.get(i).getExtra(), "", bsl.get(i).getAdZone(), trackerString);
                                                    startActivity(intent);
                                                }
                                            }
                                        } else {
                                            if (!b.getLink().equals("")) {
                                                ActionHandler ah = new ActionHandler(mContext);
                                                Intent intent = ah.getSingleIntent("action_get_url", "", b.getLink(), "", "", wnszNum, trackerString);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                });

                                mainLayout.addView(iv);
                            }
                        }
                    }
                }


            }
        }

        // Only a phone in portrait gets the one-large-tile layout; every other case, such as a
        // tablet in either orientation, uses the two-column layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getString(R.string.device_type).equals("phone")) {
            createLayout(mainLayout);
        } else {
            createLayoutLand(mainLayout);
        }

        // Tags arrive asynchronously, so the notification popup may appear after the rest of
        // onCreate and after any push target has been opened.
        getTags();

        Bundle data = getIntent().getExtras();
        // The flag is cleared before the extras are handled, so recreating the activity, for
        // example after rotation, does not open the push target a second time.
        if (sharedPrefs.getBoolean("cameFromPushFlag",false)) {
            sharedPrefs.edit().putBoolean("cameFromPushFlag",false).apply();
            if (data != null) {
                if (data.containsKey("sid")) {
                    // A launch from the recent-apps list carries the old intent and its extras, so
                    // the story is opened only when that flag is absent.
                    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                        String id = data.getString("sid");
                        String title = "";
                        if (data.containsKey("st")) {
                            title = data.getString("st");
                        }
                        //has a sid param so pass it on to the viewer
                        Intent intent;

                        // Stories open in the native pager unless "using_pwa_headlines" is set, in
                        // which case the id is handed to the action_pwa_headlines handler instead.
                        if (!sharedPrefs.getBoolean("using_pwa_headlines", false)) {
                            intent = new Intent(MainActivity.this, ScreenSlideActivity.class);
                            // Pass data object in the bundle and populate details view upon receiving the intent
                            intent.putExtra("startPage", 0);
                            intent.putExtra("sid", id);
                            intent.putExtra("saved", "true");
                            intent.putExtra("container", container);
                            intent.putExtra("title", title);
                            intent.putExtra("adzone", wnszNum);
                        } else {
                            ActionHandler ah = new ActionHandler(mContext);
                            intent = ah.getSingleIntent("action_pwa_headlines", title, id, "GDM sid", container, wnszNum, trackerString);
                        }
                        startActivity(intent);
                    }
                }else if (data.containsKey("mn")) {
                    //has a menu name param so go to one of the buttons or go to weather closings/severe alerts
                    ActionHandler ah = new ActionHandler(mContext);
                    // requireNonNull throws if the "mn" key exists but holds null, so a push must
                    // supply a real string here.
                    String menuName = Objects.requireNonNull(data.getString("mn"));
                    //first characters of the menu name, used to detect a link
                    String menuNamePrefix = menuName.substring(0, Math.min(8, menuName.length()));
                    // The two reserved names open fixed paths under the "domainPrefix" preference;
                    // any other name goes to the link check and then to the button lookup.
                    if (Objects.requireNonNull(data.getString("mn")).equals("autoClosings")) {
                        //start webview for closings page
                        Intent intent = ah.getSingleIntent("action_get_url", "Closings", sharedPrefs.getString("domainPrefix","") + "/weather/closings?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone",""), trackerString);
                        startActivity(intent);
                    } else if (Objects.requireNonNull(data.getString("mn")).equals("autoSevere")) {
                        //start webview for severe page
                        Intent intent = ah.getSingleIntent("action_get_url", "Severe Weather", sharedPrefs.getString("domainPrefix","") + "/weather/alerts?hideNav=yes", "false", "", sharedPrefs.getString("default_adzone",""), trackerString);
                        startActivity(intent);
                    } else if (menuNamePrefix.contains("http://") || menuNamePrefix.contains("https://")) {
                        Intent intent = ah.getSingleIntent("action_get_url", "WebView from Push", data.getString("mn"), "false", "", sharedPrefs.getString("default_adzone",""), trackerString);
                        startActivity(intent);
                    } else {
                        //no special case for this menu name so just do the action from settings
                        if (data.containsKey("mc")) {
                            ButtonSetup bs = MainAppDelegate.getDataSource().getSingleButtonFromTitleAndContainer(data.getString("mn"), data.getString("mc"));
                            if (bs != null) {
                                Intent intent = ah.getSingleIntent(bs.getAction(), bs.getTitle(), bs.getData(), bs.getExtra(), "", bs.getAdZone(), trackerString);
                                startActivity(intent);
                            }
                        } else {
                            ButtonSetup bs = MainAppDelegate.getDataSource().getSingleButtonFromTitle(data.getString("mn"));
                            if (bs != null) {
                                Intent intent = ah.getSingleIntent(bs.getAction(), bs.getTitle(), bs.getData(), bs.getExtra(), "", bs.getAdZone(), trackerString);
                                startActivity(intent);
                            }
                        }
                    }
                } else if (data.containsKey("pushText") || data.containsKey("pushTitle")) {
                    //only has push text so display an AlertDialog
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        String title = "";
                        String text = "";
                        // A push that carries only a title or only a text still shows a dialog,
                        // and the missing part uses the default string.
                        title = data.getString("pushTitle", "default title");
                        text = data.getString("pushText", "default text");

                        alertDialog.setTitle(title);
                        alertDialog.setMessage(text);
                        alertDialog.setIcon(R.drawable.ic_launcher);
                        alertDialog.setCancelable(false);
                        // The dialog is not cancelable, so this OK button is the only way to close
                        // it.
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                }
            }
        } else {
            // Launches that were not marked as from a push still clear the flag, keeping it false
            // for later launches.
            sharedPrefs.edit().putBoolean("cameFromPushFlag",false).apply();
        }
    }

    @Override
    public void closeOptionsMenu() {
        // The options-menu close request is routed to closeNavigation instead of the framework's
        // menu handling.
        closeNavigation();
    }

    /**
     * Portrait phone layout: the first button is a full-width large tile and later buttons are
     * paired into two-column rows. The first weather-type button becomes the live weather tile,
     * and the method ends by checking the tile count and starting the weather download.
     */
    private void createLayout(final LinearLayout mainLayout) {
        List<HomeButton> buttonsList = MainAppDelegate.getDataSource().getAllHomeButtons();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // With a screen 1080 px wide, itemHeight becomes 540 * 9 / 16 = 303 and largeItemHeight
        // 1080 * 9 / 16 = 607, so tiles keep a 16:9 shape at half width and full width.
        int itemHeight = screenWidth / 2;
        int largeItemHeight = (screenWidth * 9) / 16;
        itemHeight = (itemHeight * 9) / 16;

        int tileMargin = 8;
        // Increments once per pass with no early exit, so it ends equal to the number of home
        // buttons read.
        int protectionCounter = 0; //keeps track of added buttons if we can't load all the buttons from settings, throw error
        boolean rowAdded = false;
        boolean breakingBannerAdded = false;
        boolean needToStartWxDownload = false;
        boolean wxAdded = false;

        // Index 0 goes straight into mainLayout; from index 1 on, odd indices open a row tagged
        // "row" + i and even indices join it, so the pairs are (1,2), (3,4) and so on.
        for (int i = 0; i < buttonsList.size(); i++) {
            final HomeButton b = buttonsList.get(i);
            LinearLayout ll = new LinearLayout(mContext);
            LinearLayout.LayoutParams linLayoutparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            // The left tile of a row gets an 8 px right margin and the right tile an 8 px left
            // margin, leaving a 16 px gap between them.
            if(rowAdded){
                linLayoutparam.setMargins(tileMargin, 0, 0, 0);
            }else{
                linLayoutparam.setMargins(0, 0, tileMargin, 0);
            }

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(linLayoutparam);

            RelativeLayout rl = new RelativeLayout(mContext);
            rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            // Only the tile at index 0 gets the large height, whether it is a weather tile or an
            // image tile.
            if(i==0){
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, largeItemHeight);
            }

            // wxAdded limits this to the first weather-type button; later weather buttons become
            // ordinary image tiles.
            if ((b.getAction().equals("action_weather_currents")
                    || b.getAction().equals("action_weather_currents_only")
                    || b.getAction().equals("action_hourly_forecast")
                    || b.getAction().equals("action_daily_forecast"))
                    && !wxAdded) {
                //first weather button so add the weather tile
                if (i == 0) {
                    // A weather tile at index 0 is the large tile, so updateWeatherView adds the
                    // bigger text and the max/min line.
                    showingLargeWx = true;
                }
                RelativeLayout wxLayout = new RelativeLayout(mContext);
                wxLayout.setLayoutParams(params);
                wxLayout.setBackgroundColor(Color.LTGRAY);
                // The tags "weather_tile" and "weather_tile_progress" are how updateWeatherView
                // and onResume find this tile and its spinner later, so they must not change here
                // alone.
                wxLayout.setTag("weather_tile");

                int id = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
                wxLayout.setBackground(ContextCompat.getDrawable(this, id));

                ProgressBar wxProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
                RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                wxProgress.setLayoutParams(loadingParams);
                wxProgress.setTag("weather_tile_progress");
                // The spinner is the tile's first child; updateWeatherView keeps index 0 and
                // replaces everything after it.
                wxLayout.addView(wxProgress);
                //add onClickListener to wx layout (start weather activity)
                wxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The title shown by the next screen is looked up again at tap time from
                        // the button's title, not taken from the tile label.
                        String title = MainAppDelegate.getDataSource().getHomeButtonTitle(b.getTitle());

                        ActionHandler ah = new ActionHandler(mContext);
                        Intent intent = ah.getHomeAction(b, title, trackerString);
                        startActivity(intent);
                    }
                });

                rl.addView(wxLayout);

                //set flag to start download of weather data
                needToStartWxDownload = true;

                wxAdded = true;
                weatherInfoDownloaded = false;
                // Retry loop. Every 10 seconds, if updateWeatherView has not yet set
                // weatherInfoDownloaded, start another download and restart the same timer. The
                // loop ends once the tile has been filled, and stops while the screen is paused.
                weatherCountDownTimer = new CountDownTimer(10000, 1) {
                    @Override
                    public void onTick(long time) {
                    }

                    @Override
                    public void onFinish() {
                        if (!weatherInfoDownloaded) {
                            startWxDownload();
                            this.start();
                        }
                    }
                }.start();
            } else { //regular home button

                ImageView iv = new ImageView(mContext);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
                if(i==0){
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, largeItemHeight);
                }
                iv.setLayoutParams(params);

                //add onClickListener to image view (for button clicked)
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = MainAppDelegate.getDataSource().getHomeButtonTitle(b.getTitle());

                        ActionHandler ah = new ActionHandler(mContext);
                        Intent intent = ah.getHomeAction(b, title, trackerString);
                        startActivity(intent);
                    }
                });

                //display image for button
                if (!b.getAction().equals("action_headlines") && !b.getAction().equals("action_pwa_headlines") || breakingBannerAdded) {
                        Uri url = Uri.parse(b.getImage().trim());

                        Glide.with(mActivity)
                                .load(url)
                                .apply(new RequestOptions()
                                .placeholder(R.drawable.default_thumb))
                                .into(iv);

                    rl.addView(iv);
                } else {
                    breakingBannerAdded = true;
                    // The stored string is expected as "flag|imageUrl"; with fewer than two parts
                    // the button's own image is used and no badge is added.
                    String favNewsImage = sharedPrefs.getString("home_news_image","");
                    String[] split = favNewsImage.split("\\|");
                    if (split.length > 1){
                            Uri url = Uri.parse(split[1]);
                            Glide.with(mActivity)
                                    .load(url)
                                    .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_thumb))
                                    .into(iv);
                        rl.addView(iv);
                        // The badge is added only when the flag part is exactly "true", and it is
                        // pinned to the tile's top-right corner.
                        if (split[0].equals("true")) {
                            //add breaking news badge to bg image
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                            ImageView badgeView = new ImageView(mContext);
                            int res = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
                            badgeView.setImageDrawable(ContextCompat.getDrawable(mContext, res));
                            badgeView.setLayoutParams(params2);

                            rl.addView(badgeView);
                        }
                    } else {
                        Uri url = Uri.parse(b.getImage());

                        Glide.with(mActivity)
                                .load(url)
                                .apply(new RequestOptions()
                                .placeholder(R.drawable.default_thumb))
                                .into(iv);

                        rl.addView(iv);
                    }
                }
            }

            //add title textview for button
            TextView tv = new TextView(mContext);
            tv.setText(b.getTitle());
            RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv.setPadding(4,0,0,0);
            tv.setLayoutParams(tvParam);
            tv.setTextSize(16);
            tv.setTextColor(Color.WHITE);

            RelativeLayout titleBarLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleBarLayout.setLayoutParams(titleBarParams);
            // Hex ARGB with alpha 0x88 (136 of 255, about 53% opaque) black, so the white title
            // stays readable over any tile image.
            titleBarLayout.setBackgroundColor(Color.parseColor("#88000000"));

            titleBarLayout.addView(tv);

            rl.addView(titleBarLayout);

            // The large first tile is added directly; the ll wrapper and its margins built above
            // go unused for it.
            if (i == 0) {  //add the first button on its own
                mainLayout.addView(rl);

            } else {
                ll.addView(rl);

                if (rowAdded) {
                    rowAdded = false;
                    // Finds the row opened for the previous index; the null check means a missing
                    // row silently drops the tile.
                    LinearLayout parentLL = mainLayout.findViewWithTag("row" + (i - 1));
                    if(parentLL != null) {
                        parentLL.addView(ll);
                    }
                } else {
                        LinearLayout parentLL = new LinearLayout(mContext);
                        parentLL.setWeightSum(2.0f);
                        parentLL.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams tempLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The 16 px top margin separates each row from the tile or row above it.
                        tempLPs.setMargins(0,16,0,0);
                        parentLL.setLayoutParams(tempLPs);
                        parentLL.setTag("row" + i);
                        parentLL.addView(ll);
                        mainLayout.addView(parentLL);
                        rowAdded = true;
                }
            }

            protectionCounter++;
        }

        Log.e("HERE","createLayout protectionCounter: " + protectionCounter + " masterButtonCount: " + sharedPrefs.getInt("masterButtonCount", 0));

        // Because the counter equals the list size, this fires whenever the number of buttons read
        // differs from the stored masterButtonCount, including when the preference is missing and
        // at least one button exists.
        if (protectionCounter != sharedPrefs.getInt("masterButtonCount",0)) { //if there wasn't the correct number of buttons added show an error and send user to splash screen to retry
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                issueLoadingAlertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle("Error")
                        .setMessage("There was an issue displaying all required information.")
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry goes back to the splash screen and finishes this activity,
                                // so the home screen is rebuilt from scratch.
                                Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
            }
        }


        // The first download starts after all tiles exist, so updateWeatherView can find the tile
        // by its tag.
        if (needToStartWxDownload) {
            startWxDownload();
        }
    }

    /**
     * Two-column layout for landscape or tablets: every button, including the first, is paired
     * into rows of two with no large tile. Weather-type buttons become weather tiles, and the
     * tile-count check and download start work as in createLayout.
     */
    private void createLayoutLand(final LinearLayout mainLayout) {
        List<HomeButton> buttonsList = MainAppDelegate.getDataSource().getAllHomeButtons();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // With a screen 1920 px wide, itemHeight becomes 960 * 9 / 16 = 540, a 16:9 tile at half
        // the width.
        int itemHeight = screenWidth / 2;
        itemHeight = (itemHeight * 9) / 16;

        int tileMargin = 8;
        boolean rowAdded = false;
        boolean weatherAdded = false;
        int count = 0;
        for (int i = 0; i < buttonsList.size(); i++) {

            final HomeButton b = buttonsList.get(i);
            // Set only for the first button when it is a headlines button and the stored flag is
            // "true"; it is read after the title bar is added so the badge sits on top.
            boolean showBreakingBadge = false;

            LinearLayout ll = new LinearLayout(mContext);
            LinearLayout.LayoutParams linLayoutparam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            if(rowAdded){
                linLayoutparam.setMargins(tileMargin, 0, 0, 0);
            }else{
                linLayoutparam.setMargins(0, 0, tileMargin, 0);
            }

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(linLayoutparam);

            RelativeLayout rl = new RelativeLayout(mContext);
            rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // The label text for this tile; the headlines branch below sets it again to the same
            // title.
            String title = b.getTitle();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);

            if (b.getAction().equals("action_weather_currents") || b.getAction().equals("action_weather_currents_only") || b.getAction().equals("action_hourly_forecast") || b.getAction().equals("action_daily_forecast")) { //weather layout
                // Every weather-type button builds a tile with the same tag. findViewWithTag
                // returns the first one, and each new timer replaces (and cancels) the one stored
                // in weatherCountDownTimer.
                showingLargeWx = true;
                RelativeLayout wxLayout = new RelativeLayout(mContext);
                wxLayout.setLayoutParams(params);
                wxLayout.setTag("weather_tile");

                int id = getResources().getIdentifier("wx_background_gradient","drawable", getPackageName());
                wxLayout.setBackground(ContextCompat.getDrawable(mContext,id));

                ProgressBar wxProgress = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
                RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                wxProgress.setLayoutParams(loadingParams);
                wxProgress.setTag("weather_tile_progress");
                wxLayout.addView(wxProgress);
                //add onClickListener to wx layout (start weather activity)
                wxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = MainAppDelegate.getDataSource().getHomeButtonTitle(b.getTitle());

                        ActionHandler ah = new ActionHandler(mContext);
                        Intent intent = ah.getHomeAction(b, title, trackerString);
                        startActivity(intent);
                    }
                });

                rl.addView(wxLayout);

                //set flag to start download of weather data
                weatherAdded = true;
                weatherInfoDownloaded = false;

                // Cancelling first keeps only one retry timer running when several weather tiles
                // are built in this loop.
                if (weatherCountDownTimer != null) weatherCountDownTimer.cancel();
                weatherCountDownTimer = new CountDownTimer(10000, 1) {
                    @Override
                    public void onTick(long time) {
                    }

                    @Override
                    public void onFinish() {
                        if (!weatherInfoDownloaded) {
                            startWxDownload();
                            this.start();
                        }
                    }
                }.start();
            } else { //regular home button
                ImageView iv = new ImageView(mContext);
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
                iv.setLayoutParams(params);
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                //add onClickListener to image view (for button clicked)
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title = MainAppDelegate.getDataSource().getHomeButtonTitle(b.getTitle());

                        ActionHandler ah = new ActionHandler(MainActivity.this);
                        Intent intent = ah.getHomeAction(b, title, trackerString);
                        startActivity(intent);
                    }
                });

                    // Only a headlines or PWA-headlines button at index 0 takes the stored news
                    // image; at any other position it shows its own image.
                    if (!b.getAction().equals("action_headlines") && !b.getAction().equals("action_pwa_headlines") || i != 0) { // regular image unless this is the first button and it is a news button
                        Uri url = Uri.parse(b.getImage());

                        Glide.with(mActivity)
                                .load(url)
                                .apply(new RequestOptions()
                                .placeholder(R.drawable.default_thumb))
                                .into(iv);
                    } else {
                        // first button is a news button so add the breaking news info
                        String favNewsImage = sharedPrefs.getString("home_news_image","");
                        String[] split = favNewsImage.split("\\|");
                        if (split.length > 1) {
                            title = b.getTitle();

                            Glide.with(mActivity)
                                    .load(split[1])
                                    .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_thumb))
                                    .into(iv);

                            // Same "flag|imageUrl" format as in createLayout, where only a flag of
                            // exactly "true" shows the badge.
                            showBreakingBadge = split[0].equals("true");
                        } else {
                            Glide.with(mActivity)
                                    .load(b.getImage())
                                    .apply(new RequestOptions()
                                    .placeholder(R.drawable.default_thumb))
                                    .into(iv);
                        }
                    }

                rl.addView(iv);
            }

            TextView tv = new TextView(mContext);
            tv.setText(title);
            // Capped at two lines because the 30 sp text is larger than in the portrait layout.
            tv.setMaxLines(2);
            RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv.setPadding(4,0,0,0);
            tv.setLayoutParams(tvParam);
            tv.setTextSize(30);
            tv.setTextColor(Color.WHITE);

            RelativeLayout titleBarLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            titleBarLayout.setLayoutParams(titleBarParams);
            titleBarLayout.setBackgroundColor(Color.parseColor("#88000000"));

            titleBarLayout.addView(tv);

            rl.addView(titleBarLayout);

            if (showBreakingBadge) {
                //add breaking news badge to bg image
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                ImageView badgeView = new ImageView(mContext);
                int res = getResources().getIdentifier("breaking_banner", "drawable", getPackageName());
                badgeView.setImageDrawable(ContextCompat.getDrawable(mContext, res));
                badgeView.setLayoutParams(params2);

                rl.addView(badgeView);
            }

            ll.addView(rl);

            // Pairs start at index 0 here: 0 opens "row0", 1 joins it, 2 opens "row2", and so on,
            // so an odd count leaves the last row half full.
            if (rowAdded) {
                rowAdded = false;
                LinearLayout parentLL = mainLayout.findViewWithTag("row" + (i - 1));
                if(parentLL != null) {
                    parentLL.addView(ll);
                }
            } else {
                    LinearLayout parentLL = new LinearLayout(mContext);
                    parentLL.setWeightSum(2.0f);
                    parentLL.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams tempLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The first row has no top margin, and later rows sit 16 px below the row
                    // above.
                    if(i>0){
                        tempLPs.setMargins(0,16,0,0);
                    }
                    parentLL.setLayoutParams(tempLPs);
                    parentLL.setTag("row" + i);
                    parentLL.addView(ll);
                    mainLayout.addView(parentLL);
                    rowAdded = true;
            }

            count++;
        }

        // count increments once per pass, so this compares the list size against the stored
        // masterButtonCount, as in the portrait layout.
        if (count != sharedPrefs.getInt("masterButtonCount",0)) { //if there wasn't the correct number of buttons added show an error and send user to splash screen to retry
            if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                issueLoadingAlertDialog = new AlertDialog.Builder(mActivity)
                        .setTitle("Error")
                        .setMessage("There was an issue displaying all required information.")
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                                startActivity(intent);
                                finish();
                            }
                        }).show();
            }
        }

        // weatherAdded is true when any weather tile was built; one download serves all of them,
        // filling the first tile found by its tag.
        if (weatherAdded) {
            startWxDownload();
        }
    }

    /**
     * Shows at most once per install, and only after getTags has supplied a non-null tag object;
     * it is skipped entirely for the two call letters checked below.
     */
    private void showNotificationPopupIfNeeded() {
        //check if call letters are AGGIE or GRAYDC
        if (!getString(R.string.call_letters).equals("AGGIE") && !getString(R.string.call_letters).equals("GRAYDC")) {
            // The popup needs the current tags to pre-check its boxes, so a null tagsObject means
            // no popup and the flag stays unset for a later launch.
            if (!sharedPrefs.getBoolean("noti_popup_shown1", false) && tagsObject != null) {
                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("Select Notifications");

                    final CharSequence[] notifications = {"Breaking News", "Trending", "Live Reminders", "Sports"};
                    // Parallel to the labels above: index 0 "Breaking News" maps to tag "News",
                    // index 1 "Trending" to "General", and so on, so both arrays must change
                    // together.
                    final String[] names = {"News", "General", "Live", "Sports"};
                    final boolean[] checkedNotifications = new boolean[notifications.length];
                    // A JSONException stops the remaining checks, leaving those boxes unchecked.
                    try {
                        if (tagsObject.has("News") && tagsObject.getString("News").equals("true")) {
                            checkedNotifications[0] = true;
                        }
                        if (tagsObject.has("General") && tagsObject.getString("General").equals("true")) {
                            checkedNotifications[1] = true;
                        }
                        if (tagsObject.has("Live") && tagsObject.getString("Live").equals("true")) {
                            checkedNotifications[2] = true;
                        }
                        if (tagsObject.has("Sports") && tagsObject.getString("Sports").equals("true")) {
                            checkedNotifications[3] = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each tap sends its tag at once as "true" or "false"; the Done button only
                    // closes the dialog.
                    builder.setMultiChoiceItems(notifications, checkedNotifications, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                OneSignal.sendTag(names[which], "true");
                            } else {
                                OneSignal.sendTag(names[which], "false");
                            }
                        }
                    });

                    builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The shown flag is saved as soon as the dialog opens, so closing it without
                    // changes still counts as shown.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("noti_popup_shown1", true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Chooses which zips to fetch and then either redraws from cached data or starts
     * DownloadWeatherTask. The timer and onResume call it again, so it rebuilds the location list
     * each time.
     */
    private void startWxDownload() {
        locations = MainAppDelegate.getDataSource().getAllLocations();
        // A default location from "default_zip_code" is appended when there are no saved locations
        // or GPS is off; with saved locations and GPS off it goes last, after them.
        if (locations.size() < 1 || sharedPrefs.getBoolean("gpsEnabled",false) == false) {
            String localzip = sharedPrefs.getString("default_zip_code", "");
            Locations defaultLocation = new Locations();
            defaultLocation.setPlaceID("0");
            defaultLocation.setName("Default");
            defaultLocation.setZip(localzip);
            defaultLocation.setIsGPS("false");
            locations.add(defaultLocation);
        }
        if (Math.abs(sharedPrefs.getLong("wx_updated_timestamp", 0) - System.currentTimeMillis()) < 600000) { //data is less than 10 minutes old so just use what is stored
            updateWeatherView();
        } else {
                // The zip passed here goes unused; the task reads the zips from the locations
                // field set just above.
                new DownloadWeatherTask(this).execute(locations.get(0).getZip());
        }
    }

    /**
     * Fills the first "weather_tile" from the first stored currents row: colour, location,
     * temperature, icon and, on the large tile, 24-hour max and min. It needs the tile and its
     * spinner to exist and runs on the UI thread.
     */
    private void updateWeatherView() {
        boolean celsius = false;
        if (sharedPrefs.getBoolean("celsiusEnabled", false)) {
            celsius = true;
        }
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        // findViewWithTag returns the first match, so with several weather tiles only the first
        // one is filled.
        RelativeLayout wxLL = mainLayout.findViewWithTag("weather_tile");

        ProgressBar wxProgress = wxLL.findViewWithTag("weather_tile_progress");
        wxProgress.setVisibility(View.GONE);
        // Setting this before the data check stops the retry timer even when no currents were
        // stored; the tile then keeps its gradient with the spinner hidden.
        weatherInfoDownloaded = true;

        List<WXCurrents> wxCurrentsList = MainAppDelegate.getDataSource().getWXCurrents();

        if (wxCurrentsList.size() > 0) {
            wxLL.setBackgroundColor(getWeatherBackgroundColor(wxCurrentsList.get(0).get_icon_code()));

            LinearLayout.LayoutParams theParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout theLayout = new LinearLayout(mContext);
            theLayout.setOrientation(LinearLayout.VERTICAL);
            theLayout.setPadding(10,4,10,4);
            theLayout.setLayoutParams(theParams);
            // The location line takes 1.4 of the 5 weight units and the temperature/icon row 3.6,
            // about 28% and 72% of the tile height.
            theLayout.setWeightSum(5.0f);

            float locationTextSize = 18.0f;
            float temperatureTextSize = 30.0f;
            // The large tile uses 24 sp and 48 sp instead of 18 sp and 30 sp.
            if (showingLargeWx) {
                locationTextSize = 24.0f;
                temperatureTextSize = 48.0f;
            }

            LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.4f);


            TextView locationTextView = new TextView(mContext);
            locationTextView.setMaxLines(1);
            locationTextView.setLayoutParams(locationParams);
            locationTextView.setTextColor(Color.WHITE);
            locationTextView.setText(wxCurrentsList.get(0).get_location());
            locationTextView.setTextSize(locationTextSize);

            theLayout.addView(locationTextView);

            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3.6f);

            LinearLayout bottomLL = new LinearLayout(mContext);
            bottomLL.setOrientation(LinearLayout.HORIZONTAL);
            bottomLL.setLayoutParams(bottomParams);
            bottomLL.setWeightSum(2.0f);

            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

            LinearLayout infoLL = new LinearLayout(mContext);
            infoLL.setOrientation(LinearLayout.VERTICAL);
            infoLL.setLayoutParams(infoParams);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView temperatureTextView = new TextView(mContext);
            temperatureTextView.setMaxLines(1);
            temperatureTextView.setLayoutParams(textParams);
            temperatureTextView.setTextColor(Color.WHITE);
            temperatureTextView.setTypeface(null, Typeface.BOLD);
            // The "celsiusEnabled" preference chooses between the stored C and F readings; the
            // temperature strings are shown as stored.
            if (celsius) {
                temperatureTextView.setText(String.format("%s\u00B0C", wxCurrentsList.get(0).get_temperatureC()));
            } else {
                temperatureTextView.setText(String.format("%s\u00B0F", wxCurrentsList.get(0).get_temperature()));
            }
            temperatureTextView.setTextSize(temperatureTextSize);
            temperatureTextView.setGravity(Gravity.END);

            infoLL.addView(temperatureTextView);

            if (showingLargeWx) {
                String max24hours = wxCurrentsList.get(0).get_twenty_four_hour_max();
                String min24hours = wxCurrentsList.get(0).get_twenty_four_hour_min();
                // The max and min values are shown as stored, joined as "max°F | min°F".
                String maxTempText = max24hours + "\u00B0F | " + min24hours + "\u00B0F";
                TextView maxMinTextView = new TextView(mContext);
                maxMinTextView.setMaxLines(1);
                maxMinTextView.setLayoutParams(textParams);
                maxMinTextView.setTextColor(Color.WHITE);
                maxMinTextView.setText(maxTempText);
                maxMinTextView.setTextSize(18.0f);
                maxMinTextView.setGravity(Gravity.END);

                infoLL.addView(maxMinTextView);
            }

            bottomLL.addView(infoLL);

            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

            // The "type/name" form is accepted by getIdentifier, giving for example drawable
            // wx1_32 for icon code "32".
            String resourceToLoad = "drawable/wx1_" + wxCurrentsList.get(0).get_icon_code();
            int iconId = getResources().getIdentifier(resourceToLoad, "drawable", getPackageName());
            ImageView imageView = new ImageView(mContext);
            imageView.setImageDrawable(ContextCompat.getDrawable(mContext, iconId));
            imageView.setLayoutParams(iconParams);
            int imagePadding = 8;
            imageView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);

            bottomLL.addView(imageView);

            // Top-right placement for the alert badge, which is added after the content so it
            // draws above it.
            RelativeLayout.LayoutParams alertBadgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            alertBadgeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            alertBadgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            theLayout.addView(bottomLL);

            // An earlier fill (every view after the spinner) is replaced, not stacked.
            wxLL.removeViews(1, wxLL.getChildCount() - 1);
            wxLL.addView(theLayout);

            //add severe weather badge if current severe weather
            if (!sharedPrefs.getString("weather_alert","").equals("")) {
                int alertIconId = getResources().getIdentifier("wx_alert", "drawable", getPackageName());
                ImageView alertBadgeView = new ImageView(mContext);
                alertBadgeView.setImageDrawable(ContextCompat.getDrawable(mContext, alertIconId));
                alertBadgeView.setLayoutParams(alertBadgeParams);
                alertBadgeView.setPadding(imagePadding,imagePadding,imagePadding,imagePadding);
                wxLL.addView(alertBadgeView);
            }
        }
    }

    /**
     * Inflates the home menu and hooks the search box; only a submitted query does anything.
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // Get the SearchView and set the query listener
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {

                        // The keyboard is hidden before leaving so it does not stay open over the
                        // next screen.
                        final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                        // Spaces become '+' after trimming, so " storm damage " becomes
                        // "storm+damage"; with a search URL set, the page is that URL +
                        // "storm+damage/1/".
                        String searchUrlPart = query.trim().replace(" ", "+");
                        ActionHandler ah = new ActionHandler(mContext);

                        // A configured "search_url" opens a web page; otherwise the query is
                        // handed to the native or PWA headlines search as its data.
                        if (!sharedPrefs.getString("search_url","").equals("")) {
                            Intent intent = ah.getSingleIntent("action_get_url", searchUrlPart, sharedPrefs.getString("search_url","") + searchUrlPart + "/1/", "true", "Search", wnszNum, "");
                            startActivity(intent);
                        } else {
                            Intent intent;

                            if (!sharedPrefs.getBoolean("using_pwa_headlines", false)) {
                                intent = ah.getSingleIntent("action_headlines", "Search Results", searchUrlPart, "true", "", wnszNum, trackerString);
                            } else {
                                intent = ah.getSingleIntent("action_pwa_headlines", "Search Results", searchUrlPart, "true", "", wnszNum, trackerString);
                            }

                            startActivity(intent);
                        }

                        // Returning false lets SearchView also perform its default submit action.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {

                        return false;
                    }
                });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Refresh is consumed with no action.
            case R.id.menu_refresh:
                return true;
            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Settings and inbox both use request code 1.
                startActivityForResult(intent, 1);
                return true;
            case R.id.menu_inbox:
                intent = new Intent(this, InboxView.class);
                startActivityForResult(intent, 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad view is paused with the activity.
        adView.pause();

        // Setting paused also makes the next onResume refresh the weather tile regardless of how
        // old the data is.
        paused = true;
        // The weather retry timer stops with the screen; onResume starts it again.
        if (weatherCountDownTimer != null) weatherCountDownTimer.cancel();

        // Dismissing it here keeps the dialog from outliving the window; it is not shown again on
        // resume.
        if (issueLoadingAlertDialog != null)
            issueLoadingAlertDialog.dismiss();
    }

    @Override
    protected void onResume() {
        // Resumes the ad and, when a weather tile exists, rebuilds it with a fresh spinner and
        // starts a new download if the data is over two minutes old or the screen is coming back
        // from a pause.
        super.onResume();

        //resume google ad
        adView.resume();

        LinearLayout mainLayout = findViewById(R.id.main_layout);
        if (mainLayout.findViewWithTag("weather_tile") != null) {
            // 120000 ms is two minutes; the first onResume after onCreate has paused false, so
            // only the age test applies there.
            if ((Math.abs(sharedPrefs.getLong("wx_updated_timestamp", 0) - System.currentTimeMillis()) > 120000) || paused) {
                locations.clear();
                locations = null;
                locations = MainAppDelegate.getDataSource().getAllLocations();
                // Here the default location is added only when no saved locations exist;
                // startWxDownload also adds it when GPS is off.
                if (locations.size() < 1) {
                    String localzip = sharedPrefs.getString("default_zip_code", "");
                    Locations defaultLocation = new Locations();
                    defaultLocation.setPlaceID("0");
                    defaultLocation.setName("Default");
                    defaultLocation.setZip(localzip);
                    defaultLocation.setIsGPS("false");
                    locations.add(defaultLocation);
                }

                RelativeLayout wxLL = mainLayout.findViewWithTag("weather_tile");
                // All children are removed and a new spinner is added at index 0, restoring the
                // layout updateWeatherView expects.
                wxLL.removeAllViews();

                int id = getResources().getIdentifier("wx_background_gradient", "drawable", getPackageName());
                wxLL.setBackground(ContextCompat.getDrawable(mContext, id));

                ProgressBar wxProgress = new ProgressBar(mContext,null,android.R.attr.progressBarStyle);
                RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                wxProgress.setLayoutParams(loadingParams);
                wxProgress.setTag("weather_tile_progress");
                wxLL.addView(wxProgress);

                //reset and enable wx timer
                weatherCountDownTimer.start();
                weatherInfoDownloaded = false;

                    DownloadWeatherTask downloadWXTask = new DownloadWeatherTask(this);
                    // As with startWxDownload, the task fetches every entry in the locations
                    // field, not just this zip.
                    downloadWXTask.execute(locations.get(0).getZip());
            }
        }
        // Cleared last so the check above still sees that the screen had been paused.
        paused = false;
    }

    @Override
    public void onDestroy() {
        // Clears and destroys the ad view before the activity is destroyed.
        adView.removeAllViews();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // The same two flags gate activityStop in onStop, so each started session is also stopped.
        if (!isAmazonDevice && !fromAmazonStore) {
            //Add quantcast segment for station id
            String [] segments = { "Stations." + getString(R.string.call_letters) };

            //QuantCast Session Start up
            QuantcastClient.activityStart(mContext, mActivity.getString(R.string.quantcast_api_key), null, segments);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //QuantCast Session stopped
        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks OneSignal for the current tags; the callback stores them, seeds a "News" tag when none
     * exist, and then asks for the popup on the UI thread.
     */
    public void getTags() {
        OneSignal.getTags(new OneSignal.GetTagsHandler() {
            @Override
            public void tagsAvailable(JSONObject tags) {
                tagsObject = tags;
                // With no tags, "News" is sent as "true", but tagsObject stays null, so the popup
                // is skipped on this launch.
                if (tags == null) {
                    JSONObject tempTags = new JSONObject();
                    try {
                        tempTags.put("News","true");
                        OneSignal.sendTags(tempTags);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The callback may arrive off the main thread, and building a dialog needs the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNotificationPopupIfNeeded();
                    }
                });
            }
        });
    }

    //background colour of the weather tile for the given icon code
    private int getWeatherBackgroundColor(String icon_code) {
        // Starts at the default colour rgb(51,127,235), which the first group and the default case
        // also use.
        int r = 51;
        int g = 127;
        int b = 235;
        // Each group of codes maps to one colour; for example "97" gives rgb(57,3,82) and "70"
        // gives rgb(170,171,193).
        switch (icon_code) {
            case "65":
            case "68":
            case "71":
            case "72":
            case "73":
            case "85":
            case "86": r = 51; g = 127; b = 235; break;

            case "66":
            case "67":
            case "69":
            case "75":
            case "91":
            case "92":
            case "93":
            case "94": r = 52; g = 118; b = 212; break;

            case "70":
            case "104": r = 170; g = 171; b = 193; break;

            case "74":
            case "77":
            case "79":
            case "80":
            case "81":
            case "83":
            case "88": r = 147; g = 156; b = 199; break;

            case "76":
            case "82":
            case "87":
            case "89":
            case "90": r = 81; g = 102; b = 212; break;

            case "84":
            case "95":
            case "96": r = 138; g = 140; b = 167; break;

            case "97":
            case "115": r = 57; g = 3; b = 82; break;

            case "98":
            case "99":
            case "102":
            case "103": r = 74; g = 52; b = 85; break;

            case "105":
            case "106":
            case "107":
            case "111":
            case "112": r = 56; g = 40; b = 64; break;

            case "100":
            case "101":
            case "116": r = 57; g = 56; b = 58; break;

            case "108":
            case "109":
            case "110":
            case "113":
            case "114": r = 111; g = 85; b = 123; break;

            // Any code not listed, including an empty string, keeps the default colour.
            default: r = 51; g = 127; b = 235; break;
        }

        return Color.rgb(r, g, b);
    }

    /**
     * Fetches the severe weather alert text into the "weather_alert" preference on a background
     * thread, then redraws the weather tile unless the screen is paused; DownloadWeatherTask
     * starts it when it finishes.
     */
    public static class DownloadWeatherAlertTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DownloadWeatherAlertTask(MainActivity context) {
            // Only a weak reference is kept, so a task still running does not keep a closed
            // activity in memory.
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MainActivity activity = activityReference.get();
            // With the activity gone nothing is fetched or stored, and onPostExecute also returns
            // early.
            if (activity == null) return null;
            String domainPrefix = activity.sharedPrefs.getString("domainPrefix","");
            String template = "templates/appSevereWeatherAlert";

            // The URL is the "domainPrefix" preference plus the fixed template path and an "abc"
            // query parameter.
            String severeWxURL = domainPrefix + "/" + template + "?abc=";

            Random rand = new Random();

            // nextInt(999) gives 0 to 998, so successive requests usually carry different URLs.
            int  n = rand.nextInt(999);

            severeWxURL += n;

            String result = "";

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(severeWxURL).openConnection();
                //set urlConnection properties
                urlConnection.setDoOutput(false);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                // Connection may wait 15 s and each read 10 s; on timeout or any IO error the
                // result stays empty.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                //connect
                urlConnection.connect();
                try {
                    BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                    //BufferedReader
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                    StringBuilder sb = new StringBuilder();

                    String line;
                    // readLine drops the line breaks, so a multi-line response is stored as one
                    // joined string.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    urlConnection.disconnect();
                    result = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor editor = activity.sharedPrefs.edit();

            // Responses of five characters or fewer, or any containing "DOCTYPE", such as an HTML
            // error page, clear the alert instead of storing it.
            if (result.length() > 5 && !result.contains("DOCTYPE")) {
                editor.putString("weather_alert", result);
            } else {
                editor.putString("weather_alert", "");
            }
            editor.apply();

            // The result is ignored by onPostExecute, which redraws in every case where the
            // activity still exists.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            MainActivity activity = activityReference.get();
            if (activity == null) return;
            // While paused the tile is not redrawn; onResume then starts a full refresh instead.
            if (!activity.paused) {
                activity.updateWeatherView();
            }
        }
    }

    /**
     * Replaces the stored currents, daily and hourly forecasts with fresh data for every location,
     * stamps the update time, and then starts DownloadWeatherAlertTask unless the screen is
     * paused.
     */
    public static class DownloadWeatherTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        DownloadWeatherTask(MainActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MainActivity activity = activityReference.get();
            // A collected activity stops the task here before any stored weather is deleted.
            if (activity == null) return null;

            //delete all stored weather data
            MainAppDelegate.getDataSource().deleteAllWeather();
            MainAppDelegate.getDataSource().deleteAllWeatherDaily();
            MainAppDelegate.getDataSource().deleteAllWeatherHourly();

            //add new weather data
            if (activity.locations != null) {
                // Zips are read from a copy of the activity's locations list, not from the value
                // passed to execute, so onResume replacing the list does not change this run.
                List<Locations> locations = new ArrayList<>(activity.locations);
                for (int i = 0; i < locations.size(); i++) {
                    String zip = locations.get(i).getZip();
                    JSONParser jsonParser = new JSONParser();
                    JSONObject json = null;
                    // Each location is checked separately, so pausing partway through stops the
                    // remaining fetches.
                    if (!activity.paused && MainAppDelegate.getDataSource() != null) {
                        try {
                            // The server base comes from the "weather_server" preference, falling
                            // back to the built-in default, with the location's zip added as the
                            // zip parameter.
                            json = jsonParser.parseJSON(activity.sharedPrefs.getString("weather_server","http://weather.example/") + "wsi_data_feed_json.php?zip=" + zip);

                            if (json != null) {
                                // The response must hold a "weather" object with "currents",
                                // "forecast_daily" and "forecast_hourly" arrays; a missing key
                                // throws and ends this location's parsing.
                                json = json.getJSONObject("weather");
                                //add currents
                                JSONArray theCurrents = json.getJSONArray("currents");
                                // Each currents entry becomes one row keyed by zip;
                                // updateWeatherView reads only the first row it gets back.
                                for (int j = 0; j < theCurrents.length(); j++) {
                                    JSONObject obj = theCurrents.getJSONObject(j);

                                    MainAppDelegate.getDataSource().createWeatherCurrents(
                                            zip,
                                            obj.getString("updated"),
                                            obj.getString("location"),
                                            obj.getString("temperature"),
                                            obj.getString("temperature_c"),
                                            obj.getString("dewpoint"),
                                            obj.getString("dewpoint_c"),
                                            obj.getString("rh"),
                                            obj.getString("wind_dir"),
                                            obj.getString("wind_speed"),
                                            obj.getString("wind_deg"),
                                            obj.getString("wind_gusts"),
                                            obj.getString("pressure"),
                                            obj.getString("weather"),
                                            obj.getString("sky"),
                                            obj.getString("icon_code"),
                                            obj.getString("ceiling"),
                                            obj.getString("visibility"),
                                            obj.getString("heat_index"),
                                            obj.getString("heat_index_c"),
                                            obj.getString("wind_chill"),
                                            obj.getString("wind_chill_c"),
                                            obj.getString("feels_like"),
                                            obj.getString("feels_like_c"),
                                            obj.getString("snow_depth"),
                                            obj.getString("six_hour_max"),
                                            obj.getString("twenty_four_hour_max"),
                                            obj.getString("six_hour_min"),
                                            obj.getString("twenty_four_hour_min"),
                                            obj.getString("six_hour_precip"),
                                            obj.getString("twenty_four_hour_precip"),
                                            obj.getString("temp_trend")
                                    );
                                }

                                // Daily forecasts are nested: each element of forecast_daily holds
                                // its own "forecast" array, and every entry of every inner array
                                // is stored.
                                JSONArray typeDaily = json.getJSONArray("forecast_daily");
                                for (int k = 0; k < typeDaily.length(); k++) {
                                    JSONArray theForecasts = typeDaily.getJSONObject(k).getJSONArray("forecast");
                                    for (int l = 0; l < theForecasts.length(); l++) {
                                        JSONObject obj = theForecasts.getJSONObject(l);
                                        MainAppDelegate.getDataSource().createWeatherDaily(
                                                zip,
                                                obj.getString("day_name"),
                                                obj.getString("temp_high"),
                                                obj.getString("temp_high_c"),
                                                obj.getString("temp_low"),
                                                obj.getString("temp_low_c"),
                                                obj.getString("short_phrase"),
                                                obj.getString("phrase_day"),
                                                obj.getString("phrase_night"),
                                                obj.getString("icon_code"),
                                                obj.getString("sky_code"),
                                                obj.getString("sky_text"),
                                                obj.getString("precip_chance"),
                                                obj.getString("snow_chance"),
                                                obj.getString("rh"),
                                                obj.getString("wind_speed_mph"),
                                                obj.getString("wind_speed_km"),
                                                obj.getString("wind_speed_kn"),
                                                obj.getString("wind_deg"),
                                                obj.getString("wind_dir"),
                                                obj.getString("cloud_coverage"),
                                                obj.getString("uv_index"),
                                                obj.getString("uv_description"),
                                                obj.getString("uv_warn"),
                                                obj.getString("sunrise"),
                                                obj.getString("sunset"),
                                                obj.getString("moonrise"),
                                                obj.getString("moonset"),
                                                obj.getString("moon_phase"),
                                                obj.getString("moon_phase_text"),
                                                obj.getString("sky_code_day"),
                                                obj.getString("sky_code_night"),
                                                obj.getString("precip_chance_day"),
                                                obj.getString("precip_chance_night"),
                                                obj.getString("icon_code_day"),
                                                obj.getString("icon_code_night"),
                                                obj.getString("sky_text_day"),
                                                obj.getString("sky_text_night"),
                                                obj.getString("rh_night"),
                                                obj.getString("wind_speed_mph_night"),
                                                obj.getString("wind_speed_km_night"),
                                                obj.getString("wind_speed_kn_night"),
                                                obj.getString("wind_deg_night"),
                                                obj.getString("wind_dir_night"),
                                                obj.getString("phrase_day_c"),
                                                obj.getString("phrase_night_c"),
                                                obj.getString("snow_amount_in"),
                                                obj.getString("snow_amount_cm")
                                        );
                                    }
                                }

                                // Hourly data uses the same nesting as the daily data.
                                JSONArray typeHourly = json.getJSONArray("forecast_hourly");
                                for (int k = 0; k < typeHourly.length(); k++) {
                                    JSONArray theForecasts = typeHourly.getJSONObject(k).getJSONArray("forecast");
                                    for (int l = 0; l < theForecasts.length(); l++) {
                                        JSONObject obj = theForecasts.getJSONObject(l);
                                        MainAppDelegate.getDataSource().createWeatherHourly(
                                                zip,
                                                obj.getString("valid_date_utc"),
                                                obj.getString("valid_date_local"),
                                                obj.getString("temp"),
                                                obj.getString("temp_c"),
                                                obj.getString("sky_code"),
                                                obj.getString("sky_code_ext"),
                                                obj.getString("icon_code"),
                                                obj.getString("sky_long"),
                                                obj.getString("sky_medium"),
                                                obj.getString("sky_short"),
                                                obj.getString("precip_chance"),
                                                obj.getString("snow_chance"),
                                                obj.getString("rh"),
                                                obj.getString("wind_speed_mph"),
                                                obj.getString("wind_speed_km"),
                                                obj.getString("wind_speed_kn"),
                                                obj.getString("wind_deg"),
                                                obj.getString("wind_dir"),
                                                obj.getString("heat_index"),
                                                obj.getString("heat_index_c"),
                                                obj.getString("wind_chill"),
                                                obj.getString("wind_chill_c"),
                                                obj.getString("visibility_mi"),
                                                obj.getString("visibility_km"),
                                                obj.getString("cloud_coverage"),
                                                obj.getString("dewpoint"),
                                                obj.getString("dewpoint_c"),
                                                obj.getString("uv_index"),
                                                obj.getString("uv_description"),
                                                obj.getString("uv_warn")
                                        );
                                    }
                                }

                                // The timestamp is written after each location that parsed fully,
                                // so a partial success still marks the data as fresh for the
                                // ten-minute and two-minute checks.
                                SharedPreferences.Editor editor = activity.sharedPrefs.edit();
                                editor.putLong("wx_updated_timestamp", System.currentTimeMillis());
                                editor.apply();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Returns true whether or not any fetch succeeded; onPostExecute does not look at it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            MainActivity activity = activityReference.get();
            if (activity == null) return;
            // The alert download runs only when not paused, and its completion is what fills the
            // tile after a network fetch.
            if (!activity.paused) {
                DownloadWeatherAlertTask task = new DownloadWeatherAlertTask(activity);
                task.execute();
            }
        }
    }
}
