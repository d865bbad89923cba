/*
 * Runs the startup sequence shown before the main screens. It may obtain the device's location and
 * postal code, downloads the station setup and launch info into shared preferences and the local
 * data source, then starts MainActivity or ScreenSlideActivity based on the launching intent.
 * Control flows from onCreate through the GPS prompt and permission checks to continueSetup. Its
 * first call runs CheckSetupUrlTask, which chains DownloadSetupTask and DownloadLaunchInfoTask,
 * and each task's onPostExecute sets a completion flag and calls back into the activity. launchApp
 * hands off only once both download flags are set and no interstitial is showing, while
 * currentAction lets onResume re-run the last recorded step after a pause.
 */
package com.dallalor.android.source;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location updates through updateDirectionOnObjects, the LocationHelper.ILocation
 * callback, after getUserLocation has registered the helper with this activity as listener.
 */
public class SplashScreen  extends BaseActivity implements LocationHelper.ILocation {

    /**
     * One-shot guard for launchApp: once set, later calls that pass the readiness checks do
     * nothing, so the next screen is started at most once per instance.
     */
    boolean launchedAppFlag = false;
    /**
     * False until the first continueSetup call, which starts CheckSetupUrlTask; every later call
     * goes straight to launchApp instead of re-running the setup chain.
     */
    boolean continuedSetupFlag = false;

    /**
     * Set in onCreate. When any of these three flags is true, Quantcast tracking is skipped and
     * updateDirectionOnObjects fetches the zip code through downloadText instead of saving the
     * geocoded location itself.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    boolean isBlackBerry = false;

    /**
     * Static so the static task classes can reach it: CheckSetupUrlTask chooses the value and
     * DownloadSetupTask downloads from it when it runs.
     */
    private static String setupURL = "";
    /**
     * Copied from the call_letters string resource in onCreate; CheckSetupUrlTask lower-cases it
     * to build the default setup file URL, so it has to be set before that task runs.
     */
    private static String callletters;
    /**
     * Guard shared by showHomeActivity and showNotificationActivity so that only one of them
     * starts a screen. onResume clears it and onDestroy sets it, so task callbacks arriving after
     * destruction start nothing.
     */
    private boolean showHomescreen = false;
    /**
     * Set by the task callbacks, or directly by finishSetup when there is no headline path;
     * launchApp requires both to be true.
     */
    private boolean launchInfoDownloaded = false;
    private boolean setupInfoDownloaded = false;
    /**
     * True from the moment an interstitial is shown until it is closed; launchApp does nothing
     * while it is set.
     */
    private boolean showingAd = false;
    /**
     * Name of the last completed setup step, written by the task callbacks; onResume switches on
     * it to pick up from that step. Empty until the first callback.
     */
    private String currentAction = "";

    protected Boolean mRequestingLocationUpdates;
    /**
     * Static, so both survive across instances of this activity within one process. IndexGPS
     * counts finished 30-second location timers; FoundGPS is set once a location arrives or the
     * user cancels the retry dialog, and onResume stops requesting location once it is true.
     */
    private static int IndexGPS = 0;
    private static Boolean FoundGPS = false;
    /**
     * The "GDM" preferences file opened in onCreate; it holds the GPS answers and every setting
     * written by the setup, launch-info and notification tasks.
     */
    private SharedPreferences sharedPrefs;
    LocationManager service;
    private LocationHelper locationHelper;
    /**
     * Deadline for a location update: on finish it may call locationError. Cancelled when an
     * update arrives and in onPause, onStop and onDestroy.
     */
    private CountDownTimer countDownTimer;
    private Context context;
    private Activity activity;
    /**
     * Keeps only the first-run GPS prompt, so onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * Cleared after the first loadInterstitialAd attempt, so each activity instance makes at most
     * one ad request.
     */
    private Boolean showInterstitialAd = true;

    /**
     * Looks up the zip code for a latitude and longitude
     */
    static class downloadText extends AsyncTask<String, String, String> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<SplashScreen> activityReference;

        /**
         * Background lookup of a zip code for a latitude and longitude, used by
         * updateDirectionOnObjects when one of the device or store flags is set. The activity is
         * held weakly; doInBackground reads its sharedPrefs and onPostExecute calls its
         * continueSetup.
         */
        downloadText(SplashScreen context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... params) {

            String lat = params[0];
            String lon = params[1];

            HttpClient httpclient = new DefaultHttpClient();
            // The weather server comes from the weather_server preference saved by setup, with a
            // built-in default before any setup; getzip.php is appended directly, so the stored
            // value is expected to end with '/'.
            String weatherServer = activityReference.get().sharedPrefs.getString("weather_server", "http://weather.newsapp.example/");

            // Coordinates are appended exactly as given by Double.toString; e.g. lat 44.1 and lon
            // -93.9 produce the query lat=44.1&lng=-93.9.
            HttpGet httpget = new HttpGet(weatherServer+"getzip.php?lat="+lat+"&lng="+lon);

            BasicResponseHandler handler = new BasicResponseHandler();
            String result = null;
            // BasicResponseHandler returns the body as a string and throws an IOException subclass
            // for a non-2xx status; on any IOException result stays null, and that null is what
            // onPostExecute stores as the zip.
            try {
                result = httpclient.execute(httpget, handler);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Releases the client's connections whether or not the request succeeded.
            httpclient.getConnectionManager().shutdown();

            return result;

        }

        /**
         * Replaces the single Current Location row with the downloaded zip, then calls
         * continueSetup; updateDirectionOnObjects has already called continueSetup once before
         * this finishes, so this call normally goes to launchApp.
         */
        protected void onPostExecute(String result) {
            MainAppDelegate.getDataSource().deleteCurrentLocation();
            MainAppDelegate.getDataSource().addLocation("1","Current Location", result,"true");
            activityReference.get().continueSetup();
        }
    }


    /**
     * AsyncDownloadNotificationTask class
     */
    public static class DownloadNotificationTask extends AsyncTask<String, Void, Boolean> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<SplashScreen> activityReference;

