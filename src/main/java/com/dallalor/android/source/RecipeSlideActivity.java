/*
 * Shows recipes as swipeable pages, one fragment per recipe, with a share action, a
 * save-to-favorites menu item, a banner ad and analytics. onCreate uses the intent extras to pick
 * the recipe list: all locally stored recipes, one stored recipe, or one fetched by
 * DownloadNotificationTask, which writes it into the data source and then calls setupPager on the
 * UI thread. setupPager needs values set first, and numPages too when all recipes are shown. Its
 * page listener keeps the share fields, the tracker screen name, the ad and the fragment's
 * Outbrain content in step with the visible page. The shared OutbrainSingletonResponse cache is
 * cleared on scroll, restart and destroy so that pages fetch fresh content.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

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

public class RecipeSlideActivity extends BaseActivity {

    /**
     * Page count returned by the adapter; it is changed only when all recipes are loaded, so the
     * by-id paths show a single page.
     */
    private int numPages = 1;
    RelativeLayout mainContainer;
	
	ShareActionProvider mShareActionProvider;
	String summary;
	
	private Context context;
	
	/**
	 * Recipes backing the pager; they must be assigned, in onCreate or onPostExecute, before
	 * setupPager runs.
	 */
	List<Recipe> values;
    /**
     * The share fields describe the recipe on screen and are read by createShareIntent and by the
     * save menu item.
     */
    String shareID = "";
    String shareTitle = "";
    String shareURL = "";
	
    /**
     * Static so the static DownloadNotificationTask can read domainPrefix from it; it is assigned
     * in onCreate before any task is started.
     */
    private static SharedPreferences sharedPrefs;
    
    int startPage;
    String title;
    String action;
    String container;
    String wnszNum;
    /**
     * Non-empty when the story was downloaded just for this screen; onDestroy deletes that id from
     * the data source.
     */
    private String singleStoryID = "";
    /**
     * True until the first settled onPageScrolled call replays onPageSelected for the starting
     * page.
     */
    private Boolean firstPage;
    
    private PublisherAdView adView;
    RelativeLayout adview;
    
    /**
     * True between onPause and onResume; the background task reads it and skips the download while
     * it is set.
     */
    boolean paused = false;
    
    boolean isAmazonDevice = false;
    
    boolean fromAmazonStore = false;
    
    /**
     * RID of the last recipe reported to the tracker, so that reselecting the same recipe sends no
     * second screen view.
     */
    String idString = "";
    
    private String trackerString = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_screen_slide, frameLayout);
        
        context = this;
        
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);

        // isAmazonDevice and fromAmazonStore are set only here; onStart and onStop both skip
        // Quantcast when either is true.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");

        String storeName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        // A null installer name, for example an app installed by hand, gives false, as does any
        // installer other than the literal.
        fromAmazonStore = !(storeName == null || !storeName.equalsIgnoreCase("com.amazon.venezia"));


        String sid = "";

        // Without extras, sid and singleStoryID both stay empty, and every stored recipe is shown.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	 startPage = extras.getInt("startPage",0);
        	 title = extras.getString("title");
        	 action = extras.getString("action");
        	 container = extras.getString("container");
        	 setContainer(container);
             trackerString = extras.getString("trackerString", "");//default is empty string
        	 wnszNum = extras.getString("adzone");
        	 
        	 if (extras.containsKey("sid")) {
        		 sid = extras.getString("sid");//got it as extra - it's a story that needs to be loaded
        	 }
        	 singleStoryID = "";
        	 if (extras.containsKey("singleStoryID")) {
        		 singleStoryID = extras.getString("singleStoryID");//got it as extra - it's a story that needs to be loaded
        	 }
 		    
        }
		
        // Assigned before the branches below, which may start a task that reads domainPrefix from
        // it.
        sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);
        
        adview = (RelativeLayout) findViewById(R.id.adview);
      	
    	AdViewHelper adViewHelper = new AdViewHelper();
    	// adView is used later by pause, resume, destroy and every page selection.
    	adView = adViewHelper.setupAdView(adview, wnszNum, this, this, false);
        

        // Branch order: a non-empty sid wins, then a non-empty singleStoryID, otherwise all
        // recipes. A sid extra with a null value skips every branch and leaves the pager unset.
        if (sid != null) {
            if (!sid.equals("")) {

                // When the "saved" extra is "true", the story is fetched from the server by its
                // id; otherwise it is read from the local data source.
                if (extras.getString("saved","false").equals("true")) {  
                	
                	DownloadNotificationTask asyncTask = new DownloadNotificationTask(this);
                	asyncTask.execute(sid);
                	
                } else {
                	values = MainAppDelegate.getDataSource().getRecipeById(sid);
                	setupPager();
                }
                
            } else if (!singleStoryID.equals("")){
                DownloadNotificationTask asyncTask = new DownloadNotificationTask(this);
            	asyncTask.execute(singleStoryID);
            } else {
                values = MainAppDelegate.getDataSource().getAllRecipes();
                // getCount returns numPages, so it must be set before setupPager. The other load
                // paths leave it at its default of 1.
                numPages = values.size();
                setupPager();
            }
        }

        // Devices without the isTablet resource flag are locked to portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Dropping the cached response makes the page request fresh Outbrain content after the
    	// user returns.
    	if (OutbrainSingletonResponse.Instance().getResponse() != null) {
    		OutbrainSingletonResponse.Instance().setResponse(null);
    	}
    	
    }
    

    public void setupPager() {
        // An empty list shows a toast instead of a pager; otherwise startPage must be a valid
        // index into values.
        if (values.size() > 0) {
        	//set default values
            shareID = values.get(startPage).getRID();
            shareTitle = values.get(startPage).getTitle();
            shareURL = values.get(startPage).getLink();
            // Instantiate a ViewPager and a PagerAdapter.
            final ViewPager mPager = (ViewPager) findViewById(R.id.pager);
            final PagerAdapter mPagerAdapter = new RecipeSlidePagerAdapter(getSupportFragmentManager());
            // setCurrentItem is repeated after setAdapter so that the start page is applied once
            // the adapter is attached.
            mPager.setCurrentItem(startPage);
            mPager.setAdapter(mPagerAdapter);
            mPager.setCurrentItem(startPage);

            firstPage = true;

            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager does not report the page shown at first through onPageSelected, so the
                // first settled scroll callback (zero offset) calls it once by hand.
                if (firstPage && positionOffset == 0 && positionOffsetPixels == 0) {
                    onPageSelected(position);
                    firstPage = false;
                }
            }

            @Override
            public void onPageSelected(int i) {
                if (values.size() > i) {
                //if this recipe isn't the one last sent over
                    if (!idString.equals(values.get(i).getRID())) {
                        idString = values.get(i).getRID();
                        // With trackerString "recipes", title "Soup" and RID "42", the name is
                        // "recipes/Soup (recipe_42)".
                        String screenName = trackerString+"/"+values.get(i).getTitle()+" (recipe_"+values.get(i).getRID()+")";
                        Log.e("HERE", screenName);
                        MainAppDelegate.getGaTracker().setScreenName(screenName);
                        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
                    }
                    shareID = values.get(i).getRID();
                    shareTitle = values.get(i).getTitle();
                    shareURL = values.get(i).getLink();
                    // The provider is null until onCreateOptionsMenu runs; createShareIntent then
                    // picks up these fields.
                    if (mShareActionProvider != null) {
                        mShareActionProvider.setShareIntent(createShareIntent());
                    }
                } else {
                    shareID = "";
                    shareTitle = "ERROR";
                    shareURL = ""; //value for error
                }

                // instantiateItem returns the fragment that the adapter already holds for the
                // current position, so its Outbrain methods act on the visible page.
                RecipePageFragment f = (RecipePageFragment) mPagerAdapter.instantiateItem(mPager, mPager.getCurrentItem());
                // A response cached by an earlier page is reused; otherwise the fragment requests
                // its own.
                if (OutbrainSingletonResponse.Instance().getResponse() == null) {
                    f.requestOB();
                } else {
                    f.buildOB(OutbrainSingletonResponse.Instance().getResponse());
                }

                // A new ad request is made on every page selection.
                adView.loadAd(new PublisherAdRequest.Builder().build());
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Any change of scroll state drops the cached response, so the next selected page
                // requests fresh content.
                OutbrainSingletonResponse.Instance().setResponse(null);
            }
        });
            } else {
                Toast toast = Toast.makeText(this, "The recipe you requested could not be loaded", Toast.LENGTH_LONG);
                toast.show();
            }
    }
    
    /**
     * Each page fragment gets the whole list plus its position, and also the container, ad zone,
     * preferences and tracker prefix.
     */
    public class RecipeSlidePagerAdapter extends FragmentStatePagerAdapter {
        RecipeSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return RecipePageFragment.create(position, values, context, container, wnszNum, sharedPrefs, trackerString);
        }

        @Override
        public int getCount() {
            return numPages;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
    	getMenuInflater().inflate(R.menu.story, menu);
    	
        MenuItem item = menu.findItem(R.id.menu_share);

        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // The provider is primed with the start page's share fields; onPageSelected replaces the
        // intent on each page change.
        mShareActionProvider.setShareIntent(createShareIntent());
       
        return true;
    }
    
    /**
     * Plain-text share: the recipe title as the subject and its link as the body.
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
		
		switch (item.getItemId()) {
			
			case R.id.menu_save_story:
				
				// add current story to 'favorites'
				SharedPreferences.Editor editor = sharedPrefs.edit();
				//edit them, get their content
				String newTitles;
				String newIDs;
				
				// Titles and IDs are kept as two parallel "|"-separated strings, newest first.
				// Example: with "A"/"1" saved, saving "B"/"2" stores "B|A" and "2|1".
				if (sharedPrefs.getString("savedTitles", "").equals("") && sharedPrefs.getString("savedIDs", "").equals("")) {
					//just the new strings
					editor.putString("savedTitles", shareTitle);
					editor.putString("savedIDs", shareID);
				} else {
					//new strings with appended values
					newTitles = shareTitle + "|" + sharedPrefs.getString("savedTitles", "");
					newIDs = shareID + "|" + sharedPrefs.getString("savedIDs", "");
					editor.putString("savedTitles", newTitles);
					editor.putString("savedIDs", newIDs);
				}
				editor.apply();
                Toast.makeText(this, "Story has been saved. Go to Menu - Settings - View Saved Stories to view.",Toast.LENGTH_SHORT).show();
				
				return true;
			
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivityForResult(settingsIntent, 1); // Activity is started with requestCode 1
                return true;
				
			default:
				return super.onOptionsItemSelected(item);
		
		}
	}
	
	@Override
	protected void onPause() {
        // Setting paused makes a download that starts afterwards skip its work and return false.
        adView.pause();
        paused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		paused = false;
	}
	
	@Override
	public void onDestroy() {
		adView.removeAllViews();
		adView.destroy();
		
		// Clears the cached Outbrain response so that it does not outlive this screen.
		if (OutbrainSingletonResponse.Instance().getResponse() != null) {
    		OutbrainSingletonResponse.Instance().setResponse(null);
    	}

        // A story downloaded by singleStoryID is removed from the local data source when the
        // activity ends.
        if (!singleStoryID.equals("")) {
            MainAppDelegate.getDataSource().deleteStoryByID(singleStoryID);
        }
		
		super.onDestroy();
	}


    /**
     * Static, holding the activity only through a WeakReference, so a running download does not
     * keep a finished activity in memory.
     */
    public static class DownloadNotificationTask extends AsyncTask<String, Void, Boolean> {  //input is story ID, output is boolean of completed/not
    	
    	private WeakReference<RecipeSlideActivity> activityReference;
    	
    	private String storyID;
    	
    	DownloadNotificationTask(RecipeSlideActivity context) {
            super();
            activityReference = new WeakReference<RecipeSlideActivity>(context);
	    }   
	
	    protected Boolean doInBackground(String... args) {
	    	
	    	// Kept in a field because onPostExecute reloads the recipe by this id.
	    	storyID = args[0];
	    	
        	JSONParser jParser;
        	JSONArray recipes;
        	JSONObject fullJSON = null;
        	jParser = new JSONParser();
        	
        	// The request URL is domainPrefix followed by "/templates/json_recipe_story?sid=" and
        	// the id.
        	String domainPrefix = sharedPrefs.getString("domainPrefix", "");
        	
        	RecipeSlideActivity activity = activityReference.get();
        	// The download is skipped, and false is returned, when the activity is gone or paused,
        	// or before the data source exists.
        	if (activity == null) {
        		return false;
        	}
        	
        	if (!activity.paused && MainAppDelegate.getDataSource() != null) {
        		try {
        			
        			fullJSON = jParser.parseJSON(domainPrefix+"/templates/json_recipe_story?sid="+storyID);
        			JSONObject object;
        			
        			if (fullJSON != null) {
        				
        				// Expects an object "recipes" that holds an array "recipe"; each element
        				// becomes one stored recipe.
        				recipes = fullJSON.getJSONObject("recipes").getJSONArray("recipe");
        				
        				for (int i = 0; i < recipes.length(); i++) {
        					
        					object = recipes.getJSONObject(i);
        					
        					// One row per recipe, in the data source's argument order; the ninth
        					// argument is always passed as an empty string.
        					MainAppDelegate.getDataSource().createRecipe(
        							object.getString("author"),
        							object.getString("date"),
        							object.getString("directions"),
        							object.getString("hasSlideShow"),
        							object.getString("hasVideos"),
        							object.getString("image"),
        							object.getString("ingredients"),
        							object.getString("link"),
        							"",
        							object.getString("placement"),
        							object.getString("recipeid"),
        							object.getString("summary"),
        							object.getString("thumbnail"),
        							object.getString("title")
        							);
        					
        					// parse out slides
        					if (object.getString("hasSlideShow").equals("true")) {
        						// Slides and videos are stored under the recipe's "recipeid", so
        						// getRecipeById can find them with the recipe.
        						JSONArray slides = object.getJSONArray("slideshow");
        						
        						for(int j = 0; j < slides.length(); j++) {
        							JSONObject slide = slides.getJSONObject(j);
        							
        	        				MainAppDelegate.getDataSource().addSlideImage(
        	        					object.getString("recipeid"),slide.getString("url"), slide.getString("caption")
        	        				);
        						}
        					}
        					
        					if (object.getString("hasVideos").equals("true")) {
        						
        						JSONArray vids = object.getJSONArray("video");
        						
        						for (int k = 0; k < vids.length(); k++) {
        							JSONObject vid = vids.getJSONObject(k);
        							// Example: a video with category "food" and an empty
        							// "vast_url" gets "food" as its ad tag; a non-empty "vast_url"
        							// replaces it.
        							String adTag = vid.getString("category");//default
        							if (!vid.getString("vast_url").equals("")) {//if it's got a second url
        								adTag = vid.getString("vast_url");//use it.
        							}
        							MainAppDelegate.getDataSource().addVideo(
        									object.getString("recipeid"),
        									vid.getString("id"),
        									vid.getString("title"),
        									vid.getString("duration"),
        									vid.getString("hd_url"),
        									vid.getString("sd_url"),
        									vid.getString("caption_url"),
        									adTag,
        									vid.getString("publish_date")
        									);
        						}
        					}
        					
    					}
        				
        				return true;//all done.
        				
        			}
        			
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	}
	    	
	    	return false;

	    }
	    
	    /**
	     * This runs whatever the result is, while the activity still exists. It reloads from the
	     * data source by storyID, and setupPager shows a toast if nothing was stored.
	     */
	    protected void onPostExecute(Boolean response) {
			RecipeSlideActivity activity = activityReference.get();
			if (activity == null) {
				return;
			}
			activity.values = MainAppDelegate.getDataSource().getRecipeById(storyID);
			activity.setupPager();
	    }
    }
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    // Sends a screen view under whatever screen name the shared tracker last had set.
	    MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
	    
	    // Uses the same two flags as onStop, and they are set only in onCreate, so every
	    // activityStart is matched by an activityStop.
	    if (!isAmazonDevice && !fromAmazonStore) {
	    	
	    	// The single label is "Stations." followed by the call_letters string resource.
	    	String[] labels = {"Stations."+getString(R.string.call_letters)};
	    	
	        QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, labels);

	    }
	    
	}

	@Override
	public void onStop() {
	    super.onStop();

	    if (!isAmazonDevice && !fromAmazonStore) {
	    
	    	QuantcastClient.activityStop();

	    }
	    
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Only the superclass handles configuration changes; the pager and its fields are left as
	    // they are.
	    super.onConfigurationChanged(newConfig);
	}

}
