/*
 * Downloads a JSON video playlist from a URL passed in the launching intent and shows the finished
 * videos in a RecyclerView, with inline and footer ad rows and an Outbrain footer. onCreate reads
 * the intent extras, sets the analytics screen name, builds the top ad, the layout and the
 * Outbrain request, and starts a DownloadVideosTask. When the task finishes on the main thread, it
 * hands its parsed list to showList. showList adds marker rows and then builds a new adapter,
 * click listener and grid layout manager. A swipe-to-refresh runs a new task on the same URL, and
 * the lifecycle methods pause, resume and destroy both ad views and pair Quantcast start and stop
 * calls.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.OutbrainGridView.OutbrainPopulateGridView;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewVideoPlaylistJW extends BaseActivity {

    /**
     * Read once in onCreate and reused by every swipe refresh.
     */
    String playlistURL = "";
    String title = "";
    String action = "";
    String headlinesPath = "";
    String container = "";
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    /**
     * Holds either the passed value with "/title" appended or container + "/title", and is
     * forwarded to the player screen.
     */
    private String trackerString = "";

    /**
     * Stays null until the first showList; onPostExecute uses that null to tell a first download
     * from a refresh.
     */
    LazyVideoAdapter adapter = null;
    /**
     * Kept so showList can remove the previous listener before adding a new one; otherwise each
     * refresh would stack another listener and one tap would open the player several times.
     */
    RecyclerItemClickListener clickListener;

    private PublisherAdView adView;
    // The ad in the list's footer; each showList replaces it.
    private PublisherAdView footerAdView;

    RecyclerView list;

    /**
     * Ad zone from the "adzone" extra, used for the top ad and forwarded to the player.
     */
    String wnszNum;
    RelativeLayout mainContainer, adview;
    LinearLayout subContainer;

    /**
     * Shared by showList, the click handler and the span lookup; it holds video rows plus marker
     * items titled "YieldMo" and "YieldMoFooter", so adapter positions index straight into it.
     */
    List<VideoItem> videoItemArray = new ArrayList<VideoItem>();

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Either 1 or 2; the span lookup in showList reads it to decide how wide marker rows are.
     */
    int columns = 1;

    /**
     * Created once and handed to every new adapter; it is filled only when the Outbrain request
     * succeeds, which may happen after the list is already shown.
     */
    LinearLayout outbrainLinearLayout;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.listview_news, frameLayout);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        subContainer = (LinearLayout) findViewById(R.id.sub_container);

        // Together with fromAmazonStore this gates the Quantcast calls in onStart and onStop.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");

        String appInstallerPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        // The null check matters because getInstallerPackageName returns null when no store
        // installed the app.
        fromAmazonStore = (appInstallerPackageName != null && appInstallerPackageName.equalsIgnoreCase("com.amazon.venezia"));

        // The launching intent must carry extras; getExtras returns null when it has none, and the
        // reads below need a non-null bundle.
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        action = extras.getString("action");
        wnszNum = extras.getString("adzone");
        headlinesPath = extras.getString("path");
        container = extras.getString("container");
        setContainer(container);
        // Defaults to "" so the comparison below never sees null.
        trackerString = extras.getString("trackerString", "");
        playlistURL = extras.getString("playlist");

        // For example, a passed "News" with title "Clips" gives "News/Clips"; with no passed value
        // and container "Local" it gives "Local/Clips".
        if(!trackerString.equals("")){
            trackerString = trackerString + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }else{
            trackerString = container + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }

        //Setup Adview here
        adview = (RelativeLayout) findViewById(R.id.adview);
        adView = new AdViewHelper().setupAdView(adview, wnszNum, this, this, false);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        list = (RecyclerView) findViewById(R.id.recycler_view);
        // Temporary; showList replaces it with a GridLayoutManager.
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshContentFromSwipe();
            }
        });

        final int orientation = this.getResources().getConfiguration().orientation;

        columns = 1;
        int padding = 10;

        // Example: landscape at 1200 px wide gives 1200 / 4 = 300 and padding 150 per side, so the
        // two-column grid fills the middle 900 px; the division is integer, so 1201 px also gives
        // 300.
        if (getString(R.string.device_type).equals("tablet") || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //centered grid
            columns = 2;
            float width = outMetrics.widthPixels / 4;
            padding = (int) width / 2;
        }

        // A portrait phone keeps one column and 10 px padding.
        list.setPadding(padding, 10, padding, 10);


        /* OUTBRAIN */
        outbrainLinearLayout = new LinearLayout(getBaseContext());
        LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        outbrainLinearLayout.setOrientation(LinearLayout.VERTICAL);
        outbrainLinearLayout.setBackgroundColor(Color.WHITE);
        outbrainLinearLayout.setLayoutParams(lparms);

        final OBRequest request = new OBRequest();
        request.setUrl(getSharedPreferences("GDM", MODE_PRIVATE).getString("domainPrefix", ""));
        request.setWidgetId(getResources().getString(R.string.outbrain_sdk_sectionfront));
        Outbrain.fetchRecommendations(request, new RecommendationsListener() {
            @Override
            public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse obRecResponse) {
                // Fewer than four recommendations leave the layout empty; a grid added later
                // appears wherever the layout already sits in the list.
                if (obRecResponse.getAll().size() >= 4){
                    View outbrainlayout = new OutbrainPopulateGridView().populateGridView(ViewVideoPlaylistJW.this, obRecResponse);
                    outbrainLinearLayout.addView(outbrainlayout);
                }
            }

            @Override
            public void onOutbrainRecommendationsFailure(Exception e) {
                Log.e("HERE ViewVideoPlaylistJ", "Outbrain failed to load. Exception: " + e.toString());
            }
        });

        // The download runs off the main thread, and its result reaches the UI only through
        // onPostExecute.
        DownloadVideosTask dTask = new DownloadVideosTask();
        dTask.execute(playlistURL);

        // Phones are locked to portrait, while tablets follow rotation.
        if(! getResources().getBoolean(R.bool.isTablet)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The position indexes videoItemArray, which includes marker rows; the click listener filters
     * those out before calling here.
     */
    public void showVideoOnClick(final int position) {

        VideoItem thisVideo = videoItemArray.get(position);

        Intent intent = new Intent(this, ViewVideoPlayer.class);
        intent.putExtra("container", container);
        // For example, title "Storm" with upload id "123" is sent as "Storm(video_123)".
        intent.putExtra("title", thisVideo.title + "(video_" + thisVideo.upload_id + ")");
        intent.putExtra("adzone", wnszNum);
        intent.putExtra("duration", thisVideo.duration);
        intent.putExtra("video_title", thisVideo.title);
        intent.putExtra("video_url_hd", thisVideo.video_url_hd);
        intent.putExtra("video_url_sd", thisVideo.video_url_sd);
        intent.putExtra("caption_url", thisVideo.caption_url);
        intent.putExtra("upload_id", thisVideo.upload_id);
        intent.putExtra("trackerString", trackerString);
        intent.putExtra("category", thisVideo.category);
        // Passed as the string "true", not a boolean.
        intent.putExtra("fromViewPlaylist", "true");
        intent.putExtra("publish_date", thisVideo.publish_date);
        startActivity(intent);
    }

    /**
     * A plain holder whose fields stay null unless set; marker rows set only the title.
     */
    public class VideoItem{
        public String title;
        public String thumbnail;
        public String video_url_hd;
        public String video_url_sd;
        public String caption_url;
        public String duration;
        public String upload_id;
        public String category;
        public String publish_date;
    }

    /**
     * Each instance fills its own list, so a refresh never writes into the list being shown.
     */
    public class DownloadVideosTask extends AsyncTask<String, Void, Boolean>{

        // Filled off the main thread, then put in place of the shown list.
        private final List<VideoItem> items = new ArrayList<VideoItem>();

        @Override
        protected Boolean doInBackground(String... params) {

            JSONParser parser = new JSONParser();
            String url = params[0];

            try{

                JSONObject json = parser.parseJSONGet(url);
                // A null response skips parsing and returns false.
                if (json != null) {

                    // get the array of videos
                    JSONArray videoArray = json.getJSONArray("videos");

                    // loop through all videos
                    for (int i = 0; i < videoArray.length(); i++) {

                        VideoItem newVideo = new VideoItem();
                        JSONObject t = videoArray.getJSONObject(i);

                        // Only videos in state "Ingested" or "Done" become rows. A missing key
                        // throws JSONException and stops parsing; on a first load, the rows parsed
                        // before that point are still shown.
                        if(t.getString("video_state").equals("Ingested") || t.getString("video_state").equals("Done")) {

                            JSONArray captions = t.getJSONArray("captions");
                            // If several captions are in VTT format, the last one's URL is kept.
                            for(int x=0; x<captions.length(); x++){
                                JSONObject caption = captions.getJSONObject(x);
                                if(caption.getString("format").equals("VTT")){
                                    newVideo.caption_url = caption.getString("url");
                                }
                            }

                            newVideo.title = t.getString("title");
                            newVideo.duration = t.getString("duration");
                            newVideo.publish_date = t.getString("publish_date");
                            // A max of 0 means no mp4 job has been seen yet, so a later mp4 fills
                            // both URLs again if the first one reported 0 kbps.
                            int max = 0;
                            int min = 0;
                            JSONArray embeds = t.getJSONArray("transcode_jobs");
                            for (int x = 0; x < embeds.length(); x++) {
                                JSONObject embed = embeds.getJSONObject(x);

                                //If this is a supported format:
                                if (embed.getString("format").contains("mp4")) {
                                    // The first mp4 job fills both URLs. Each later mp4 is
                                    // compared with the highest and lowest kbps so far. For
                                    // example, with kbps 800, then 2400, then 1800, then 400: 2400
                                    // sets the HD URL and 400 sets the SD URL.
                                    if(max == 0){
                                        max = Integer.parseInt(embed.getString("kbps"));
                                        min = max;
                                        newVideo.video_url_hd = embed.getString("embed_url");
                                        newVideo.video_url_sd = embed.getString("embed_url");
                                    }else{
                                        // A rate equal to the current max or min changes neither
                                        // URL.
                                        if(Integer.parseInt(embed.getString("kbps")) > max){  //Higher quality
                                            max = Integer.parseInt(embed.getString("kbps"));
                                            newVideo.video_url_hd = embed.getString("embed_url");
                                        }else if(Integer.parseInt(embed.getString("kbps")) < min){  //lower quality
                                            min = Integer.parseInt(embed.getString("kbps"));
                                            newVideo.video_url_sd = embed.getString("embed_url");
                                        }
                                    }
                                }
                            }

                            newVideo.thumbnail = t.getString("thumbnail_url");
                            newVideo.upload_id = t.getString("upload_id");
                            newVideo.category = t.getString("program");

                            // A non-empty vast_url replaces the program value, so the player's
                            // "category" extra carries one or the other.
                            if(!t.getString("vast_url").equals("")){
                                newVideo.category = t.getString("vast_url");
                            }

                            items.add(newVideo);
                        }
                    }
                    // Returns true even when no video passes the filter; the list then holds only
                    // the footer marker.
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failed refresh keeps the shown list and only stops the spinner. A failed first
            // download still runs showList, so the loading view is hidden.
            if (success || adapter == null) {
                videoItemArray = items;
                showList();
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("refresh", 0);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends marker rows to videoItemArray in place; each call gets a fresh list from a task, so
     * markers are not duplicated.
     */
    private void showList(){

        //get first ad in list
        if(videoItemArray.size() > 4){
            VideoItem yieldmo = new VideoItem();
            yieldmo.title = "YieldMo";
            videoItemArray.add(4, yieldmo);
        }

        VideoItem yieldmoFooter = new VideoItem();
        yieldmoFooter.title = "YieldMoFooter";
        videoItemArray.add(yieldmoFooter);

        // After a refresh the Outbrain footer still sits in the row of the list it replaces.
        if (outbrainLinearLayout.getParent() != null) {
            ((LinearLayout) outbrainLinearLayout.getParent()).removeView(outbrainLinearLayout);
        }

        //Following is necessary only for a footer..
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout yieldmoFooterView  = new RelativeLayout(this);
        yieldmoFooterView.setBackgroundColor(Color.WHITE);
        yieldmoFooterView.setLayoutParams(lparams);
        yieldmoFooterView.setGravity(Gravity.CENTER_HORIZONTAL);
        // The footer zone is the stored "adzone_prefix" followed by "/yieldmo/ic".
        String yfAdzone = getSharedPreferences("GDM", MODE_PRIVATE).getString("adzone_prefix", "") + "/yieldmo/ic";
        // The previous adapter's footer view is dropped, so its ad is destroyed before a new one
        // is built.
        if (footerAdView != null) footerAdView.destroy();
        footerAdView = new AdViewHelper().setupAdView(yieldmoFooterView, yfAdzone, this, this, false);

        adapter = new LazyVideoAdapter(videoItemArray, this, yieldmoFooterView, outbrainLinearLayout);

        list.setAdapter(adapter);

        list.removeOnItemTouchListener(clickListener);
        list.addOnItemTouchListener(
                clickListener = new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {

                        VideoItem thisItem = videoItemArray.get(position);

                        if(!thisItem.title.equals("YieldMo") && !thisItem.title.equals("YieldMoFooter")) {
                            showVideoOnClick(position);
                        }
                    }
                })
        );

        // With two columns, marker rows span both cells so ads take the full width, while each
        // video takes one cell; with one column every row has span 1.
        GridLayoutManager glm = new GridLayoutManager(this, columns);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(columns != 1) {
                    VideoItem thisItem = videoItemArray.get(position);
                    if (thisItem.title.equals("YieldMo") || thisItem.title.equals("YieldMoFooter")) {
                        return 2;
                    }
                }
                return 1;
            }
        });

        list.setLayoutManager(glm);

        // Only the first call changes anything visible here; later calls set the same state again.
        View loadingContainer = findViewById(R.id.loadingView);
        loadingContainer.setVisibility(View.GONE);

        subContainer.setVisibility(View.VISIBLE);


        // Stops the spinner both after a refresh and after the first load.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void refreshContentFromSwipe() {
        DownloadVideosTask dTask = new DownloadVideosTask();
        dTask.execute(playlistURL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            // Opens settings with request code 1.
            startActivityForResult(i, 1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause(){
        // The footer ad is null until the first showList, hence the check; the top ad is built in
        // onCreate.
        adView.pause();
        if (footerAdView != null) footerAdView.pause();
        super.onPause();
    }
    @Override
    protected void onResume(){
        super.onResume();
        adView.resume();
        if (footerAdView != null) footerAdView.resume();
    }
    @Override
    public void onDestroy(){
        // Clears the top ad's children before destroying it; the footer ad only needs destroy.
        adView.removeAllViews();
        adView.destroy();
        if (footerAdView != null) footerAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen view on every start, using the screen name set in onCreate.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());


        // onStop uses the same condition, so every activityStart here has a matching activityStop.
        if(!isAmazonDevice && !fromAmazonStore) {
            // The label is "Stations." followed by the app's call-letters string.
            String[] labels = {"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labels);
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        if(!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }
}
