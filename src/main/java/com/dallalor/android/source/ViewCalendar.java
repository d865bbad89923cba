/*
 * Shows a calendar of community events that opens an event list for any tapped day that has
 * events. onCreate reads the screen settings from the intent, sets the analytics screen name and
 * ad view, then starts DownloadEventsTask. That task fetches a JSON event list for path from the
 * domainPrefix server in the background, replaces the stored events with it, and on the main
 * thread calls setupCalendar. setupCalendar marks the stored event days on the calendar view for
 * up to three months ahead and starts the event list screen for each tapped event day. The paused
 * and reload flags make a download that ends during a pause run again in onResume.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCalendar extends BaseActivity {

    /**
     * Set in onPause. While true, the download task skips both the fetch and building the
     * calendar, and sets reload so that onResume downloads again.
     */
    boolean paused = false;
    /**
     * Set by onPostExecute when it finished while paused; onResume clears it and starts a new
     * download.
     */
    boolean reload = false;
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    /**
     * Sent as the path parameter of the calendar request and passed on to the event list screen.
     */
    String path;
    /**
     * After onCreate it holds the full screen name, so prefix "events" and title "Calendar" give
     * "events/Calendar", and it is passed on with tapped days.
     */
    private String trackerString = "";

    String action;
    String container;
    String title;
    private PublisherAdView adView;
    RelativeLayout adview;
    String wnszNum;
    RelativeLayout mainContainer;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_calendar, frameLayout);
        mainContainer = findViewById(R.id.main_container);

        // Check if it's Amazon device
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // Check if it was downloaded from Amazon store
        final String installer = getPackageManager().getInstallerPackageName(getPackageName());
        // The installer name is null when none is recorded, so the null test keeps
        // equalsIgnoreCase from throwing.
        fromAmazonStore = null != installer
                && installer.equalsIgnoreCase("com.amazon.venezia");

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras.getString("title");
            action = extras.getString("action");
            wnszNum = extras.getString("adzone");
            container = extras.getString("container");
            setContainer(container);
            trackerString = extras.getString("trackerString", "");
            path = extras.getString("path");
        }

        // The field starts empty, so the check still works when the intent has no extras.
        if (!trackerString.equals("")) {
            trackerString = trackerString + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        } else {
            trackerString = container + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }

        Log.e("HERE", trackerString);

        adview = findViewById(R.id.adview);
        adView = new AdViewHelper().setupAdView(adview, wnszNum, this, this, false);

        // The calendar stays behind the loading view until this download ends and setupCalendar
        // runs.
        new DownloadEventsTask(this).execute((Void) null);


        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Touches views, so it must run on the main thread; onPostExecute calls it only while the
     * activity is not paused.
     */
    private void setupCalendar() {

        final Calendar lastSelectableDay = Calendar.getInstance();
        // Upper bound of the selectable range: three months from now.
        lastSelectableDay.add(Calendar.MONTH, 3);

        List<Event> events = MainAppDelegate.getDataSource().getAllEvents();

        List<Date> eventDateList = new ArrayList<>();

        for (int i = 0; i < events.size(); i++) {
            // Event dates must match month/day/four-digit-year; a date that fails to parse is
            // logged and skipped, so that event marks no day.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            try {
                Date date = formatter.parse(events.get(i).getDate());
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // Parsed dates fall at midnight, so two events on the same day give equal Date
                // values and only one entry.
                if (!eventDateList.contains(cal.getTime())) {
                    eventDateList.add(cal.getTime());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        final List<String> eventDates = new ArrayList<>();

        for (int i = 0; i < eventDateList.size(); i++) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eventDateList.get(i));
            // Builds a per-day key from the day-of-year digits followed by the year digits, which
            // the click listener rebuilds the same way to test for events.
            eventDates.add("" + cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR));
        }

        CalendarPickerView calendar = findViewById(R.id.calendar_view);
        calendar.init(new Date(), eventDateList, new Date(), lastSelectableDay.getTime());
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                String tag = "" + cal.get(Calendar.DAY_OF_YEAR) + cal.get(Calendar.YEAR);

                // Days without events do nothing when tapped.
                if (eventDates.contains(tag)) {
                    ActionHandler intentBuilder = new ActionHandler(ViewCalendar.this);
                    // Calendar.MONTH is zero-based, so one is added; the 5th of month index 0
                    // gives 5/1 and then the year.
                    String dateStr = cal.get(Calendar.DAY_OF_MONTH) + "/" + (cal.get(Calendar.MONTH) + 1)
                            + "/" + cal.get(Calendar.YEAR);
                    Intent intent = intentBuilder.getSingleIntent("action_community_today",
                            dateStr, path, null, container, wnszNum, trackerString);
                    // Besides the day/month/year text, the screen also gets the tapped day as
                    // epoch milliseconds under date.
                    intent.putExtra("date", date.getTime());
                    startActivity(intent);
                }

            }
        });

        // Swaps the loading view for the calendar once it is filled.
        findViewById(R.id.loadingView).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.sub_container)).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        adView.pause();
        // Set before super.onPause so a download still running sees the pause and defers building
        // the calendar.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        paused = false;
        // Runs the download again that was skipped or deferred while paused.
        if (reload) {
            reload = false;
            new DownloadEventsTask(this).execute((Void) null);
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
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // Send event to Quantcast if app is downloaded not from Amazon Store
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] labels = new String[]{
                    "Stations." + getString(R.string.call_letters)
            };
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

    /**
     * Holds the activity only weakly so a finished activity can be collected; both steps stop
     * early when get returns null.
     */
    public static class DownloadEventsTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<ViewCalendar> activityReference;

        DownloadEventsTask(ViewCalendar context) {
            activityReference = new WeakReference<>(context);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // Creating JSON Parser object
            JSONParser jParser = new JSONParser();
            ViewCalendar activity = activityReference.get();
            if (activity == null) {
                return false;
            }
            SharedPreferences settings = activity.getSharedPreferences("GDM", MODE_PRIVATE);
            // The request URL is this prefix, then /templates/json_calendar_list?path= and the
            // activity's path.
            String domainPrefix = settings.getString("domainPrefix", "");

            // Creating JSON Object
            JSONObject json;
            if (!activity.paused) {
                if (MainAppDelegate.getDataSource() != null) {
                    try {
                        // Getting JSON from url
                        json = jParser.parseJSON(domainPrefix + "/templates/json_calendar_list?path=" + activity.path);

                        // Storing the data into database
                        if (json != null) {
                            // Stored events are cleared only after a reply parsed, so a failed
                            // request keeps the earlier events for the calendar.
                            MainAppDelegate.getDataSource().deleteAllEvents();
                            // Expects an events object holding an event array whose items each
                            // have title, url, location, summary, info, time and date strings; a
                            // missing field throws JSONException, leaving the events stored so far
                            // and returning false.
                            JSONArray eventArray = json.getJSONObject("events").getJSONArray("event");

                            for (int i = 0; i < eventArray.length(); i++) {
                                JSONObject elem = eventArray.getJSONObject(i);
                                MainAppDelegate.getDataSource().createEvent(
                                        elem.getString("title"),
                                        elem.getString("url"),
                                        elem.getString("location"),
                                        elem.getString("summary"),
                                        elem.getString("info"),
                                        elem.getString("time"),
                                        elem.getString("date"));
                            }
                            // True only when every event was stored.
                            return true;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            // False when paused, when there is no data source, when the reply is null or when the
            // JSON does not match.
            return false;
        }


        /**
         * The calendar is built from whatever is stored, whatever the result, so a failed download
         * still shows earlier events. While paused, onResume downloads again instead.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            ViewCalendar activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (!activity.paused) {
                activity.setupCalendar();
            } else {
                activity.reload = true;
            }
        }
    }
}
