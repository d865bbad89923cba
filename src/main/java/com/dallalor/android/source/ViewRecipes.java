/*
 * Shows a list of recipes for a placement path or a search query in a RecyclerView, together with
 * a banner ad, an inline ad card and a block of recommendations. onCreate reads the launch extras
 * and then does one of two things: it shows what the local data source already holds, or it starts
 * DownloadRecipesTask. That task fetches JSON, replaces the stored recipes, slideshows and videos,
 * and records the path and time in the "GDM" preferences. showList then reads every recipe back
 * from the data source and builds the adapter, the click handling and the grid layout. The paused
 * and listPending flags defer showing a download that finished while paused, and stored data for
 * another path, or older than ten minutes, triggers a new download.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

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

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewRecipes extends BaseActivity {

    RecyclerView list;
    LazyRecipeAdapter adapter = null;
    RecyclerItemClickListener clickListener;
    private PublisherAdView adView;

    String title;
    String action;
    String wnszNum;
    String container;
    /**
     * Sent as the placement to the list endpoint, or holds the search keywords after a search; it
     * is compared with the stored "recipes_updated_path" to decide whether the stored rows belong
     * to this screen.
     */
    String headlinesPath = "/home/headlines";
    /**
     * Static so that the static DownloadRecipesTask can read it; onCreate assigns it before any
     * task is started.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Set in onPause and cleared in onResume; the task reads it both to skip the network and to
     * defer showList.
     */
    boolean paused = false;
    /**
     * Marks that onPause ran, so onResume runs the staleness check only when returning, not on the
     * first resume after onCreate.
     */
    boolean sentToBg = false;
    boolean listPending = false;
    /**
     * Switches the task to the search endpoint and stops showList from adding the ad card and the
     * recommendations.
     */
    boolean isSearch = false;
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
    RelativeLayout mainContainer, adview;
    LinearLayout subContainer, outbrainLinearLayout;
    private String trackerString = "";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One column by default, two on tablets or in landscape; both the grid manager and the span
     * lookup read it.
     */
    int columns = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.listview_news, frameLayout);

        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        subContainer = (LinearLayout) findViewById(R.id.sub_container);

        // If either this manufacturer check or the installer check below is true, onStart and
        // onStop skip the measurement calls.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installerPackage != null && installerPackage.equalsIgnoreCase("com.amazon.venezia");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("title");
            action = extras.getString("action");
            wnszNum = extras.getString("adzone");
            headlinesPath = extras.getString("path");
            container = extras.getString("container");
            setContainer(container);
            // The empty default means the equals check below does not meet null when the extra is
            // absent.
            trackerString = extras.getString("trackerString", "");

            String s = extras.getString("search");
            if (Objects.equals(s, "true")) {
                isSearch = true;
            }
        }

        // The screen name is the passed-in tracker prefix plus the title, or the container plus
        // the title when no prefix came in. For example, container "food" and title "Dinner" give
        // "food/Dinner". The result is also passed on to the slideshow.
        if (!trackerString.equals("")) {
            trackerString = trackerString + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        } else {
            trackerString = container + "/" + title;
            MainAppDelegate.getGaTracker().setScreenName(trackerString);
        }

        sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);

        AdViewHelper avh = new AdViewHelper();
        adview = (RelativeLayout) findViewById(R.id.adview);
        // Kept in a field because onPause, onResume and onDestroy pause, resume and destroy this
        // banner.
        adView = avh.setupAdView(adview, wnszNum, this, this, false);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        list = (RecyclerView) findViewById(R.id.recycler_view);

        // A linear manager gives the list a layout before any data exists; showList later replaces
        // it with a grid manager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        list.setHasFixedSize(true);

        //setup swipe layout
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContentFromSwipe();
            }
        });

        //check for tablet or landscape mode. 2 columns and yieldmo card look better
        Configuration configuration = this.getResources().getConfiguration();
        int orientation = configuration.orientation;
        int screenPadding = 10;

        if (getString(R.string.device_type).equals("tablet") || orientation == Configuration.ORIENTATION_LANDSCAPE) {

            columns = 2;
            // Centres two columns in the middle three quarters of the screen: a width of 1200 px
            // gives 1200/4/2 = 150 px on each side.
            screenPadding = (metrics.widthPixels / 4) / 2;
        }

        list.setPadding(screenPadding, 10, screenPadding, 10);

        // The download is skipped only when the stored path equals this one and the store time is
        // under 600000 ms (10 minutes) ago. On a first run the timestamp default of 0 makes
        // timePassed huge, so a download starts. Math.abs makes a clock set backwards count by its
        // distance as well.
        if (!sharedPrefs.getString("recipes_updated_path", "/home/headlines").equals(headlinesPath)) {
            new DownloadRecipesTask(ViewRecipes.this).execute(headlinesPath);

        } else {
            long timePassed = Math.abs(sharedPrefs.getLong("recipes_updated_timestamp", 0) - System.currentTimeMillis());
            if (timePassed < 1000 * 60 * 10) {
                showList();

            } else {
                new DownloadRecipesTask(ViewRecipes.this).execute(headlinesPath);
            }
        }

        // Phones are locked to portrait, so the landscape branch above applies only where rotation
        // is allowed.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * i must be an index among the stored recipes, without the inserted ad card; the click
     * listener in showList adjusts positions before calling here.
     */
    public void showRecipeOnClick(int i) {
        Intent slideShowIntent = new Intent(this, RecipeSlideActivity.class);
        slideShowIntent.putExtra("startPage", i);
        slideShowIntent.putExtra("container", container);
        slideShowIntent.putExtra("title", title);
        slideShowIntent.putExtra("adzone", wnszNum);
        slideShowIntent.putExtra("trackerString", trackerString);
        startActivity(slideShowIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("refresh", 0);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Static and holding only a weak reference, so a task waiting to run or to post its result
     * does not keep the activity alive; each step stops when it is gone. It reads the static
     * sharedPrefs, which onCreate sets first.
     */
    public static class DownloadRecipesTask extends AsyncTask<String, Void, Boolean> {

        private WeakReference<ViewRecipes> activityReference;

        DownloadRecipesTask(ViewRecipes context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The placement path or the "+"-joined search query, exactly as in headlinesPath.
            String path = params[0];
            JSONParser parser = new JSONParser();
            JSONObject jsonList = null;

            String domainPrefix = sharedPrefs.getString("domainPrefix", "");

            ViewRecipes activity = activityReference.get();
            if (activity == null) {
                return false;
            }

            // While paused, or with no data source, nothing is fetched and false is returned;
            // onPostExecute still shows or defers the stored list.
            if (!activity.paused && MainAppDelegate.getDataSource() != null) {
                try {
                    String encodedPath = "";
                    try {
                        // For example, "/home/headlines" becomes "%2Fhome%2Fheadlines", and the
                        // "+" in a query such as "chicken+soup" becomes "%2B".
                        encodedPath = URLEncoder.encode(path, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (activity.isSearch) {
                        jsonList = parser.parseJSON(domainPrefix + "/templates/json_recipe_search?searchKeywords=" + encodedPath);
                    } else {
                        jsonList = parser.parseJSON(domainPrefix + "/templates/json_recipes_list?placement=" + encodedPath);
                    }
                    // Stored rows are deleted only after a response has parsed, so a null result
                    // keeps the previous list. If a JSONException is thrown partway, the catch
                    // returns false without writing the timestamp, and only the rows inserted
                    // before it remain.
                    if (jsonList != null) {
                        MainAppDelegate.getDataSource().deleteAllRecipes();
                        MainAppDelegate.getDataSource().deleteSlideShows();
                        MainAppDelegate.getDataSource().deleteVideos();

                        // The response must be shaped as {"recipes":{"recipe":[...]}}. Each recipe
                        // needs every key read below, or getString throws JSONException.
                        JSONObject recipesObject = jsonList.getJSONObject("recipes");
                        JSONArray recipeArray = recipesObject.getJSONArray("recipe");
                        for (int j = 0; j < recipeArray.length(); j++) {
                            JSONObject curObj = recipeArray.getJSONObject(j);
                            //create new recipe
                            MainAppDelegate.getDataSource().createRecipe(curObj.getString("author"), curObj.getString("date"), curObj.getString("directions"), curObj.getString("hasSlideShow"), curObj.getString("hasVideos"), curObj.getString("image"), curObj.getString("ingredients"), curObj.getString("link"), encodedPath, curObj.getString("placement"), curObj.getString("recipeid"), curObj.getString("summary"), curObj.getString("thumbnail"), curObj.getString("title"));


                            // Compared as the literal string "true"; any other value skips the
                            // "slideshow" array.
                            if (curObj.getString("hasSlideShow").equals("true")) {
                                JSONArray slideShowArray = curObj.getJSONArray("slideshow");
                                for (int k = 0; k < slideShowArray.length(); k++) {
                                    JSONObject slideShowObj = slideShowArray.getJSONObject(k);
                                    //create new slideshow image
                                    MainAppDelegate.getDataSource().addSlideImage(curObj.getString("recipeid"), slideShowObj.getString("url"), slideShowObj.getString("caption"));
                                }
                            }

                            if (curObj.getString("hasVideos").equals("true")) {
                                JSONArray videoArray = curObj.getJSONArray("video");
                                for (int k = 0; k < videoArray.length(); k++) {
                                    JSONObject videoObj = videoArray.getJSONObject(k);

                                    // The "category" value is the fallback, used only when
                                    // "vast_url" is the empty string.
                                    String vastUrl = videoObj.getString("category");
                                    if (!videoObj.getString("vast_url").equals("")) {
                                        vastUrl = videoObj.getString("vast_url");
                                    }

                                    MainAppDelegate.getDataSource().addVideo(curObj.getString("recipeid"), videoObj.getString("id"), videoObj.getString("title"), videoObj.getString("duration"), videoObj.getString("hd_url"), videoObj.getString("sd_url"), videoObj.getString("caption_url"), vastUrl, videoObj.getString("publish_date"));
                                }
                            }
                        }

                        // The raw path is stored, not the encoded one, because onCreate and
                        // doesApplicationNeedRefreshed compare it with headlinesPath.
                        SharedPreferences.Editor edit = sharedPrefs.edit();
                        edit.putString("recipes_updated_path", path);
                        edit.putLong("recipes_updated_timestamp", System.currentTimeMillis());
                        edit.apply();

                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The boolean result is not used: the list is rebuilt from the data source whether or
            // not the download succeeded. A paused activity rebuilds it when it resumes.
            ViewRecipes activity = activityReference.get();
            if (activity == null) {
                return;
            }
            if (!activity.paused) {
                activity.showList();
            } else {
                activity.listPending = true;
            }
        }
    }

    private void showList() {

        // Reads the data source rather than the task result, so whatever is stored is shown,
        // including rows left from an earlier download.
        final List<Recipe> allRecipes = MainAppDelegate.getDataSource().getAllRecipes();

        boolean addedYieldMo = false;
        // With more than four recipes, a placeholder titled "YieldMo" is inserted at index 4 to
        // mark the ad card; for example, 10 recipes become 11 items.
        if (!isSearch && allRecipes.size() > 4) {
            addedYieldMo = true;
            Recipe r = new Recipe();
            r.setTitle("YieldMo");
            allRecipes.add(4, r);
        }

        // Created empty and handed to the adapter at once; the listener fills it later, and only
        // when at least four recommendations arrive. In search mode the field is not replaced.
        if (!isSearch) {
            outbrainLinearLayout = new LinearLayout(getBaseContext());
            outbrainLinearLayout.setOrientation(LinearLayout.VERTICAL);

            OBRequest outbrainRecommenationsRequest = new OBRequest();
            outbrainRecommenationsRequest.setUrl(this.getSharedPreferences("GDM", MODE_PRIVATE).getString("domainPrefix", ""));
            outbrainRecommenationsRequest.setWidgetId(getResources().getString(R.string.outbrain_sdk_sectionfront));

            Outbrain.fetchRecommendations(outbrainRecommenationsRequest, new RecommendationsListener() {
                @Override
                public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse outbrainResponse) {

                    if (outbrainResponse.getAll().size() >= 4) {
                        OutbrainPopulateGridView populateView = new OutbrainPopulateGridView();
                        View outbrainLayout = populateView.populateGridView(ViewRecipes.this, outbrainResponse);
                        outbrainLinearLayout.addView(outbrainLayout);
                    }
                }

                @Override
                public void onOutbrainRecommendationsFailure(Exception e) {
                    Log.e("HERE ViewRecipes", "Outbrain failed to load. Exception: " + e.toString());
                }
            });
        }

        //setup yieldmo card
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout v = new RelativeLayout(this);
        v.setBackgroundColor(Color.WHITE);
        v.setLayoutParams(contentParams);
        v.setGravity(Gravity.CENTER_HORIZONTAL);
        AdViewHelper avh = new AdViewHelper();
        // The ad unit name is the stored "adzone_prefix" followed by "/yieldmo/ic".
        avh.setupAdView(v, sharedPrefs.getString("adzone_prefix", "") + "/yieldmo/ic", this, this, false);

        adapter = new LazyRecipeAdapter(allRecipes, this, v, outbrainLinearLayout);

        list.setAdapter(adapter);

        final boolean finalAddedYieldMo = addedYieldMo;
        // Removing the previous listener first keeps repeated showList calls from stacking
        // listeners, each of which would open the slideshow.
        list.removeOnItemTouchListener(clickListener);
        list.addOnItemTouchListener(clickListener = new RecyclerItemClickListener(
                this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Recipe currentRecipe = allRecipes.get(position);

                // Taps on the ad card or a footer entry do nothing. After the card, positions
                // shift back by one: position 6 opens stored recipe 5, while positions 0 to 3 are
                // unchanged.
                if (!currentRecipe.getTitle().equals("YieldMo") && !currentRecipe.getTitle().equals("YieldMoFooter")) {
                    int newPosition = position;

                    if (finalAddedYieldMo && position > 4) {
                        newPosition = newPosition - 1;
                    }

                    showRecipeOnClick(newPosition);
                }
            }
        })
        );

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // With two columns, the ad entries span both columns so they sit on a row of their
                // own; every other item takes one column.
                if (columns != 1) {
                    Recipe currentRecipe = allRecipes.get(position);

                    if (currentRecipe.getTitle().equals("YieldMo") || currentRecipe.getTitle().equals("YieldMoFooter")) {
                        return 2;
                    }
                }

                return 1;
            }
        });
        list.setLayoutManager(gridLayoutManager);

        // The loading view is swapped for the content only after the adapter and layout are in
        // place, and the swipe spinner is stopped whichever way the refresh began.
        findViewById(R.id.loadingView).setVisibility(View.GONE);
        subContainer.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(false);
    }


    private void refreshContentFromSwipe() {
        // The list stays visible here because the swipe layout shows its own spinner.
        new DownloadRecipesTask(ViewRecipes.this).execute(headlinesPath);
    }

    private void refreshContent() {
        // The content is hidden behind the loading view until showList runs.
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        subContainer.setVisibility(View.GONE);

        new DownloadRecipesTask(ViewRecipes.this).execute(headlinesPath);
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final SearchView searchView = new SearchView(this);
        searchView.setQueryHint("Search");

        menu.add(Menu.NONE, 0, Menu.FIRST, "Search").setIcon(R.drawable.ic_menu_search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                //hide the soft keyboard
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                // Spaces become "+": " chicken soup " gives "chicken+soup". Because the query
                // becomes headlinesPath, later refreshes and staleness checks use the query.
                query = query.trim().replace(" ", "+");
                headlinesPath = query;
                isSearch = true;
                refreshContent();

                // Returning false leaves the SearchView's default submit handling in place.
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
        int i = item.getItemId();
        if (i == R.id.menu_refresh) {
            refreshContent();
            return true;

        } else if (i == R.id.menu_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsActivity, 1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true when the stored path differs, or when the stored data is 10 minutes old or
     * more; data stored 9 minutes ago gives false.
     */
    public boolean doesApplicationNeedRefreshed() {

        //Check if recipes have been updated since app went to background. If more than 10 min, refresh
        if (sharedPrefs.getString("recipes_updated_path", "/home/headlines").equals(headlinesPath)) {
            long timePassed = Math.abs(sharedPrefs.getLong("recipes_updated_timestamp", 0) - System.currentTimeMillis());
            return !(timePassed < 1000 * 60 * 10);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        adView.pause();
        paused = true;
        sentToBg = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        adView.resume();
        paused = false;

        //if we left and came back into application, check if we need to refresh
        if (sentToBg) {
            sentToBg = false;
            if (doesApplicationNeedRefreshed()) {
                // The stored path is reset to "/" and the timestamps to 0. This makes the data
                // count as stale even if the new download fails, so a later onCreate downloads
                // again.
                SharedPreferences.Editor edit = this.getSharedPreferences("GDM", MODE_PRIVATE).edit();
                edit.putLong("wx_updated_timestamp", 0);
                edit.putString("recipes_updated_path", "/");
                edit.putLong("recipes_updated_timestamp", 0);
                edit.apply();

                findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                subContainer.setVisibility(View.GONE);
                new DownloadRecipesTask(ViewRecipes.this).execute(headlinesPath);


            } else if (listPending) {
                // A download that ended while paused is shown now.
                showList();
            }
            // Cleared in both branches, because a fresh download makes any deferred list out of
            // date.
            listPending = false;
        }
    }

    @Override
    public void onDestroy() {
        // The banner created in onCreate is torn down before the activity is destroyed.
        adView.removeAllViews();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // Skipped for the manufacturer and installer matched in onCreate; the same condition in
        // onStop keeps start and stop paired.
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] quantcastLabels = new String[1];
            quantcastLabels[0] = "Stations." + getString(R.string.call_letters);
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, quantcastLabels);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }
}
