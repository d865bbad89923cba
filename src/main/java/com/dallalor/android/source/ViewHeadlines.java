/*
 * Shows a scrollable list of news headlines for one path, or for a search query. The list is drawn
 * from a shared data source that a background download refills from a JSON feed. onCreate reuses
 * stored stories if they are for the same path and under ten minutes old; otherwise it starts
 * DownloadNewsTask, whose onPostExecute calls showList. showList adds ad rows to the story list
 * and builds a grid adapter with an ad slot and an Outbrain block. The paused, sentToBg and
 * listPending flags link the lifecycle callbacks to the download, so a result that arrives while
 * paused is shown on resume.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ViewHeadlines extends BaseActivity {

	RecyclerView list;
	LazyStoryAdapter adapter = null;
	RecyclerItemClickListener clickListener;

	String title;
	String action;
	String wnszNum;
	/**
	 * Default feed path; onCreate replaces it with the "path" extra whenever the intent has
	 * extras, and a submitted search replaces it with the query.
	 */
	String headlinesPath = "/home/headlines";
	SharedPreferences sharedPrefs;
	
	RelativeLayout adview;
	LinearLayout subContainer;
	RelativeLayout mainContainer;
	
	/**
	 * Set in onPause and cleared in onResume; DownloadNewsTask skips the download while it is set,
	 * and onPostExecute defers showList while it is set.
	 */
	boolean paused = false;
	/**
	 * Marks that onPause ran, so onResume only re-checks freshness when returning from the
	 * background.
	 */
	boolean sentToBg = false;
	/**
	 * Set by onPostExecute when a download finishes while paused; onResume then calls showList if
	 * no fresh download is needed.
	 */
	boolean listPending = false;
	boolean isSearch = false;
	String container;

	boolean isAmazonDevice = false;
	boolean fromAmazonStore = false;

	private PublisherAdView adView;
	// The ad in the list's YieldMo row; each showList replaces it.
	private PublisherAdView listAdView;

	private SwipeRefreshLayout swipeRefreshLayout;
	private String trackerString = "";

    private Context context;

    /**
     * Grid column count used by showList; onCreate sets it to 2 on tablets or in landscape, else
     * 1.
     */
    int columns = 1;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getLayoutInflater().inflate(R.layout.listview_news, frameLayout);
        context = new WeakReference<Context>(this).get();

		if(!getResources().getString(R.string.device_type).equals("tablet")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		sentToBg = false;
		mainContainer = (RelativeLayout) findViewById(R.id.main_container);
		subContainer = (LinearLayout) findViewById(R.id.sub_container);

		isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
		String installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
		fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString("title");
			action = bundle.getString("action");
			wnszNum = bundle.getString("adzone");
			headlinesPath = bundle.getString("path");

			container = bundle.getString("container");
			setContainer(container);

            trackerString = bundle.getString("trackerString", "");

            // When extras are present they must hold a "search" value, since requireNonNull throws
            // on null; only the exact string "true" turns on search mode.
            if (Objects.requireNonNull(bundle.getString("search")).equals("true")) {
		    	isSearch = true;
			}
		}

		// An inherited tracker string is extended with the title; without one the container name
		// is the prefix, e.g. "News" and "Headlines" give "News/Headlines".
		if (!trackerString.equals("")) {
			trackerString = trackerString + "/" + title;
			MainAppDelegate.getGaTracker().setScreenName(trackerString);
		} else {
			trackerString = container + "/" + title;
			MainAppDelegate.getGaTracker().setScreenName(trackerString);
		}

		sharedPrefs = this.getSharedPreferences("GDM", MODE_PRIVATE);
		
		adview = (RelativeLayout) findViewById(R.id.adview);
		// The banner ad is kept in adView so onPause, onResume and onDestroy can pause, resume and
		// destroy it.
		adView = new AdViewHelper().setupAdView(adview, wnszNum, context, this, false);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
		list = (RecyclerView) findViewById(R.id.recycler_view);
		LinearLayoutManager llm = new LinearLayoutManager(context);
		list.setLayoutManager( llm );
		list.setHasFixedSize( true );

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContentFromSwipe();
			}
		});

        int orientation = getResources().getConfiguration().orientation;

        int pad = 10;
		// Two columns get side padding of an eighth of the screen width; a 1080 pixel wide screen
		// gives (1080/4)/2 = 135 pixels on each side.
		if(context.getString(R.string.device_type).equals("tablet") || (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			columns = 2;
			pad = (metrics.widthPixels/4)/2;
		} else {
            columns = 1;
		}

        list.setPadding(pad, 10, pad, 10);

		// cached stories for the same path are reused for ten minutes
		if(sharedPrefs.getString("news_updated_path", "/home/headlines").equals(headlinesPath)) {
			// The window is 600000 ms; Math.abs means a stored timestamp up to ten minutes in the
			// future also counts as fresh.
			if(Math.abs(sharedPrefs.getLong("news_updated_timestamp", 0) - System.currentTimeMillis()) < 1000*60*10) {
				showList();
			} else {
				new DownloadNewsTask(this).execute(headlinesPath);
			}
		} else {
			new DownloadNewsTask(this).execute(headlinesPath);
		}
	}

	/**
	 * Placements are 1-based while the slide pager's startPage is 0-based, so placement 3 opens
	 * page 2.
	 */
	public void showStoryOnClick(int news_num) {
		Intent next = new Intent(context, ScreenSlideActivity.class);
		next.putExtra("startPage", news_num-1);
		next.putExtra("container", container);
		next.putExtra("title", title);
		next.putExtra("adzone", wnszNum);
		next.putExtra("trackerString", trackerString);

		startActivity(next);
	}

	@Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores a fixed refresh value of 0 with the saved state before the superclass saves the
        // rest.
        savedInstanceState.putInt("refresh", 0);
        super.onSaveInstanceState(savedInstanceState);
    }

	private void showList() {
		List<NewsArticle> storyList = MainAppDelegate.getDataSource().getAllNews();

		String nativeAdTrackingLabel = "";
		// If several stories are native ads, the label is the story ID of the last one; one
		// "viewed" event is sent per showList call.
		for(NewsArticle news : storyList) {
			if(news.checkNativeAd()) {
				nativeAdTrackingLabel = news.getStoryID();
			}
		}

		if(!nativeAdTrackingLabel.equals("")) {
			Tracker tracker = MainAppDelegate.getGaTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory("native_ad").setAction("viewed")
					.setLabel(nativeAdTrackingLabel).setValue(0).build());
		}

		if(isSearch == false) {
            // The in-list ad row goes in at index 4, the fifth row; with six stories the list
            // becomes four stories, the ad, two stories, then the footer row, eight items in all.
            if(storyList.size() > 4) {
				NewsArticle yieldMoAd = new NewsArticle();
				yieldMoAd.setTitle("YieldMo");
				storyList.add(4, yieldMoAd);
            }
		}

        if(isSearch == false) {
			NewsArticle yieldMoAd = new NewsArticle();
			yieldMoAd.setTitle("YieldMoFooter");
            storyList.add(yieldMoAd);
        }

		// The previous listener is removed first so repeated showList calls do not stack
		// listeners, each holding an older story list.
		list.removeOnItemTouchListener(clickListener);
		list.addOnItemTouchListener(
				clickListener = new RecyclerItemClickListener(context, new RecyclerItemClickListener.OnItemClickListener() {
					@Override public void onItemClick(View view, int position) {
						// Positions index the same list handed to the adapter, so ad rows are
						// skipped by title and only real stories open the pager.
						NewsArticle story = storyList.get(position);

						if(!story.getTitle().equals("YieldMo") && !story.getTitle().equals("YieldMoFooter"))
							showStoryOnClick(story.getPlacement());
					}
				})
		);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, columns);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // In two columns the ad and footer rows span both columns; every story takes one
                // span, and in one column everything takes one.
                if(columns != 1) {
					NewsArticle story = storyList.get(position);
					if (story.getTitle().equals("YieldMo") || story.getTitle().equals("YieldMoFooter"))
						return 2;
				}
                return 1;
            }
        });
		list.setLayoutManager(gridLayoutManager);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout adSpace = new RelativeLayout(context);
		adSpace.setLayoutParams(layoutParams);
		adSpace.setGravity(Gravity.CENTER_HORIZONTAL);

		AdViewHelper ad = new AdViewHelper();
		// The previous list ad is destroyed before a new one replaces it, so each rebuild leaves a
		// single live list ad.
		if (listAdView != null) listAdView.destroy();
		listAdView = ad.setupAdView(adSpace, sharedPrefs.getString("adzone_prefix", "") + "/yieldmo/ic", context, this, false);

		// The Outbrain container is handed to the adapter empty and is filled later, when the
		// asynchronous fetch returns.
		final LinearLayout outbrainLinearLayout = new LinearLayout(getBaseContext());
		outbrainLinearLayout.setOrientation(LinearLayout.VERTICAL);

		OBRequest request = new OBRequest();

		String domainPrefix = sharedPrefs.getString("domainPrefix", "");
		request.setUrl(domainPrefix);
		request.setWidgetId(getResources().getString(R.string.outbrain_sdk_sectionfront));

		Outbrain.fetchRecommendations(request, new RecommendationsListener() {
			@Override
			public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse obResponse) {
				// Recommendations are only shown when the response holds at least four; fewer
				// leave the container empty.
				if(obResponse.getAll().size() >=4) {
					View outbrainView = new OutbrainPopulateGridView().populateGridView(ViewHeadlines.this, obResponse);
					outbrainLinearLayout.addView(outbrainView);
					}
			}

			@Override
			public void onOutbrainRecommendationsFailure(Exception e) {
				Log.e("ViewHeadlines", "HERE Outbrain failed to load. Exception: " + e.toString());
			}
		});

		if(outbrainLinearLayout.getParent() == null) {
			adapter = new LazyStoryAdapter(storyList, context, adSpace, outbrainLinearLayout);
		}

		list.setAdapter(adapter);

		// Hides the loading view and shows the list, and ends any swipe-refresh spinner, whether
		// the list came from a download or the cache.
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		subContainer.setVisibility(View.VISIBLE);
		swipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Swipe refresh keeps the current list visible during the download, unlike refreshContent,
	 * which swaps in the loading view.
	 */
	private void refreshContentFromSwipe() {
		new DownloadNewsTask(this).execute(headlinesPath);
	}

	private void refreshContent() {
		findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
		subContainer.setVisibility(View.GONE);

		new DownloadNewsTask(this).execute(headlinesPath);
	}

	/**
	 * The task is static and holds the activity only weakly, so a task waiting to run or to post
	 * its result does not keep the activity itself alive. Each step stops when it is gone.
	 */
	public static class DownloadNewsTask extends AsyncTask<String, Void, Boolean> {

		private WeakReference<ViewHeadlines> activityReference;

		DownloadNewsTask(ViewHeadlines context) { activityReference = new WeakReference<>(context); }

		@Override
		protected Boolean doInBackground(String... params) {

			// For a search, path holds the query text; otherwise it is the feed placement path.
			String path = params[0];
			String homeNewsImage = "";

			JSONParser jParser = new JSONParser();
			JSONObject json = null;
			
			ViewHeadlines activity = activityReference.get();
			if (activity == null) {
				return false;
			}

			String domainPrefix = activity.sharedPrefs.getString("domainPrefix", "");

			// Downloads are skipped while paused or without a data source; onPostExecute still
			// runs and rebuilds from stored data.
			if(activity.paused || MainAppDelegate.getDataSource() == null) {
				return false;
			}

		try {
			String encodedQuery = "";
			try {
				encodedQuery = URLEncoder.encode(path, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(activity.isSearch) {
				json = jParser.parseJSON(domainPrefix + "/templates/json_headlines_search?searchKeywords=" + encodedQuery);
			} else {
				// A random number from 0 to 998 is appended as the abc parameter, so successive
				// request URLs differ.
				int rand = new Random().nextInt(999);
				json = jParser.parseJSON(domainPrefix + "/templates/json_headlines_list?placement=" + encodedQuery + "&abc=" + rand);
			}

			// A null response returns before anything is deleted, so the stored stories stay in
			// place.
			if(json == null)
				return false;
			
			// All stored story data is cleared before parsing; a JSONException partway leaves only
			// the articles written before it, and the timestamp is not updated.
			MainAppDelegate.getDataSource().deleteAllNewsArticles();
			MainAppDelegate.getDataSource().deleteSlideShows();
			MainAppDelegate.getDataSource().deleteVideos();
			MainAppDelegate.getDataSource().deleteDocuments();
			MainAppDelegate.getDataSource().deleteRelatedStories();
			MainAppDelegate.getDataSource().deleteLinks();
			MainAppDelegate.getDataSource().deleteFeatureImages();
			
			JSONArray articles = json.getJSONObject("news").getJSONArray("article");

			for (int a = 0; a < articles.length(); a++) {

				JSONObject c = articles.getJSONObject(a);
				MainAppDelegate.getDataSource().createNewsArticle(c.getString("storyid"),
						c.getString("title"), c.getString("article"), c.getString("link"), 
						c.getString("summary"), c.getString("date"), c.getString("placement"), 
						c.getString("author"), c.getString("thumbnail"), c.getString("image"), 
						c.getString("gaddress"), encodedQuery, c.getString("hasSlideShow"), c.getString("hasVideos"), c.getString("isBreaking"), c.getString("imageshortcaption"),
						c.getString("hasDocs"), c.getString("hasRelated"), c.getString("hasLinks"), c.getString("showComments"), c.getString("hasFeatureImages"), c.getString("sideBar"), c.getString("embeddedHTML"), c.getString("isNativeAd"));
				
				// Only the first article sets homeNewsImage, as its isBreaking value and thumbnail
				// joined by "|".
				if(a == 0)
					homeNewsImage = c.getString("isBreaking") + "|" + c.getString("thumbnail");
				
				if(c.getString("hasSlideShow").equals("true")) {
					JSONArray slideshows = c.getJSONArray("slideshow");
					for (int b = 0; b < slideshows.length(); b++) {
						JSONObject ss = slideshows.getJSONObject(b);
						MainAppDelegate.getDataSource().addSlideImage(c.getString("storyid"), ss.getString("url"), ss.getString("caption"));
					}
				}
				
				if(c.getString("hasVideos").equals("true")) {
					JSONArray videos = c.getJSONArray("video");
					for (int b = 0; b < videos.length(); b++) {
						JSONObject ss = videos.getJSONObject(b);
						String adCat = ss.getString("category");
						// A non-empty vast_url replaces the category as the video's ad value.
						if(!ss.getString("vast_url").equals("")) {
							adCat = ss.getString("vast_url");
						}
						MainAppDelegate.getDataSource().addVideo(c.getString("storyid"),
								ss.getString("id"),
								ss.getString("title"),
								ss.getString("duration"),
								ss.getString("hd_url"),
								ss.getString("sd_url"),
								ss.getString("caption_url"),
								adCat,
								ss.getString("publish_date"));
					}
				}
				
				if(c.getString("hasDocs").equals("true")) {
					JSONArray docs = c.getJSONArray("documents");
					for (int b = 0; b < docs.length(); b++) {
						JSONObject ss = docs.getJSONObject(b);
						MainAppDelegate.getDataSource().addDocument(c.getString("storyid"),
								ss.getString("title"),
								ss.getString("url"));
					}
				}
				
				if(c.getString("hasRelated").equals("true")) {
					JSONArray related = c.getJSONArray("related");
					for (int b = 0; b < related.length(); b++) {
						JSONObject ss = related.getJSONObject(b);
						MainAppDelegate.getDataSource().addRelatedStory(c.getString("storyid"),
								ss.getString("url"),
								ss.getString("title"));
					}
				}
				
				if(c.getString("hasLinks").equals("true")) {
					JSONArray links = c.getJSONArray("links");
					for (int b = 0; b < links.length(); b++) {
						JSONObject ss = links.getJSONObject(b);
						MainAppDelegate.getDataSource().addLinks(c.getString("storyid"),
								ss.getString("title"),
								ss.getString("url"));
					}
				}
				
				if(c.getString("hasFeatureImages").equals("true")) {
					JSONArray featureImages = c.getJSONArray("featureImages");
					for (int b = 0; b < featureImages.length(); b++) {
						JSONObject ss = featureImages.getJSONObject(b);
						MainAppDelegate.getDataSource().addFeatureImage(c.getString("storyid"),
								ss.getString("src"),
								ss.getString("title"),
								ss.getString("caption"),
								ss.getString("shortCaption"),
								ss.getString("credit"));
					}
				}
			}
			
			SharedPreferences sharedPrefs = activity.getSharedPreferences("GDM", MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			// The path and time recorded here are what onCreate and doesApplicationNeedRefreshed
			// compare against for the ten-minute reuse.
			prefsEditor.putString("news_updated_path", path);
			prefsEditor.putLong("news_updated_timestamp", System.currentTimeMillis());
			
			// The home image is only updated when this download is for the configured home news
			// path, which defaults to "/home/headlines".
			if(sharedPrefs.getString("home_news_path", "/home/headlines").equals(path)) {
				if(!homeNewsImage.equals(""))
					prefsEditor.putString("home_news_image", homeNewsImage);
			}
			
			prefsEditor.apply();

			return true;

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The success flag is not read. The list is rebuilt from whatever the data source holds,
			// even after a failed or skipped download; a paused activity does so when it resumes.
			ViewHeadlines activity = activityReference.get();
			if (activity == null) {
				return;
			}
			// A paused activity only sets listPending; onResume shows the list later.
			if(!activity.paused) {
				activity.showList();
			} else {
				activity.listPending = true;
			}
		}
	}

	@SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);

		final MenuItem searchItem = menu.findItem(R.id.action_search);
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}

				// The trimmed query with spaces turned into "+" becomes headlinesPath, which
				// DownloadNewsTask URL-encodes into the searchKeywords parameter.
				query = query.trim();
				query = query.replace(" ", "+");

				headlinesPath = query;

				// Search mode stays on for later refreshes and resumes, and it stops showList from
				// adding the ad rows.
				isSearch = true;

				refreshContent();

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
		int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh) {
            refreshContent();
            return true;
		} else if (itemId == R.id.menu_settings) {
			startActivityForResult(new Intent(context, SettingsActivity.class), 1);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Uses the same rule as onCreate: false only if the stored path matches headlinesPath and the
	 * stored time is within ten minutes.
	 */
	public boolean doesApplicationNeedRefreshed() {
		if(sharedPrefs.getString("news_updated_path", "/home/headlines").equals(headlinesPath)) {
			if(Math.abs(sharedPrefs.getLong("news_updated_timestamp", 0) - System.currentTimeMillis()) < 1000*60*10) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		adView.pause();
		if (listAdView != null) listAdView.pause();
		paused = true;
		sentToBg = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		if (listAdView != null) listAdView.resume();
		
		paused = false;
		
		if(sentToBg) {
			sentToBg = false;
			
			if(doesApplicationNeedRefreshed()) {
				// Clearing the stored path and timestamps marks the cache stale before the new
				// download starts, so a failed download still leaves it stale.
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				prefsEditor.putLong("wx_updated_timestamp", 0);
				prefsEditor.putString("news_updated_path", "/");
				prefsEditor.putLong("news_updated_timestamp", 0);
				prefsEditor.apply();

				findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
				subContainer.setVisibility(View.GONE);

				new DownloadNewsTask(this).execute(headlinesPath);
			} else if (listPending) {
				// A download that ended while paused is shown now.
				showList();
			}
			// Cleared after either branch, so a deferred list is not shown twice, nor after a
			// newer download was started.
			listPending = false;
		}
	}

	@Override
	public void onDestroy() {
		adView.removeAllViews();
		adView.destroy();
		if (listAdView != null) listAdView.destroy();

		// Drops the stored "reducePosition" value when the activity is destroyed.
		sharedPrefs.edit().remove("reducePosition").apply();

		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The screen name set in onCreate is replaced here by a fixed name before the screen view
		// is sent.
		MainAppDelegate.getGaTracker().setScreenName("Home Screen/News/Headlines");
		MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
		
		// Quantcast measurement is skipped on Amazon devices and for Amazon store installs; onStop
		// uses the same test, so start and stop calls stay paired.
		if (isAmazonDevice || fromAmazonStore) {

		} else {
			final String[] labels = new String[] { "Stations." + getString(R.string.call_letters) };
			QuantcastClient.activityStart(context, getString(R.string.quantcast_api_key), null, labels);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (isAmazonDevice || fromAmazonStore) {

		} else {
			QuantcastClient.activityStop();
		}
	}

}
