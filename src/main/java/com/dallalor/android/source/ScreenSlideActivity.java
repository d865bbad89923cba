/*
 * Shows news stories one per page in a swipeable pager, with a banner ad, a share action and a
 * save-story menu item. onCreate chooses the story list from the launching intent: all stored
 * news, one stored story by id, or a story fetched by DownloadNotificationTask, whose
 * onPostExecute reloads it from the data source and calls setupPager. setupPager builds the
 * adapter and a page listener. On each page shown, that listener records analytics, refreshes the
 * share fields read by createShareIntent and the save item, fills the page's Outbrain block and
 * reloads the ad. The static sharedPrefs and the paused flag are shared between the activity and
 * the background task.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.OutbrainGridView.OutbrainSingletonResponse;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSlideActivity extends BaseActivity {


    /**
     * Built by AdViewHelper in onCreate, paused and resumed with the activity, destroyed in
     * onDestroy and given a fresh request on every page selection.
     */
    private PublisherAdView adView;

    /**
     * Page count returned by the adapter; only the all-news path in onCreate raises it above 1.
     */
    private int numPages = 1;
    String title;
    String action;
    String container;
    /**
     * Share fields describe the story currently shown; setupPager and onPageSelected write them,
     * and createShareIntent and the save-story item read them.
     */
    String shareID = "";
    String shareTitle = "";
    String shareSummary = "";
    String shareURL = "";
    /**
     * Static so the static DownloadNotificationTask can read it; onCreate assigns it before any
     * task is started.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Index of the page to open first; it also picks the story whose data fills the share fields
     * before any page is selected.
     */
    int startPage;
    /**
     * Set between onPause and onResume; a download that begins while this is true skips the
     * network fetch.
     */
    boolean paused = false;
    List<NewsArticle> values;
    ShareActionProvider mShareActionProvider;
    /**
     * True until the first settled onPageScrolled call forces onPageSelected for the opening page.
     */
    Boolean firstPage;
    String wnszNum;
    String summary;
    RelativeLayout adview, mainContainer;
    /**
     * Quantcast tracking in onStart and onStop runs only when neither Amazon flag is set.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    /**
     * Id of a story downloaded just for this screen; onDestroy deletes that story from the data
     * source when this is non-empty.
     */
    String singleStoryID = "";
    /**
     * Holds the fragment most recently created by the adapter, which need not be the page on
     * screen because the pager also builds neighbouring pages.
     */
    StoryPageFragment storyPageFragment;
    /**
     * Story id of the last tracked page, so a second selection of the same story, such as the
     * forced first call followed by a real one, sends no second analytics hit.
     */
    String idString = "";
    private String trackerString = "";


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_screen_slide, frameLayout);

        mainContainer = findViewById(R.id.main_container);

        // The device counts as Amazon if its manufacturer string matches, and the install counts
        // as from the Amazon store if the installer package matches; a null installer means not
        // from the store.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installer = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

        Bundle extras = getIntent().getExtras();
        String sid = "";
        // Preference file shared with the task and passed to each StoryPageFragment; it holds the
        // domain prefix, the saved-story lists and the news-update keys.
        sharedPrefs = this.getSharedPreferences("GDM", Context.MODE_PRIVATE);

        Log.e("HERE","ScreenSlideActivity - onCreate");

        if (extras != null)
        {
            // Without extras every field below keeps its default: sid and singleStoryID stay
            // empty, so all stored news is shown.
            startPage = extras.getInt("startPage", 0);
            title = extras.getString("title");
            action = extras.getString("action");
            container = extras.getString("container");
            setContainer(container);
            trackerString = extras.getString("trackerString","");
            wnszNum = extras.getString("adzone");
            if (extras.containsKey("sid"))
            {
                sid = extras.getString("sid");
                Log.e("HERE","ScreenSlideActivity - extras.containsKey sid: " + sid);
            }
            if (extras.containsKey("singleStoryID"))
            {
                singleStoryID = extras.getString("singleStoryID");
            }
        }

        adview = findViewById(R.id.adview);

        AdViewHelper adHelper = new AdViewHelper();
        adView = adHelper.setupAdView(adview, wnszNum, this, this, false);

        //check if the story has come here from the notifications
        if (sid != null) {
            // A non-empty sid can only come from extras, so extras is non-null inside this branch.
            if (!sid.equals("")) {

                // The string flag "saved" equal to "true" means the story must be fetched from the
                // server; the pager is built later, in onPostExecute.
                if (extras.getString("saved", "false").equals("true")) {

                    new DownloadNotificationTask(this).execute(sid);
                } else {
                    // numPages is left at 1 here, so only the first story returned for this id is
                    // paged.
                    values = MainAppDelegate.getDataSource().getNewsById(sid);
                    Log.e("HERE","ScreenSlideActivity - sid != null, extras.getString( == false");
                    setupPager();
                }
            } else {
                if (! singleStoryID.equals("")) {
                    // The downloaded story is deleted again in onDestroy because singleStoryID is
                    // set.
                    new DownloadNotificationTask(this).execute(singleStoryID);

                } else {
                    values = MainAppDelegate.getDataSource().getAllNews();
                    // Example: 25 stored articles give 25 pages, opened at startPage.
                    numPages = values.size();
                    setupPager();
                }
            }
        }

        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setupPager() {

        // An empty list, from a failed download or an unknown id, skips the pager and shows the
        // toast below.
        if (values.size() > 0) {

            // startPage must index into values; the share fields are filled here so sharing works
            // before the listener has fired.
            shareID = values.get(startPage).getStoryID();
            shareTitle = values.get(startPage).getTitle();
            shareSummary = values.get(startPage).getSummary();
            shareURL = values.get(startPage).getLink();

            // Instantiate a ViewPager and a PagerAdapter.
            ViewPager mPager = findViewById(R.id.pager);
            // The adapter's page count is numPages, which stays at its default of 1 unless
            // onCreate sets it to the full list size; after a download only the first loaded story
            // is paged.
            PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Setting the current item here does not itself run the listener, which is added
            // afterwards; the first-page path in onPageScrolled covers that.
            mPager.setCurrentItem(startPage);
            Log.e("HERE","ScreenSlideActivity - mPager.setCurrentItem startPage: " + startPage);

            firstPage = true;

            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    // Any scroll state change drops the cached Outbrain response, so the next
                    // selected page requests its own.
                    OutbrainSingletonResponse.Instance().setResponse(null);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                    // Force onPageSelected for the initial page so it is tracked as well
                    if (firstPage && positionOffset == 0 && positionOffsetPixels == 0) {

                        onPageSelected(position);
                        firstPage = false;
                    }
                }

                @Override
                public void onPageSelected(int position) {

                    // A position past the end of values gives the error share text instead of
                    // story data.
                    if (values.size() > position) {
                        String nativeSuffix = "";
                        if (values.get(position).checkNativeAd()) {
                            nativeSuffix = "_native";
                        }

                        if (!idString.equals(values.get(position).getStoryID())) {
                            idString = values.get(position).getStoryID();

                            // Example: trackerString "News", title "Storm" and id "123" on a
                            // native ad give "News/Storm (story_123_native)".
                            String screenName = trackerString + "/" + values.get(position).getTitle() + " (story_" + values.get(position).getStoryID() + nativeSuffix + ")";
                            Log.e("HERE", "ScreenSlideActivity - " + screenName);

                            // Native ad pages send a "native_ad" "clicked" event labelled with the
                            // story id instead of a screen view, so only regular stories set the
                            // screen name.
                            if (values.get(position).checkNativeAd()) {

                                MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("native_ad")
                                        .setAction("clicked")
                                        .setLabel(values.get(position).getStoryID())
                                        .setValue(0)
                                        .build());
                            } else {
                                MainAppDelegate.getGaTracker().setScreenName(screenName);
                                MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
                            }
                        }

                        shareID = values.get(position).getStoryID();
                        shareTitle = values.get(position).getTitle();
                        shareSummary = values.get(position).getSummary();
                        shareURL = values.get(position).getLink();

                        // The provider is null until onCreateOptionsMenu has run; before that,
                        // only the fields are updated and the menu picks them up when it is built.
                        if (mShareActionProvider != null) {
                            mShareActionProvider.setShareIntent(createShareIntent());
                        }
                    } else {
                        // Saving while this error state is set stores the "ERROR" title and an
                        // empty id.
                        shareID = "";
                        shareTitle = "ERROR";
                        shareSummary = "There was an error sharing this item. Please contact support if you notice this error often.";
                        shareURL = "";
                    }

                    // instantiateItem returns the fragment the adapter already holds for the
                    // current item, so this reaches the live page rather than making a new one.
                    StoryPageFragment pageFragment = ((StoryPageFragment)mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem()));

                    // A response cached by another page is reused; otherwise the page fetches its
                    // own.
                    if (OutbrainSingletonResponse.Instance().getResponse() == null)
                    {
                        pageFragment.requestOB();
                    } else
                    {
                        pageFragment.buildOB(OutbrainSingletonResponse.Instance().getResponse());
                    }

                    // A new ad request goes out on every selection, including the forced first
                    // one.
                    adView.loadAd(new PublisherAdRequest.Builder().build());

                }
            });
        }
        else
        {
            // Reached both when the id is unknown and when the download failed or was skipped
            // while paused.
            Toast.makeText(this, "The story you requested could not be loaded", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.story, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_share);

        // The menu resource must give menu_share a ShareActionProvider, or the cast and the next
        // call fail.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        mShareActionProvider.setShareIntent(createShareIntent());
        return true;
    }

    /**
     * Sends the title as subject and only the link as body; shareSummary is not included.
     */
    public Intent createShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.menu_save_story:

                String savedStoryTitles = "";
                String savedStoryIDs = "";

                SharedPreferences.Editor edit = sharedPrefs.edit();

                // Saved stories are two pipe-separated lists kept in step, newest first; the
                // separator is added only when a list already exists.
                if (sharedPrefs.getString("savedTitles", "").equals("")
                        && sharedPrefs.getString("savedIDs", "").equals(""))
                {
                    savedStoryTitles = shareTitle;
                    savedStoryIDs = shareID;
                }
                else
                {
                    // Example: stored "A|B" and current title "C" give "C|A|B"; saving the same
                    // story again prepends it again, with no check for duplicates.
                    savedStoryTitles = shareTitle + "|" + sharedPrefs.getString("savedTitles", "");
                    savedStoryIDs = shareID + "|" + sharedPrefs.getString("savedIDs", "");
                }

                edit.putString("savedTitles", savedStoryTitles);
                edit.putString("savedIDs", savedStoryIDs);
                edit.apply();

                Toast.makeText(this, "Story has been saved. Go to Menu - Settings - View Saved Stories to view.", Toast.LENGTH_SHORT).show();

                return true;
            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Request code 1; this class does not override onActivityResult, so the result
                // goes to the base class.
                startActivityForResult(intent, 1);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        // The flag is set before super.onPause, so a task starting its background work after this
        // point sees it.
        adView.pause();
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adView.resume();
        paused = false;
    }

    @Override
    public void onDestroy()
    {
        adView.removeAllViews();
        adView.destroy();

        // Deleting here keeps a story fetched only for this screen out of the stored news once the
        // screen closes.
        if (!singleStoryID.equals("")) MainAppDelegate.getDataSource().deleteStoryByID(singleStoryID);

        super.onDestroy();
    }

    /**
     * A pager adapter that creates a StoryPageFragment for each story, in
     * sequence.
     */
    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Log.e("HERE","ScreenSlidePagerAdapter - getItem position: " + position);
            // Each page gets its index plus the whole shared values list, so the fragment picks
            // its story from the list itself.
            storyPageFragment = (StoryPageFragment) StoryPageFragment.create(position, values, container, wnszNum, sharedPrefs, trackerString);
            return storyPageFragment;
        }

        @Override
        public int getCount() {
            // Reads numPages at call time; a later change only takes effect when the pager asks
            // the adapter again.
            return numPages;
        }
    }

    @Override
    public void onStart() {
        super.onStart();


        if (!isAmazonDevice && !fromAmazonStore) {
            // One segment, "Stations." followed by the app's call letters string, is attached to
            // the session start.
            String[] segments = {"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(this,getString(R.string.quantcast_api_key),null,segments);
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }

    /**
     * Fetches one story by id, stores it and its media lists in the data source, updates the
     * news-update preferences, then rebuilds the activity's pager on the main thread.
     */
    public static class DownloadNotificationTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Weak reference so a running download does not keep a finished activity in memory; both
         * callbacks stop if it has been cleared.
         */
        private WeakReference<ScreenSlideActivity> activityReference;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
         * background step, so the id is always present there.
         */
        private String storyID;

        DownloadNotificationTask(ScreenSlideActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            storyID = args[0];
            JSONObject json = null;
            JSONParser jParser = new JSONParser();
            // The request URL is this stored prefix followed by the template path; an unset prefix
            // leaves only the path.
            String domainPrefix = sharedPrefs.getString("domainPrefix", "");

            ScreenSlideActivity activity = activityReference.get();
            if (activity == null) {
                return false;
            }

            // While paused, or with no data source, nothing is fetched and false is returned, yet
            // onPostExecute still reloads and builds the pager.
            if (!activity.paused && MainAppDelegate.getDataSource() != null) {
                try {
                    String api = "/templates/json_headline_story?sid=" + storyID;

                    json = jParser.parseJSON(domainPrefix + api);

                    if (json != null)
                    {
                        // Missing "news" or "article" keys throw JSONException, which leads to
                        // false; articles stored before a failing field remain in the data source.
                        JSONArray articleArray = json.getJSONObject("news").getJSONArray("article");

                        // isBreaking|thumbnail of the first article
                        String currentSavedNotificationValue = "";

                        for (int i = 0; i < articleArray.length(); i++)
                        {
                            JSONObject c = articleArray.getJSONObject(i);

                            // Every article is filed under the fixed section "Headlines/top", and
                            // every listed field must be present or the loop stops with
                            // JSONException.
                            MainAppDelegate.getDataSource().createNewsArticle(c.getString("storyid"), c.getString("title"),
                                    c.getString("article"), c.getString("link"), c.getString("summary"),
                                    c.getString("date"), c.getString("placement"), c.getString("author"),
                                    c.getString("thumbnail"), c.getString("image"),
                                    c.getString("gaddress"), "Headlines/top",
                                    c.getString("hasSlideShow"), c.getString("hasVideos"),
                                    c.getString("isBreaking"), c.getString("imageshortcaption"),
                                    c.getString("hasDocs"), c.getString("hasRelated"),
                                    c.getString("hasLinks"), c.getString("showComments"),
                                    c.getString("hasFeatureImages"), c.getString("sideBar"),
                                    c.getString("embeddedHTML"), c.getString("isNativeAd"));

                            if (i == 0)
                            {
                                // Example: isBreaking "false" and thumbnail "t.jpg" give
                                // "false|t.jpg"; only the first article sets this.
                                currentSavedNotificationValue = c.getString("isBreaking") + "|" + c.getString("thumbnail");
                            }

                            // Media flags are compared as the string "true"; any other value skips
                            // that child array.
                            if (c.getString("hasSlideShow").equals("true"))
                            {
                                JSONArray slideArray = c.getJSONArray("slideshow");

                                for (int k = 0; k < slideArray.length(); k++) {

                                    JSONObject a = slideArray.getJSONObject(k);
                                    MainAppDelegate.getDataSource().addSlideImage(c.getString("storyid"),
                                            a.getString("url"), a.getString("caption"));
                                }
                            }

                            if (c.getString("hasVideos").equals("true"))
                            {
                                JSONArray videoArray = c.getJSONArray("video");

                                for (int k = 0; k < videoArray.length(); k++) {

                                    JSONObject a = videoArray.getJSONObject(k);
                                    // The category is the fallback tag; a non-empty vast_url
                                    // replaces it.
                                    String vastTag = a.getString("category");

                                    if (!a.getString("vast_url").equals(""))
                                    {
                                        vastTag = a.getString("vast_url");
                                    }

                                    MainAppDelegate.getDataSource().addVideo(c.getString("storyid"),
                                            a.getString("id"), a.getString("title"), a.getString("duration"),
                                            a.getString("hd_url"), a.getString("sd_url"),
                                            a.getString("caption_url"), vastTag,
                                            a.getString("publish_date"));
                                }
                            }

                            if (c.getString("hasDocs").equals("true"))
                            {
                                JSONArray docArray = c.getJSONArray("documents");

                                for (int k = 0; k < docArray.length(); k++) {

                                    JSONObject a = docArray.getJSONObject(k);
                                    MainAppDelegate.getDataSource().addDocument(c.getString("storyid"),
                                            a.getString("title"), a.getString("url"));
                                }
                            }

                            if (c.getString("hasRelated").equals("true"))
                            {
                                JSONArray relatedArray = c.getJSONArray("related");

                                for (int k = 0; k < relatedArray.length(); k++) {

                                    JSONObject a = relatedArray.getJSONObject(k);
                                    MainAppDelegate.getDataSource().addRelatedStory(c.getString("storyid"),
                                            a.getString("url"), a.getString("title"));
                                }
                            }

                            if (c.getString("hasLinks").equals("true"))
                            {
                                JSONArray linksArray = c.getJSONArray("links");

                                for (int k = 0; k < linksArray.length(); k++) {

                                    JSONObject a = linksArray.getJSONObject(k);

                                    MainAppDelegate.getDataSource().addLinks(c.getString("storyid"),
                                            a.getString("title"), a.getString("url"));
                                }
                            }

                            if (c.getString("hasFeatureImages").equals("true"))
                            {
                                JSONArray featureArray = c.getJSONArray("featureImages");

                                for (int k = 0; k < featureArray.length(); k++) {

                                    JSONObject a = featureArray.getJSONObject(k);
                                    MainAppDelegate.getDataSource().addFeatureImage(c.getString("storyid"),
                                            a.getString("src"), a.getString("title"), a.getString("caption"),
                                            a.getString("shortCaption"), a.getString("credit"));
                                }
                            }
                        }

                        // The literal has no "%2F", so path is always "Headlines/top".
                        String path = "Headlines/top".replace("%2F", "/");

                        SharedPreferences.Editor edit = sharedPrefs.edit();

                        edit.putString("news_updated_path", path);
                        edit.putLong("news_updated_timestamp", System.currentTimeMillis());

                        // The home image is replaced only when the stored home path equals
                        // "Headlines/top"; the default "/home/headlines" never matches.
                        if (sharedPrefs.getString("home_news_path", "/home/headlines").equals(path) && !currentSavedNotificationValue.equals(""))
                        {
                            edit.putString("home_news_image", currentSavedNotificationValue);
                        }

                        edit.apply();

                        // True means the story was stored; onPostExecute does not look at this
                        // value.
                        return true;
                    }

                } catch (JSONException e) {

                    // Parse errors are only printed, so the method falls through to false.
                    e.printStackTrace();
                }
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            ScreenSlideActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }
            // Always reloads from the data source and rebuilds the pager; an empty result ends in
            // the "could not be loaded" toast.
            activity.values = MainAppDelegate.getDataSource().getNewsById(storyID);
            activity.setupPager();

        }
    }
}