        /**
         * Downloads the headline story for a notification's sid and path, rebuilds the local
         * article tables from it, then opens the story pager. Started by showHomeActivity with
         * params {sid, path}; holds the activity weakly.
         */
        DownloadNotificationTask(SplashScreen context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            String sid = params[0];
            String path = params[1];
            String urlString = "";

            JSONParser jParser = new JSONParser();
            // domainPrefix is saved by DownloadSetupTask; before any setup it is empty and the
            // request URL is only the template path.
            String domainPrefix = activityReference.get().sharedPrefs.getString("domainPrefix", "");

            // With no data source nothing is fetched and the task returns false.
            if (MainAppDelegate.getDataSource() != null) {
                try {
                    urlString = domainPrefix+"/templates/json_headline_story?sid="+sid;
                    JSONObject json = jParser.parseJSON(urlString);
                    // A null parse result skips all work and returns false, so the tables are only
                    // cleared once a document has arrived.
                    if (json != null) {

                            // <editor-fold desc="Delete tables for updated content">
                            // delete all news articles, photos, and videos tables to get ready for the update
                            MainAppDelegate.getDataSource().deleteAllNewsArticles();
                            // All article-related tables are emptied before parsing begins; if
                            // "news", "article" or a required field is then missing, the
                            // JSONException stops the task with only the rows inserted so far, and
                            // it returns false.
                            MainAppDelegate.getDataSource().deleteSlideShows();
                            MainAppDelegate.getDataSource().deleteVideos();
                            MainAppDelegate.getDataSource().deleteDocuments();
                            MainAppDelegate.getDataSource().deleteRelatedStories();
                            MainAppDelegate.getDataSource().deleteLinks();
                            MainAppDelegate.getDataSource().deleteFeatureImages();
                            // </editor-fold>

                            // <editor-fold desc="array of news articles">
                            // get news array
                            JSONObject contentObject = json.getJSONObject("news");
                            // Every article field is read with getString, so a missing key throws
                            // and aborts the remaining articles while those already inserted stay
                            // in the tables.
                            JSONArray jsonArray = contentObject.getJSONArray("article");
                            // Set from the first article only, as isBreaking and thumbnail joined
                            // by '|': e.g. "true" and "a.jpg" give "true|a.jpg". It therefore
                            // stays empty only when the article array is empty.
                            String headlineImage = "";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                MainAppDelegate.getDataSource().createNewsArticle(
                                        jsonObj.getString("storyid"),
                                        jsonObj.getString("title"),
                                        jsonObj.getString("article"),
                                        jsonObj.getString("link"),
                                        jsonObj.getString("summary"),
                                        jsonObj.getString("date"),
                                        jsonObj.getString("placement"),
                                        jsonObj.getString("author"),
                                        jsonObj.getString("thumbnail"),
                                        jsonObj.getString("image"),
                                        jsonObj.getString("gaddress"),
                                        path,
                                        jsonObj.getString("hasSlideShow"),
                                        jsonObj.getString("hasVideos"),
                                        jsonObj.getString("isBreaking"),
                                        jsonObj.getString("imageshortcaption"),
                                        jsonObj.getString("hasDocs"),
                                        jsonObj.getString("hasRelated"),
                                        jsonObj.getString("hasLinks"),
                                        jsonObj.getString("showComments"),
                                        jsonObj.getString("hasFeatureImages"),
                                        jsonObj.getString("sideBar"),
                                        jsonObj.getString("embeddedHTML"),
                                        jsonObj.getString("isNativeAd")
                                );
                                if (i == 0) {
                                    headlineImage = jsonObj.getString("isBreaking")+"|"+jsonObj.getString("thumbnail");
                                }

                                // get the photos for this article
                                if (jsonObj.getString("hasSlideShow").equals("true")) {
                                    // Child arrays are read only when the matching has* flag is
                                    // exactly the string "true", and each child row is keyed by
                                    // the parent's storyid.
                                    JSONArray photoArray = jsonObj.getJSONArray("slideshow");
                                    for (int p = 0; p < photoArray.length(); p++) {
                                        JSONObject photoObj = photoArray.getJSONObject(p);
                                        MainAppDelegate.getDataSource().addSlideImage(jsonObj.getString("storyid"),
                                                photoObj.getString("url"),
                                                photoObj.getString("caption"));
                                    }
                                }

                                // get the videos for this article
                                if (jsonObj.getString("hasVideos").equals("true")) {
                                    JSONArray videoArray = jsonObj.getJSONArray("video");
                                    for (int v = 0; v < videoArray.length(); v++) {
                                        JSONObject videoObj = videoArray.getJSONObject(v);
                                        String cat = videoObj.getString("category");
                                        String vast_url;
                                        // An empty vast_url falls back to the video's category:
                                        // e.g. vast_url "" and category "news" store "news" in the
                                        // vast_url column.
                                        if (!videoObj.getString("vast_url").equals("")){ vast_url = videoObj.getString("vast_url");}
                                        else { vast_url = cat;}
                                        MainAppDelegate.getDataSource().addVideo(jsonObj.getString("storyid"),
                                                videoObj.getString("id"),
                                                videoObj.getString("title"),
                                                videoObj.getString("duration"),
                                                videoObj.getString("hd_url"),
                                                videoObj.getString("sd_url"),
                                                videoObj.getString("caption_url"),
                                                vast_url,
                                                videoObj.getString("publish_date"));
                                    }
                                }

                                // get the documents for this article
                                if (jsonObj.getString("hasDocs").equals("true")) {
                                    JSONArray docsArray = jsonObj.getJSONArray("documents");
                                    for (int d = 0; d < docsArray.length(); d++) {
                                        JSONObject docObj = docsArray.getJSONObject(d);
                                        MainAppDelegate.getDataSource().addDocument(jsonObj.getString("storyid"),
                                                docObj.getString("title"),
                                                docObj.getString("url"));
                                    }
                                }

                                // get the related stories for this article
                                if (jsonObj.getString("hasRelated").equals("true")) {
                                    JSONArray relatedArray = jsonObj.getJSONArray("related");
                                    for (int r = 0; r < relatedArray.length(); r++) {
                                        JSONObject relatedObj = relatedArray.getJSONObject(r);
                                        MainAppDelegate.getDataSource().addRelatedStory(jsonObj.getString("storyid"),
                                                relatedObj.getString("url"),
                                                relatedObj.getString("title"));
                                    }
                                }

                                // get the links for this article
                                if (jsonObj.getString("hasLinks").equals("true")) {
                                    JSONArray linkArray = jsonObj.getJSONArray("links");
                                    for (int l = 0; l < linkArray.length(); l++) {
                                        JSONObject linkObj = linkArray.getJSONObject(l);
                                        MainAppDelegate.getDataSource().addLinks(jsonObj.getString("storyid"),
                                                linkObj.getString("title"),
                                                linkObj.getString("url"));
                                    }
                                }

                                //get the feature images for this article
                                if(jsonObj.getString("hasFeatureImages").equals("true")) {
                                    JSONArray imageArray = jsonObj.getJSONArray("featureImages");
                                    for(int f = 0; f < imageArray.length(); f++) {
                                        JSONObject featureImgObj = imageArray.getJSONObject(f);

                                        MainAppDelegate.getDataSource().addFeatureImage(
                                                jsonObj.getString("storyid"),
                                                featureImgObj.getString("src"),
                                                featureImgObj.getString("title"),
                                                featureImgObj.getString("caption"),
                                                featureImgObj.getString("shortCaption"),
                                                featureImgObj.getString("credit")
                                        );
                                    }
                                }
                            }
                            // </editor-fold>

                            // <editor-fold desc="Update preferences">
                            // update preferences
                            SharedPreferences.Editor editor = activityReference.get().sharedPrefs.edit();
                            // Decodes only encoded slashes: "%2Fhome%2Fheadlines" is stored as
                            // "/home/headlines".
                            editor.putString("news_updated_path", path.replace("%2F", "/"));
                            editor.putLong("news_updated_timestamp", System.currentTimeMillis());

                            // set the home headline image url and is_breaking flag
                            String homeHeadlinePath = activityReference.get().sharedPrefs.getString("home_news_path", "/home/headlines");
                            // Compares the path as received, before the %2F replacement, and keeps
                            // the stored home_news_image when headlineImage is empty, that is when
                            // no articles arrived.
                            if (homeHeadlinePath.equals(path)){
                                if (!headlineImage.equals("")) { editor.putString("home_news_image", headlineImage); }
                            }
                            // apply updates the in-memory preferences immediately and writes them
                            // to disk in the background.
                            editor.apply();
                            // </editor-fold>

                            return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        /**
         * Ignores the result: whether or not the download succeeded, it records the step and opens
         * the story pager through showNotificationActivity.
         */
        protected void onPostExecute(Boolean result) {
            activityReference.get().currentAction = "show_notification";
            activityReference.get().showNotificationActivity();
        }
    }

    /**
     * AsyncDownloadLaunchInfoTask class
     */
    public static class DownloadLaunchInfoTask extends AsyncTask<Void, Void, Boolean> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<SplashScreen> activityReference;

        /**
         * Fetches the pipe-separated launch info text and saves the headline image and closings
         * flag to preferences. Run by finishSetup when a home_news_path is known, and by
         * CheckSetupUrlTask alongside DownloadSetupTask when an earlier setup is stored. Holds the
         * activity weakly.
         */
        DownloadLaunchInfoTask(SplashScreen context) {
            this.activityReference = new WeakReference<>(context);
        }


        @Override
        protected Boolean doInBackground(Void... ignored) {

            // <editor-fold desc="Try to download the app launch info">
            String domainPrefix = activityReference.get().sharedPrefs.getString("domainPrefix", "");
            SharedPreferences.Editor editor = activityReference.get().sharedPrefs.edit();
            String resultString = "";

            try {
                // The URL is relative to the domainPrefix saved by setup.
                URL url = new URL(domainPrefix+"/templates/appLaunchInfo");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                // Read and connect timeouts of 10 s and 15 s bound how long launch can wait here;
                // a timeout is an IOException and leaves resultString empty.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.connect();

                try {
                    // read the launch info response
                    InputStream inStream = new BufferedInputStream(conn.getInputStream());
                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inStream) );
                    String line;
                    StringBuilder result = new StringBuilder();
                    // readLine strips line breaks, so a multi-line body is joined into one string
                    // with no separators.
                    while((line = bufferedReader.readLine()) != null) {
                        result.append(line);
                    }
                    conn.disconnect();
                    resultString = result.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            // </editor-fold>

            // <editor-fold desc="Parse and save the launch info">
            String homeHeadlinesURLPath = "";
            String hasClosings = "closings_false";

            // Expects three or more '|' fields. For "img|1|closings_true" homeHeadlinesURLPath
            // becomes "img|1" and hasClosings "closings_true"; with fewer fields, including an
            // empty body that splits into one empty part, both keep their defaults and
            // has_closings is saved as "false".
            String[] parts = resultString.split("\\|");
            if (parts.length > 2) {
                homeHeadlinesURLPath = parts[0]+"|"+parts[1];
                hasClosings = parts[2];
            }

            // Case-insensitive substring test; Locale.ENGLISH keeps the lower-casing independent
            // of the device locale.
            if (hasClosings.toLowerCase(Locale.ENGLISH).contains("closings_true")) { editor.putString("has_closings", "true"); }
            else { editor.putString("has_closings", "false"); }

            // Records a news refresh at the root path with the current time, regardless of whether
            // the download succeeded.
            editor.putString("news_updated_path", "/");
            editor.putLong("news_updated_timestamp", System.currentTimeMillis());

            // set the headline image url
            editor.putString("home_news_image", homeHeadlinesURLPath.trim());
            editor.apply();
            // </editor-fold>

            return true;
        }

        /**
         * Records the step and sets launchInfoDownloaded before calling launchApp, which still
         * waits for setupInfoDownloaded and for any showing ad.
         */
        protected void onPostExecute(Boolean result) {
            if (activityReference.get() != null) {
                activityReference.get().currentAction = "finish_story_image";
                activityReference.get().launchInfoDownloaded = true;
                activityReference.get().launchApp();
            }
        }
    }



    /**
     * AsyncDownloadSetupTask class
     */
    public static class DownloadSetupTask extends AsyncTask<Void, Void, Boolean> {
        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<SplashScreen> activityReference;

        /**
         * Downloads the station setup JSON from setupURL and rebuilds preferences, home buttons,
         * container buttons and banners from it; the callback then moves on to finishSetup. Holds
         * the activity weakly.
         */
        DownloadSetupTask (SplashScreen context) {
            this.activityReference = new WeakReference<>(context);
        }

        /**
         * Returns true after a full parse or a null parse result, false on a JSONException or with
         * no data source; onPostExecute does not look at the value.
         */
        @SuppressLint("ApplySharedPref")
        @Override
        protected Boolean doInBackground(Void... ignored) {

            JSONParser jParser = new JSONParser();

            if (MainAppDelegate.getDataSource() != null) {
                try {
                    // setupURL has to be chosen by CheckSetupUrlTask before this runs; the static
                    // value is read at execution time.
                    JSONObject json = jParser.parseJSON(setupURL);
                    if (json != null) {

                            // <editor-fold desc="Clear the local data from table">
                            activityReference.get().sharedPrefs.getAll().clear();

                            // delete all home and container buttons
                            MainAppDelegate.getDataSource().deleteAllHomeButtons();
                            // Home buttons, container buttons and banners are all deleted before
                            // new rows are parsed, so a failure part way through leaves those
                            // tables partly filled or empty.
                            MainAppDelegate.getDataSource().deleteAllButtons();
                            MainAppDelegate.getDataSource().deleteAllBanners();
                            // </editor-fold>

                            // <editor-fold desc="Save preferences from setup">
                            JSONObject setupObject = json.getJSONObject("setup");

                            // process the settings array
                            JSONArray settingsArray = setupObject.getJSONArray("settings");
                            // Keys read with a plain getString, such as domain, ad_callletters,
                            // default_zip_code, theme and termsofuse, throw JSONException when
                            // missing; that ends the task before editor.apply below, so none of
                            // this loop's preference changes are saved.
                            SharedPreferences.Editor editor = activityReference.get().sharedPrefs.edit();
                            for (int sa = 0; sa < settingsArray.length(); sa++) {
                                JSONObject jsonObj = settingsArray.getJSONObject(sa);
                                // isNull is true for an absent key as well as a JSON null, so
                                // these optional values are skipped either way and any stored
                                // value remains.
                                if (!jsonObj.isNull("setup_url")) { editor.putString("setup_url", jsonObj.getString("setup_url")); }
                                editor.putString("domain", jsonObj.getString("domain"));
                                if (!jsonObj.isNull("ym_template_id")) { editor.putString("ym_template_id", jsonObj.getString("ym_template_id")); }

                                String domainPrefix = "";
                                // domainPrefix stays empty when the key is absent, and that empty
                                // value is then used to build search_url below.
                                if (jsonObj.has("domainPrefix")){
                                    if (jsonObj.getString("domainPrefix") != null) {
                                        domainPrefix = jsonObj.getString("domainPrefix");
                                        editor.putString("domainPrefix", domainPrefix);
                                    }
                                }

                                if (jsonObj.has("station_callletters")){
                                    if (jsonObj.getString("station_callletters") != null) {
                                        editor.putString("station_callletters", jsonObj.getString("station_callletters"));
                                        // Only the call letters keyc and wwny get a search URL,
                                        // built as this entry's domainPrefix plus "/search/";
                                        // every other station stores an empty search_url.
                                        if(jsonObj.getString("station_callletters").equals("keyc") || jsonObj.getString("station_callletters").equals("wwny")) {
                                            editor.putString("search_url", domainPrefix+"/search/");
                                        } else {
                                            editor.putString("search_url", "");
                                        }
                                    }
                                }

                                editor.putString("ad_callletters", jsonObj.getString("ad_callletters"));
                                editor.putString("default_zip_code", jsonObj.getString("default_zip_code"));
                                if (!jsonObj.isNull("static_radar_image")) { editor.putString("static_radar_image", jsonObj.getString("static_radar_image")); }
                                editor.putString("adzone_prefix", jsonObj.getString("adzone_prefix"));
                                editor.putString("default_adzone", jsonObj.getString("default_adzone"));
                                editor.putString("widget_path", jsonObj.getString("widget_path"));
                                editor.putString("home_news_path", jsonObj.getString("home_news_path"));
                                editor.putString("closings_url", jsonObj.getString("closings_url"));
                                editor.putString("sports_server", jsonObj.getString("sports_server"));
                                editor.putString("weather_server", jsonObj.getString("weather_server"));
                                editor.putString("closings_server", jsonObj.getString("closings_server"));
                                // The server key google_maps_api_android is saved under the
                                // shorter preference key google_maps_api.
                                if (!jsonObj.isNull("google_maps_api_android")) { editor.putString("google_maps_api", jsonObj.getString("google_maps_api_android")); }
                                editor.putString("vast_url_live", jsonObj.getString("vast_url_live"));
                                editor.putString("theme", jsonObj.getString("theme"));
                                editor.putString("nav_color", jsonObj.getString("nav_color"));
                                editor.putString("enable_interstitial", jsonObj.getString("enable_interstitial"));

                                String termsOfUse = "";
                                String privacyPolicy = "";

                                termsOfUse = jsonObj.getString("termsofuse");
                                // termsofuse is required, but an empty value leaves any previously
                                // stored preference in place; privacypolicy follows the same rule
                                // and may also be absent.
                                if (!termsOfUse.isEmpty()) {
                                    editor.putString("termsofuse", termsOfUse);
                                }

                                if (jsonObj.has("privacypolicy")) {
                                    privacyPolicy = jsonObj.getString("privacypolicy");
                                    if (!privacyPolicy.isEmpty()) {
                                        editor.putString("privacypolicy", privacyPolicy);
                                    }
                                }

                                String analyticsID = "";
                                String weatherAppID = "";
                                String analyticsTabletID = "";

                                // Each optional ID is written only when present and non-empty;
                                // otherwise the previously stored value, if any, is kept.
                                if (jsonObj.has("ga_android_id")) {
                                    analyticsID = jsonObj.getString("ga_android_id");
                                    if (!analyticsID.isEmpty()) {
                                        editor.putString("ga_android_id", analyticsID);
                                    }

                                }

                                if (jsonObj.has("ga_android_tablet_id")) {
                                    analyticsTabletID = jsonObj.getString("ga_android_tablet_id");
                                    if (!analyticsTabletID.isEmpty()) {
                                        editor.putString("ga_android_tablet_id", analyticsTabletID);
                                    }

                                }

                                if (jsonObj.has("weather_app_android")) {
                                    weatherAppID = jsonObj.getString("weather_app_android");
                                    if (!weatherAppID.isEmpty()) {
                                        editor.putString("weather_app_android", weatherAppID);
                                    }
                                }
                            }
                            // Commits the whole settings batch at once, only after every entry has
                            // been read without an exception.
                            editor.apply();
                            // </editor-fold>

                            // <editor-fold desc="Save buttons from home screen">
                            // get the home screen pages array
                            JSONArray pagesArray = setupObject.getJSONArray("homescreen");

                            // Only the first home button whose action_v2 is a headlines action is
                            // checked; if that one is the PWA variant, using_pwa_headlines is set
                            // true. Nothing here ever sets it false, so a stored true persists.
                            boolean headlineButtonFound = false;
                            for (int p = 0; p < pagesArray.length(); p++) {
                                JSONObject pageObj = pagesArray.getJSONObject(p);

                                // get buttons array
                                JSONArray buttonArray = pageObj.getJSONArray("buttons");

                                // Written once per page, so after the loop it holds the button
                                // count of the last page rather than a total: pages with 6 and 4
                                // buttons leave 4.
                                activityReference.get().sharedPrefs.edit().putInt("masterButtonCount", buttonArray.length()).apply();

                                for (int b = 0; b < buttonArray.length(); b++) {
                                    JSONObject buttonObj = buttonArray.getJSONObject(b);
                                    String categories = "";
                                    String station = "";
                                    // data and extra are optional and stored as categories and
                                    // station; title, image and adzone are required and throw when
                                    // missing.
                                    if (buttonObj.has("data")) {
                                        categories = buttonObj.getString("data");
                                    }
                                    if (buttonObj.has("extra")) {
                                        station = buttonObj.getString("extra");
                                    }
                                    String action = "";
                                    if (buttonObj.has("action_v2")) {
                                        action = buttonObj.getString("action_v2");
                                        if (!headlineButtonFound) {
                                            if (buttonObj.getString("action_v2").equals("action_pwa_headlines") || buttonObj.getString("action_v2").equals("action_headlines")) {
                                                if (buttonObj.getString("action_v2").equals("action_pwa_headlines")) {
                                                    // editor was already applied above; this apply
                                                    // commits the new boolean on its own.
                                                    editor.putBoolean("using_pwa_headlines", true).apply();
                                                }
                                                headlineButtonFound = true;
                                            }
                                        }
                                    }
                                    MainAppDelegate.getDataSource().createHomeButton(buttonObj.getString("title"),
                                            categories,
                                            station,
                                            buttonObj.getString("image"),
                                            action,
                                            buttonObj.getString("adzone")
                                    );
                                }
                            }
                            //</editor-fold>

                            // <editor-fold desc="Save containers with buttons">
                            // process the containers array
                            JSONArray containerArray = setupObject.getJSONArray("container");
                            // For container buttons every field is optional and defaults to an
                            // empty string, except tempdata for gallery actions.
                            for (int ca = 0; ca < containerArray.length(); ca++) {
                                JSONObject jsonObj = containerArray.getJSONObject(ca);
                                JSONArray buttonArray = jsonObj.getJSONArray("buttons");

                                for (int b = 0; b < buttonArray.length(); b++) {
                                    JSONObject buttonObj = buttonArray.getJSONObject(b);
                                    String data = "";
                                    if (buttonObj.has("data")) {
                                        data = buttonObj.getString("data");
                                    }
                                    String extra = "";
                                    if (buttonObj.has("extra")) {
                                        extra = buttonObj.getString("extra");
                                    }
                                    String action = "";
                                    if (buttonObj.has("action_v2")) {
                                        action = buttonObj.getString("action_v2");
                                        // For video and image gallery actions, data is replaced by
                                        // tempdata, which must then be present.
                                        if (buttonObj.getString("action_v2").equals("action_video_gallery") || buttonObj.getString("action_v2").equals("action_image_gallery")){
                                            data = buttonObj.getString("tempdata");
                                        }
                                    }
                                    String title = "";
                                    if (buttonObj.has("title")) { title = buttonObj.getString("title"); }
                                    String container = "";
                                    // The container's own title is stored on each of its buttons.
                                    if (jsonObj.has("title")) { container = jsonObj.getString("title"); }
                                    String adzone = "";
                                    if (buttonObj.has("adzone")) { adzone = buttonObj.getString("adzone"); }

                                    MainAppDelegate.getDataSource().createButton(title, data, extra, action, container, adzone);
                                }
                            }
                            // masterContainerCount is the number of containers the data source
                            // reports after insertion, not the length of the JSON container array.
                            List<String> listContainer = MainAppDelegate.getDataSource().getAllContainers();
                            activityReference.get().sharedPrefs.edit().putInt("masterContainerCount", listContainer.size()).apply();
                            // </editor-fold>

                            // <editor-fold desc="Save banners">
                            // get the banners array
                            JSONArray bannersArray = setupObject.getJSONArray("banners");

                            // Every banner field, including the schedule dates, times and days, is
                            // required and stored as the raw string.
                            for (int k = 0; k < bannersArray.length(); k++) {
                                JSONObject bannerObj = bannersArray.getJSONObject(k);

                                MainAppDelegate.getDataSource().createBanner(bannerObj.getString("id"),
                                        bannerObj.getString("image"),
                                        bannerObj.getString("image2x"),
                                        bannerObj.getString("image_land"),
                                        bannerObj.getString("image_land2x"),
                                        bannerObj.getString("link"),
                                        bannerObj.getString("module"),
                                        bannerObj.getString("type"),
                                        bannerObj.getString("startDate"),
                                        bannerObj.getString("endDate"),
                                        bannerObj.getString("startTime"),
                                        bannerObj.getString("endTime"),
                                        bannerObj.getString("days"));

                            }
                            // </editor-fold>

                    }
                    // Reached both after a full parse and when parseJSON returned null.
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Sets setupInfoDownloaded regardless of the task result, so a failed setup download
            // still lets launch proceed with whatever preferences are already stored.
            if (activityReference.get() != null) {
                activityReference.get().setupInfoDownloaded = true;
                activityReference.get().currentAction = "finish_setup";
                activityReference.get().finishSetup();
            }
        }
    }


    /**
     * AsyncCheckSetupUrlTask class
     */
    public static class CheckSetupUrlTask extends AsyncTask<Void, Void, Boolean> {

        // Weak references will still allow the Activity to be garbage-collected
        private WeakReference<SplashScreen> activityReference;

        /**
         * Chooses setupURL and starts the setup downloads; run once, from the first continueSetup
         * call. Holds the activity weakly.
         */
        CheckSetupUrlTask (SplashScreen context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... ignored) {
            // Starts from the per-station default file, built from the lower-cased call letters,
            // and keeps it unless a stored setup_url answers a HEAD request with 200.
            setupURL = "https://data.newsapp.example/Apps/setup_" + callletters.toLowerCase(Locale.ENGLISH) + ".txt";
            if (MainAppDelegate.getDataSource() != null) {
                try {
                    if (activityReference.get().sharedPrefs.getAll().containsKey("setup_url")) {
                        if (!activityReference.get().sharedPrefs.getString("setup_url", "").isEmpty()) {
                            String sURL = activityReference.get().sharedPrefs.getString("setup_url", "");
                            HttpURLConnection connection = (HttpURLConnection) new URL(sURL).openConnection();
                            // HEAD checks that the stored URL answers without downloading the
                            // body; any status other than 200, or an IOException, keeps the
                            // default.
                            connection.setRequestMethod("HEAD");
                            int responseCode = connection.getResponseCode();
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                setupURL = activityReference.get().sharedPrefs.getString("setup_url", "");
                                return true;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The background result is not used. Only when an earlier setup saved a non-empty
            // domain and home_news_path are both downloads started, running in that order on
            // AsyncTask's default serial executor. Every other branch resets setupURL to the
            // call-letters default, replacing a stored URL chosen above, and starts only the setup
            // download; launch info then follows from finishSetup.
            if (activityReference.get().sharedPrefs.getAll().containsKey("domain")) {
                if (!activityReference.get().sharedPrefs.getString("domain", "").isEmpty()) {
                    if (activityReference.get().sharedPrefs.getAll().containsKey("home_news_path")) {
                        if (!activityReference.get().sharedPrefs.getString("home_news_path", "").isEmpty()) {
                            new DownloadSetupTask(activityReference.get()).execute();
                            new DownloadLaunchInfoTask(activityReference.get()).execute();
                        } else { setupURL = "https://data.newsapp.example/Apps/setup_" + callletters.toLowerCase(Locale.ENGLISH) + ".txt"; new DownloadSetupTask(activityReference.get()).execute(); }
                    } else { setupURL = "https://data.newsapp.example/Apps/setup_" + callletters.toLowerCase(Locale.ENGLISH) + ".txt"; new DownloadSetupTask(activityReference.get()).execute(); }
                } else { setupURL = "https://data.newsapp.example/Apps/setup_" + callletters.toLowerCase(Locale.ENGLISH) + ".txt"; new DownloadSetupTask(activityReference.get()).execute(); }
            } else { setupURL = "https://data.newsapp.example/Apps/setup_" + callletters.toLowerCase(Locale.ENGLISH) + ".txt"; new DownloadSetupTask(activityReference.get()).execute(); }
        }
    }


    /**
     * Sends a screen view for the screen name set in onCreate, then starts Quantcast with the
     * label "Stations." plus the call_letters resource unless one of the three device flags is
     * set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // report the screen view to Analytics
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        if(!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            String[] labels = new String[1];
            labels[0] = "Stations." + getString(R.string.call_letters);
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labels);
        }
    }

    /**
     * Sets up preferences, orientation, status bar and the location helper, starts the
     * interstitial load, then either asks about GPS on first run or follows the stored answer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        WeakReference<Context> contextWeakReference = new WeakReference<>(this);
        // context and activity both end up as this activity instance; activity is what the dialogs
        // and screen starts use throughout.
        this.context = contextWeakReference.get();
        if(this.context != null) {
            this.activity = (Activity) this.context;
        }

        //force portrait mode for phones
        Resources res = getResources();
        // Any device_type value other than "tablet" locks the screen to portrait.
        if(!res.getString(R.string.device_type).equals("tablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // set the screen name for Analytics
        MainAppDelegate.getGaTracker().setScreenName("Splash Screen");

        // These flags must be set before onStart and onResume read them. An os.name of "qnx" sets
        // isBlackBerry, and requireNonNull throws if that property is absent.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");
        String opSystem = System.getProperty("os.name");
        isBlackBerry = Objects.requireNonNull(opSystem).equalsIgnoreCase("qnx");


        mRequestingLocationUpdates = false;
        // get a reference to the shared preferences
        int mode = Activity.MODE_MULTI_PROCESS | Activity.MODE_PRIVATE;
        // All setup values in this class are written to and read from this one preferences file.
        sharedPrefs = getSharedPreferences("GDM", mode);

        // get the call letters
        callletters = getString(R.string.call_letters);

        // create the location helper
        this.locationHelper = new LocationHelper(this.context, this);

        // nav_color is an "R,G,B" string saved by setup, white before the first setup; spaces are
        // removed before splitting.
        String nav_colors = sharedPrefs.getString("nav_color", "255,255,255");
        String[] Nav_RGB_colors = nav_colors.replace(" ", "").split(",");

        //Set the statusbar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar gets the navigation color darkened to 80%: "255,255,255" gives
            // rgb(204,204,204) and "100, 50, 0" gives (80,40,0). Fewer than three parts or a
            // non-numeric part throws here.
            window.setStatusBarColor(Color.rgb((int)(0.8*Integer.parseInt(Nav_RGB_colors[0])), (int)(0.8*Integer.parseInt(Nav_RGB_colors[1])), (int)(0.8*Integer.parseInt(Nav_RGB_colors[2]))));
        }

        // The ad is prepared on a worker thread; loadInterstitialAd posts the actual loadAd call
        // back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                loadInterstitialAd();
            }
        }.start();


        // gps_asked is false only until the prompt is first shown, so it appears once; afterwards
        // the stored gpsEnabled answer decides whether location is checked or setup continues
        // directly.
        if (!sharedPrefs.getBoolean("gps_asked", false)) {
            alertGPS(sharedPrefs);
        } else {
            if (sharedPrefs.getBoolean("gpsEnabled", false)) { checkGPSEnabled(); }
            else { continueSetup(); }
        }
    }

    /**
     * Asks once whether to use GPS. gps_asked is saved before anything else, so the prompt is not
     * repeated even if the user leaves without answering. With no location service or no GPS
     * provider, gpsEnabled is saved false and setup continues without asking.
     */
    private void alertGPS(SharedPreferences sharedPrefs) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("gps_asked", true);
        editor.apply();

        LocationManager locationManager = ( LocationManager ) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // setCancelable(false) forces a choice between the two buttons, each of which
                // moves the flow on.
                if (!isFinishing() && !isDestroyed()) {
                    mAlertDialog = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage("Would you like to enable GPS?")
                            .setPositiveButton("Enable",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            // Saves the choice before checkGPSEnabled, which may
                                            // reset it to false if the user then declines the
                                            // settings prompt.
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putBoolean("gpsEnabled", true);
                                            editor.apply();
                                            checkGPSEnabled();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            //add preferences for no location on device
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putBoolean("gpsEnabled", false);
                                            editor.apply();

                                            continueSetup();
                                        }
                                    }).setTitle("Enable GPS?").show();
                }
            } else {
                //add preferences for no location on device
                editor.putBoolean("gpsEnabled", false);
                editor.apply();
                continueSetup();
            }
        } else {
            //add preferences for no location on device
            editor.putBoolean("gpsEnabled", false);
            editor.apply();
            continueSetup();
        }
    }

    /**
     * Continues only if GPS or network location is on; with both off it offers the location
     * settings screen. Choosing Yes leaves the flow to onResume, which on return finds gpsEnabled
     * still true and restarts the permission or location step.
     */
    private void checkGPSEnabled() {
        service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // check if enabled and if not send user to the GPS settings Activity
        if (service != null) {
            if (!service.isProviderEnabled(LocationManager.GPS_PROVIDER) && !service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    new AlertDialog.Builder(activity)
                            .setMessage("GPS is disabled on your device. Would you like to go to your settings to enable it now?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Toast.makeText(activity, "Please enable GPS in your device settings.", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //add preferences for no location on device
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putBoolean("gpsEnabled", false);
                                    editor.apply();

                                    continueSetup();
                                }
                            })
                            .setTitle("Enable GPS?")
                            .show();
                }
            } else {
                // At least one provider is on, so the runtime permission is the next gate.
                checkUserPermissions();
            }
        } else { continueSetup(); }
    }

    /**
     * From Build.VERSION_CODES.M dangerous permissions are granted at run time: without fine
     * location it requests it with code 0, otherwise it starts location directly. The rationale
     * toast appears only when the platform reports that the user declined before. Below that level
     * permissions are granted at install, so location starts at once.
     */
    private void checkUserPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Explain to the user why we need the location
                    Toast.makeText(context, "Enable location access for weather information in your area.", Toast.LENGTH_LONG).show();
                }

                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            } else {
                getUserLocation();
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                    // Explain to the user why we need Internet access
                    Toast.makeText(context, "It is important that the app has Internet permission..", Toast.LENGTH_LONG).show();
                }

                // Request code 1 is handled in onRequestPermissionsResult exactly like code 0.
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 1);
            }
        } else {
            getUserLocation();
        }
    }

    /**
     * Registers for location updates and arms a 30-second timer, whose 5-second ticks are ignored,
     * as the deadline for an update; updateDirectionOnObjects cancels it. Any previous timer is
     * cancelled first, so repeated calls from onResume or the retry button keep a single timer.
     */
    private void getUserLocation() {
        // Recreated here because onPause, onStop and a timeout set the helper to null.
        if(locationHelper == null) {
            locationHelper = new LocationHelper(this.context, this);
        }

        locationHelper.register();

        if (countDownTimer != null) { countDownTimer.cancel(); }
        countDownTimer = new CountDownTimer(30000, 5000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {

                // IndexGPS is static and never reset in this class, so it counts timeouts across
                // instances. The timer restarts only when this is exactly the fourth timeout and
                // no location was found; every other case stops updates and shows the retry
                // dialog. E.g. a first timeout takes IndexGPS from 0 to 1 and goes straight to
                // locationError.
                IndexGPS++;
                if (IndexGPS == 4 && !FoundGPS) { this.start(); }
                else {
                    locationHelper.unregister();
                    locationHelper = null;
                    locationError();
                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Both request codes behave alike: granted starts location; denied, or cancelled with empty
     * arrays, saves gpsEnabled false and continues setup without location. Other codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getUserLocation();
                } else {
                    //add preferences for no location on device
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("gpsEnabled", false);
                    editor.apply();

                    continueSetup();
                }
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getUserLocation();
                } else {
                    //add preferences for no location on device
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("gpsEnabled", false);
                    editor.apply();

                    continueSetup();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Called from many paths: GPS refusal, permission denial, after a location update, from
     * downloadText and from the retry dialog's Cancel. Only the first call starts
     * CheckSetupUrlTask; later ones try launchApp, which ignores calls made before both downloads
     * are done.
     */
    private void continueSetup() {
        // check the setup url on the first call, afterwards just launch
        if(!continuedSetupFlag) {
            continuedSetupFlag = true;
            CheckSetupUrlTask checkSetupUrlTask = new CheckSetupUrlTask(SplashScreen.this);
            checkSetupUrlTask.execute();
        } else {
            launchApp();
        }
    }

    /**
     * Runs on the worker thread started in onCreate. Unless enable_interstitial is something other
     * than "1" (the default before setup), it builds an ad and shows it as soon as it loads.
     * showingAd blocks launchApp while the ad is up and is cleared on close; launchApp is not
     * called from here, so the next launch attempt comes from onResume or a task callback.
     */
    private void loadInterstitialAd() {
        String enableInterstitial = sharedPrefs.getString("enable_interstitial", "1");
        if(enableInterstitial.equals("1") && showInterstitialAd) {
            final PublisherInterstitialAd mInterstitialAd = new PublisherInterstitialAd(context);
            if (mInterstitialAd.getAdUnitId() == null) {
                // The unit ID is adzone_prefix plus "/interstitial"; e.g. a prefix "/123/abc"
                // gives "/123/abc/interstitial".
                String adUnitIntAd = sharedPrefs.getString("adzone_prefix", "") + "/interstitial";
                mInterstitialAd.setAdUnitId(adUnitIntAd);
            }

            final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {

                            if (mInterstitialAd.isLoaded()) {
                                showingAd = true;
                                mInterstitialAd.show();
                            }
                    }

                    @Override
                    public void onAdClosed() {
                        showingAd = false;
                    }
                });

                // loadAd is posted to the UI thread because this method runs on a worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        mInterstitialAd.loadAd(adRequest);
                    }
                });
            }
            // Cleared even when the activity was finishing and no request was made, so each
            // instance tries at most once.
            showInterstitialAd = false;
        }
    }

    /**
     * Reads home_news_path after the setup task has written it. With a path, launch info is
     * downloaded and its callback attempts launch; without one, launch info counts as done and
     * launch is attempted at once.
     */
    private void finishSetup() {
        // check if we have a path for the head lines
        String homeNewsPath = sharedPrefs.getString("home_news_path", "");
        if (!homeNewsPath.equals("")) {
            DownloadLaunchInfoTask downloadLaunchInfoTask = new DownloadLaunchInfoTask(SplashScreen.this);
            downloadLaunchInfoTask.execute();

        } else {
            launchInfoDownloaded = true;
            launchApp();
        }
    }

    /**
     * Resume step for "finish_story_image"; it passes to finishClosings, which only calls
     * launchApp, so resuming re-checks the launch conditions.
     */
    private void finishStoryImage() {
        finishClosings();
    }


    private void finishClosings() {
        launchApp();
    }


    /**
     * Starts the next screen only when setup and launch info are both downloaded and no
     * interstitial is showing; launchedAppFlag makes this happen once per instance, so callers can
     * invoke it at any time.
     */
    private void launchApp() {
        if (launchInfoDownloaded && setupInfoDownloaded && !showingAd) {
            if (!launchedAppFlag) {
                launchedAppFlag = true;
                showHomeActivity();
            }
        }
    }

    /**
     * Chooses the next screen from the launching intent. A data URI opens MainActivity with a menu
     * name; extras with sid and path open ScreenSlideActivity; extras marked onesignaldata pass
     * sid, st and mn to MainActivity; otherwise MainActivity opens with any menu name and
     * container. A second call returns early until onResume clears showHomescreen.
     */
    private void showHomeActivity() {
        if (!showHomescreen) { showHomescreen = true; }
        else { return; }

        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        Intent launchActivity;

        String sid = "";
        String path = "";
        String st = "";
        String menuName = "";
        String menuContainer = "";
        String pushTitle = "";
        String pushText = "";
        int pos = 0;
        int fromOnesignal = 0;
        int fromNotification = 0;
        if (extras != null) {
            // sid plus path marks a notification launch; fromNotification is checked before
            // fromOnesignal below, so it wins when both are set.
            if (extras.containsKey("sid") && extras.containsKey("path")) {
                sid = extras.getString("sid");
                path = extras.getString("path");
                fromNotification = 1;
            }

            // "true".equals handles a missing or null value without throwing.
            if (extras.containsKey("onesignaldata") && "true".equals(extras.getString("onesignaldata"))) {
                // flag for data sent by OneSignal
                fromOnesignal = 1;
                if (extras.containsKey("sid")) {
                    sid = extras.getString("sid");
                }
                if (extras.containsKey("st")) {
                    st = extras.getString("st");
                }
                if (extras.containsKey("mn")) {
                    menuName = extras.getString("mn");
                }
                if (extras.containsKey("mc")) {
                    menuContainer = extras.getString("mc");
                }
                if (extras.containsKey("pushTitle")) {
                    pushTitle = extras.getString("pushTitle");
                }
                if (extras.containsKey("pushText")) {
                    pushText = extras.getString("pushText");
                }
            }
        }

        //Flag for URL loading
        try {
            // For a scheme-specific part "//host/page?mn=weather&x=1" the query is
            // "mn=weather&x=1" and menuName becomes "weather"; only the first pair's value is
            // used, whatever its key. With no '?' or no value after '=', the indexing throws, the
            // catch below swallows it, and the normal launch path runs.
            Uri data = myIntent.getData();
            if (data != null) {
                String s = data.getSchemeSpecificPart();
                if (s != null) {
                    String query = s.split("\\?")[1];
                    String[] pairs = query.split("&");
                    menuName = pairs[0].split("=")[1];
                    if (menuName.equals("")) {
                        launchActivity = new Intent(this, MainActivity.class);
                        activity.startActivity(launchActivity);
                        activity.finish();
                    } else {
                        // MainActivity acts on "mn" only behind the push flag, as for a push.
                        sharedPrefs.edit().putBoolean("cameFromPushFlag", true).apply();
                        launchActivity = new Intent(this, MainActivity.class);
                        launchActivity.putExtra("mn", menuName);
                        activity.startActivity(launchActivity);
                        activity.finish();
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // always add these from sent notifications
        launchActivity = new Intent(this, MainActivity.class);
        // put any push notification data into intent
        if ( pushTitle != null && (!pushTitle.equals("")) ) { launchActivity.putExtra("pushTitle",pushTitle); }
        if ( pushText != null && (!pushText.equals("")) ) { launchActivity.putExtra("pushText",pushText); }
        // add sid if starting with sid
        if ( sid != null && (!sid.equals("")) ) {
            launchActivity.putExtra("sid", sid);

            // This path discards the MainActivity intent built above, including pushTitle,
            // pushText and sid, and opens ScreenSlideActivity at the extras' pos value (0 when
            // absent) with the default adzone.
            if (fromNotification != 0) {
                launchActivity = new Intent(this, ScreenSlideActivity.class);
                launchActivity.putExtra("startPage", extras.getInt("pos", pos));
                launchActivity.putExtra("container", "");
                launchActivity.putExtra("adzone", sharedPrefs.getString("default_adzone", ""));
                activity.startActivity(launchActivity);
                activity.finish();
            } else if (fromOnesignal != 0) {
                if (st != null && (!st.equals(""))) {
                    launchActivity.putExtra("st", st);
                }
                if (menuName != null && (!menuName.equals(""))) {
                    launchActivity.putExtra("mn", menuName);
                }
                activity.startActivity(launchActivity);
                activity.finish();
            } else {
                // Any other sid launch first downloads the story; DownloadNotificationTask then
                // opens the pager through showNotificationActivity.
                String[] params = {sid, path};
                DownloadNotificationTask downloadNotificationTask = new DownloadNotificationTask(SplashScreen.this);
                downloadNotificationTask.execute(params);
            }
        }
        // put any menuName into intent
        else if (menuName != null && (!menuName.equals(""))) {
            // mc is passed only together with a non-empty mn.
            launchActivity.putExtra("mn", menuName);
            if (menuContainer != null && (!menuContainer.equals(""))) { launchActivity.putExtra("mc", menuContainer); }
            activity.startActivity(launchActivity);
            activity.finish();
        } else {
            activity.startActivity(launchActivity);
            activity.finish();
        }
    }

    /**
     * Opens the story pager at page 0 with no container and the default adzone, then finishes this
     * activity. Returns without action if showHomescreen is already set; onResume clears that flag
     * and, with currentAction "show_notification", calls this again.
     */
    private void showNotificationActivity() {
        if (!showHomescreen) { showHomescreen = true; }
        else { return; }
        Intent openNotificationActivity = new Intent(this, ScreenSlideActivity.class);
        openNotificationActivity.putExtra("startPage", 0);
        openNotificationActivity.putExtra("container","");
        openNotificationActivity.putExtra("adzone", sharedPrefs.getString("default_adzone",""));
        activity.startActivity(openNotificationActivity);
        activity.finish();
    }


    /**
     * Stops location updates and the deadline timer while the activity is not in front; onResume
     * restarts them through getUserLocation if location is still wanted.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationHelper != null) {
            locationHelper.unregister();
            locationHelper = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        showHomescreen = false; // reset this from any notification activity pause
        // Start listener for Quantcast
        if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            QuantcastClient.activityStart(this);
        }

        // Decides whether location work is still pending. With gpsEnabled and no location yet,
        // updates or the permission request are restarted and nothing else happens in this call;
        // otherwise the saved step is resumed.
        boolean gpsEnabled = sharedPrefs.getBoolean("gpsEnabled", false);
        boolean launchApp = false;

        // From Build.VERSION_CODES.M the fine-location permission decides between starting updates
        // and asking again; below that, only gpsEnabled and FoundGPS matter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && gpsEnabled && !FoundGPS) {
                getUserLocation();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && gpsEnabled && !FoundGPS) {
                checkUserPermissions();
            } else {
                launchApp = true;
            }
        } else {
            if (!gpsEnabled || FoundGPS) {
                launchApp = true;
            } else {
                getUserLocation();
            }
        }

        if (launchApp) {
            // currentAction is empty until a task callback records a step, so the resume right
            // after onCreate just calls launchApp, which does nothing before both downloads
            // finish.
            if (!currentAction.equals("")) {
                switch (currentAction) {
                    case "finish_setup":
                        finishSetup();
                        break;
                    case "finish_story_image":
                        finishStoryImage();
                        break;
                    case "finish_closings":
                        finishClosings();
                        break;
                    case "show_notification":
                        showNotificationActivity();
                        break;
                }
            } else {
                launchApp();
            }
        }
    }

    /**
     * Pairs with onStart's Quantcast start and releases location updates and the timer, as onPause
     * does.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(!isAmazonDevice && !fromAmazonStore && !isBlackBerry) {
            QuantcastClient.activityStop();
        }

        if (locationHelper != null) {
            locationHelper.unregister();
            locationHelper = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

    }

    /**
     * Dismisses the GPS prompt if still showing and releases location resources. Setting
     * showHomescreen true makes later task callbacks return from showHomeActivity and
     * showNotificationActivity without starting anything.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAlertDialog != null) { if (mAlertDialog.isShowing()) {mAlertDialog.dismiss();} }

        if (locationHelper != null) {
            locationHelper.unregister();
            locationHelper = null;
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        showHomescreen = true;
    }

    /**
     * Called with each location update. It sets FoundGPS, cancels the timeout, geocodes the
     * location and takes the first postal code among up to 10 addresses near the first result.
     * Without the device flags it saves accuracy, coordinates, time and the zip; with them it
     * passes the coordinates to downloadText. Any exception, such as get(0) on an empty list,
     * shows the retry dialog, and continueSetup runs at the end in every case.
     */
    @Override
    public void updateDirectionOnObjects(Location mCurrentLocation) {
        String zip = "";
        Geocoder gcd = new Geocoder(this.context);
        FoundGPS = true;
        if (countDownTimer != null) { countDownTimer.cancel(); }
        try {
            List<Address> addresses;
            addresses = gcd.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1);
            double lat = addresses.get(0).getLatitude();
            double lng = addresses.get(0).getLongitude();

            List<Address> addresses2 = Objects.requireNonNull(gcd.getFromLocation(lat, lng, 10));
            // Stops at the first address that has a postal code; each address without one before
            // it calls locationError.
            for (Address adr : addresses2) {
                if (adr.getPostalCode() != null) {
                    zip = adr.getPostalCode();
                    break;
                } else { locationError(); }
            }

            if (!isAmazonDevice && !fromAmazonStore && !isBlackBerry ) {
                //Save Accuracy
                sharedPrefs.edit().putString("location_accuracy", mCurrentLocation.getAccuracy()+"").apply();

                //Save Longitude and Latitude
                if (lng == 0) { locationError(); }
                else {
                    // Stored as decimal strings, and only for a non-zero longitude: a longitude of
                    // exactly 0 is treated as a failed lookup and shows the retry dialog instead.
                    sharedPrefs.edit().putString("location_longitude", Double.toString(lng)).apply();
                    sharedPrefs.edit().putString("location_latitude", Double.toString(lat)).apply();
                }
                // Seconds since the epoch, from integer division of the millisecond clock by 1000,
                // widened to float for storage.
                sharedPrefs.edit().putFloat("location_time", System.currentTimeMillis() / 1000).apply();

                // Without a zip the existing Current Location row is left unchanged and the retry
                // dialog appears.
                if (!zip.isEmpty()) {
                    MainAppDelegate.getDataSource().deleteCurrentLocation();
                    MainAppDelegate.getDataSource().addLocation("1", "Current Location", zip,"true");
                } else { locationError(); }
            } else {
                if (lng == 0) { locationError();}
                else {
                    // downloadText stores the zip and calls continueSetup again when it finishes.
                    String[] params = {Double.toString(lat), Double.toString(lng)};
                    new downloadText(this).execute(params);
                }
            }
        } catch (Exception e) { e.printStackTrace(); locationError();}
        // Runs even after locationError has opened its dialog, so setup proceeds while the retry
        // question is still on screen.
        continueSetup();
    }

    /**
     * Shows a Retry/Cancel dialog if the activity is still alive. Retry restarts getUserLocation;
     * Cancel sets FoundGPS, saves gpsEnabled false so later starts skip location, and continues
     * setup. The dialog is shown through runOnUiThread, so this can be called from the timer or a
     * worker path as well as the UI thread.
     */
    private void locationError() {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Build alert dialog to ask the user to retry getting the location
            final AlertDialog.Builder userMessageBuilder = new AlertDialog.Builder(activity);
            userMessageBuilder.setTitle("Error");
            userMessageBuilder.setMessage("There was an error getting your location. Please contact support if problem continues. Would you like to try again?");
            userMessageBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { getUserLocation(); }
            });
            userMessageBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // FoundGPS being true also stops onResume from restarting location for the
                    // rest of the process.
                    FoundGPS = true;
                    sharedPrefs.edit().putBoolean("gpsEnabled", false).apply();
                    continueSetup();
                }
            });

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            userMessageBuilder.show();
                        }
                    });
                }
            });
        }
    }
}
