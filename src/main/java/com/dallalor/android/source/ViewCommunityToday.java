/*
 * Shows the events for one day. onCreate takes the day from a millisecond "date" extra or the
 * current time, sets up the banner ad and starts DownloadEventsTask. That task fetches the day's
 * JSON event list in the background, replaces every stored event in the shared data source, and
 * then calls setupView on the UI thread. setupView keeps only stored events whose MM/dd/yyyy date
 * falls on that day and builds a block of text views for each, or shows one message when the
 * source holds no events at all. The paused and reload fields defer the result to onResume when
 * the task finishes while the activity is paused.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCommunityToday extends BaseActivity {

	String title;
	String action;
	String wnszNum;
	String container;
	String path;
	Date dateToCheck;
	/**
	 * onPause, onResume and onDestroy call this without a null check.
	 */
	private PublisherAdView adView;
	/**
	 * Set in onPause and cleared in onResume. DownloadEventsTask skips both the download and
	 * setupView while it is true, and sets reload so that onResume downloads again.
	 */
	boolean paused = false;
	/**
	 * Set only by onPostExecute when the task finishes while paused. onResume clears it before
	 * starting a new task, so each such finish leads to exactly one new download.
	 */
	boolean reload = false;
	RelativeLayout mainContainer, adview;
	/**
	 * Computed once in onCreate and read by onStart and onStop. A null installer package name
	 * counts as no match.
	 */
	boolean isAmazonDevice = false;
	boolean fromAmazonStore = false;
	
	
	
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
	      super.onCreate(savedInstanceState);
	      
	      getLayoutInflater().inflate(R.layout.view_community_today, frameLayout);
	      
	      mainContainer = (RelativeLayout)findViewById(R.id.main_container);
	      
	      isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
	      String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
	      fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");
	      

	      Bundle extras = getIntent().getExtras();	
		 
		     if (extras != null) {
		    	title = extras.getString("title");
		    	action = extras.getString("action");
		    	wnszNum = extras.getString("adzone");
		    	
		    	container = extras.getString("container");
		        setContainer(container);
		        
		        String trackerString = extras.getString("trackerString", "");
		        
		        path = extras.getString("path");
		        
		        // The tracker string wins over the container. For example, an empty tracker
		        // string, container "events" and title "Today" give "events/Today".
		        if(!trackerString.equals("")){
		        	String screenName = trackerString+"/"+title;
		    	    MainAppDelegate.getGaTracker().setScreenName(screenName);        	
		        }
		        else{
		        	String screenName = container+"/"+title;
		    	    MainAppDelegate.getGaTracker().setScreenName(screenName);
		        	
		        }
		        
		        // The value is read as milliseconds since the epoch. Only its day part is used
		        // later, since both the request date and setupView reduce it to a calendar day.
		        if(extras.containsKey("date")){

		        	long unixTime = extras.getLong("date");
		        	dateToCheck = new Date(unixTime);        	
		        }
		        else{
			        dateToCheck = new Date();
		        	
		        }

		    }


		    adview = (RelativeLayout) findViewById(R.id.adview);									
			AdViewHelper adHelper = new AdViewHelper();
			// wnszNum stays null when the intent had no extras.
			adView = adHelper.setupAdView(adview,wnszNum,this,this,false);
		    // Download the events for the date
		    DownloadEventsTask downloadFeed = new DownloadEventsTask(this);
		    // A task is started on every onCreate, so a recreated activity downloads again.
		    downloadFeed.execute((Void)null);
		    
		    if(!getResources().getBoolean(R.bool.isTablet))
		    		     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	       
	} 
   
   /**
    * Called from onPostExecute after the data source was filled. It appends to communityContainer
    * without clearing it, then swaps the loading view for the content.
    */
   private void setupView() {
			   
	   Calendar passedInCalendar = Calendar.getInstance();
	   passedInCalendar.setTime(dateToCheck);
       // Resetting AM_PM, HOUR_OF_DAY, HOUR and the smaller fields moves the time to midnight in
       // the default zone. So 3:45 PM becomes 00:00:00.000 of the same day, and compareTo below
       // gives 0 only for events on that calendar day.
       passedInCalendar.set(Calendar.AM_PM, Calendar.AM);
       passedInCalendar.set(Calendar.HOUR_OF_DAY, 0);
       passedInCalendar.set(Calendar.HOUR, 0);
       passedInCalendar.set(Calendar.MINUTE, 0);
       passedInCalendar.set(Calendar.SECOND, 0);
       passedInCalendar.set(Calendar.MILLISECOND, 0);
			   
	 	List<Event> events = MainAppDelegate.getDataSource().getAllEvents();
	   	LinearLayout communityContainer = (LinearLayout)findViewById(R.id.communityContainer);
	   	// When the source holds events but none match the day, no block and no message are added.
	   	if(events.size() > 0){
		   	for(int i = 0; i < events.size(); i++){
		   		// This is the same pattern doInBackground uses for the request date. A date string
		   		// that fails to parse throws ParseException, and only that event is skipped.
		   		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
		   		
		   		try {
					Date newDate = dateFormat.parse(events.get(i).getDate());
			   		
			   		Calendar eventCalendar = Calendar.getInstance();
			   		
			   		eventCalendar.setTime(newDate);
			   		eventCalendar.set(Calendar.AM_PM, Calendar.AM);
			   		eventCalendar.set(Calendar.HOUR_OF_DAY, 0);
			   		eventCalendar.set(Calendar.HOUR, 0);
			   		eventCalendar.set(Calendar.MINUTE, 0);
			   		eventCalendar.set(Calendar.SECOND, 0);
			   		eventCalendar.set(Calendar.MILLISECOND, 0);
				   		
				   		if(eventCalendar.compareTo(passedInCalendar) == 0){
				   		
				   		LinearLayout eventObject = new LinearLayout(this);
				   		eventObject.setOrientation(LinearLayout.VERTICAL);
				   		LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				   		eventObject.setPadding(0, 0, 0, 8);
				   		eventObject.setLayoutParams(lparams);
				   				   		
				   		// Html.fromHtml turns the stored markup into plain text, dropping tags and
				   		// decoding entities before display.
				   		String feedTitle = Html.fromHtml(events.get(i).getTitle()).toString();
				   		String feedLocation = Html.fromHtml(events.get(i).getLocation()).toString();
				   		String feedSummary = Html.fromHtml(events.get(i).getSummary()).toString();
				   		String feedInfo = Html.fromHtml(events.get(i).getInformation()).toString();
				   		
				   		TextView eventCaption = new TextView(this);
				   		eventCaption.setLayoutParams(lparams);
				   		eventCaption.setText(feedTitle);
				   		eventCaption.setTextSize(20);
				   		eventCaption.setTypeface(null,Typeface.BOLD);
				   		eventCaption.setPadding(0, 0, 0, 4);
				   		eventObject.addView(eventCaption);
				   		
				   		TextView eventDate = new TextView(this);
				   		eventDate.setLayoutParams(lparams);
				   		// An empty time shows the date alone. Otherwise the time follows a dash,
				   		// as in "<date> - 7:00 PM".
				   		if(events.get(i).getTime().equals("")){
				   			eventDate.setText(events.get(i).getDate());
				   		}
				   		else{
					   		eventDate.setText(events.get(i).getDate()+" - "+events.get(i).getTime());
				   		}
				   		eventDate.setTypeface(null,Typeface.BOLD_ITALIC);
				   		eventDate.setPadding(0, 0, 0, 4);
				   		eventObject.addView(eventDate);
				   		
				   		TextView eventLocation = new TextView(this);
				   		eventLocation.setLayoutParams(lparams);
				   		eventLocation.setText(feedLocation);
				   		eventLocation.setPadding(0, 0, 0, 4);
				   		eventObject.addView(eventLocation);
				   		
				   		TextView eventSummary = new TextView(this);
				   		eventSummary.setLayoutParams(lparams);
				   		eventSummary.setText(feedSummary);
				   		eventSummary.setPadding(0, 0, 0, 4);
				   		eventObject.addView(eventSummary);
				   		
				   		TextView eventInfo = new TextView(this);
				   		eventInfo.setLayoutParams(lparams);
				   		eventInfo.setText(feedInfo);
				   		eventInfo.setPadding(0, 0, 0, 4);
				   		eventObject.addView(eventInfo);
				   		
				   		communityContainer.addView(eventObject);
				   	}
		   		} catch (ParseException e) {
					e.printStackTrace();
				}
		   	}
	   	}
	   	else{
	   		
	   		LinearLayout eventObject = new LinearLayout(this);
	   		eventObject.setOrientation(LinearLayout.VERTICAL);
	   		LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	   		eventObject.setPadding(0, 0, 0, 8);
	   		eventObject.setLayoutParams(lparams);
	   				   		
	   		TextView eventCaption = new TextView(this);	   		
	   		eventCaption.setLayoutParams(lparams);
	   		eventCaption.setText("There are no events for this date.");
	   		eventCaption.setTextSize(20);
	   		eventCaption.setTypeface(null,Typeface.BOLD);
	   		eventCaption.setPadding(0, 0, 0, 4);
	   		eventObject.addView(eventCaption);
	   		
	   		communityContainer.addView(eventObject);
	   		
	   	}
   	
		// This runs whether or not any block was added.
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		LinearLayout container = (LinearLayout)findViewById(R.id.sub_container);
		container.setVisibility(View.VISIBLE);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
       getMenuInflater().inflate(R.menu.basic, menu);
       return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       Intent i;

       int itemId = item.getItemId();
       if (itemId == R.id.menu_settings) {
           i = new Intent(this, SettingsActivity.class);
           startActivityForResult(i, 1); 
           return true;
       } else {
          return super.onOptionsItemSelected(item);
       }
   }
   
   @Override
	  protected void onPause() {
	    adView.pause();
	    // Set after pausing the ad and before the superclass call, so a task finishing from here
	    // on defers to onResume.
	    paused = true;
	    super.onPause();
	  }

	  @Override
	  protected void onResume() {
	    super.onResume();
	    adView.resume();
	    paused = false;
	    // reload is cleared before the new task starts, so a second resume does not start another
	    // download.
	    if(reload){
	    	reload = false;
	    	new DownloadEventsTask(this).execute((Void)null);
	    }
	  }

	  /** Called before the activity is destroyed. */
	  @Override
	  public void onDestroy() {
	      adView.removeAllViews();
	      adView.destroy();
	      super.onDestroy();
	  }
   

   /**
    * Static and holding only a weak reference, so a pending download does not keep a finished
    * activity alive. Each phase re-reads the reference and stops if the activity is gone.
    */
   public static class DownloadEventsTask extends AsyncTask<Void, Void, Boolean>{

	   private WeakReference<ViewCommunityToday> activityReference;


	   DownloadEventsTask(ViewCommunityToday context) {
	        activityReference = new WeakReference<ViewCommunityToday>(context);
	   }

	   @Override
	   protected Boolean doInBackground(Void... params) {

		   JSONParser gdmParser = new JSONParser();
		   boolean jsonReturned = false;
		   JSONObject jObj;
		   JSONObject jsonForm = null;

		   ViewCommunityToday activity = activityReference.get();
		   if(activity == null){
			   return false;
		   }
		   SharedPreferences settings = activity.getSharedPreferences("GDM",
		     MODE_PRIVATE);
		   // The preferences are read on the background thread. An unset prefix leaves the URL
		   // starting at "/templates/...".
		   String domainPrefix = settings.getString("domainPrefix","");

		   // No request is made while paused or when the data source is null. The task then
		   // returns false, and onPostExecute chooses between setupView and reload.
		   if(!activity.paused){
			   if(MainAppDelegate.getDataSource() != null){
				   try {


                       Calendar dayCalendar = Calendar.getInstance();
                       dayCalendar.setTime(activity.dateToCheck);

                       // The day goes out as MM/dd/yyyy in the "ed" parameter, matching the
                       // pattern setupView parses. path is appended as given.
                       String requestDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(dayCalendar.getTime());

                       jObj = gdmParser.parseJSON(domainPrefix+"/templates/json_daily_event_list?path="+activity.path+"&ed="+requestDate);

                       // jsonForm starts as null, so these lines leave it equal to jObj: a
                       // non-null result is assigned and a null result keeps it null.
                       if (jsonForm != jObj) {
                           jsonForm = jObj;
                       }

                       // Only a non-null object counts as a response. A JSONException from the
                       // parser leaves jsonReturned false and the stored events untouched.
                       if (jsonForm != null) {
                           jsonReturned = true;
                       }
                   } catch (JSONException e1) {
                       e1.printStackTrace();
                   }

                   if(jsonReturned == true){
                       // Stored events are deleted only after a response arrived, so the source
                       // then holds just this day's list. If a field fails partway through, the
                       // events inserted before the failure stay and false is returned.
                       MainAppDelegate.getDataSource().deleteAllEvents();
                       JSONObject jsonObject = null;
                       JSONObject eventsObject = null;
                       JSONArray tempJsonArray = null;
                       try {
                           // Each entry of the "event" array inside "events" must carry all seven
                           // string keys. A missing key throws JSONException.
                           eventsObject = jsonForm.getJSONObject("events");
                           tempJsonArray = eventsObject.getJSONArray("event");

                           for (int i = 0; i < tempJsonArray.length(); i++) {
                               jsonObject = tempJsonArray.getJSONObject(i);
                               MainAppDelegate.getDataSource().createEvent(
                                       jsonObject.getString("title"),
                                       jsonObject.getString("url"),
                                       jsonObject.getString("location"),
                                       jsonObject.getString("summary"),
                                       jsonObject.getString("info"),
                                       jsonObject.getString("time"),
                                       jsonObject.getString("date"));

                           }
                           return true;
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }
					}
			   	}
		   }
	   	// Reached when paused, without a data source, without a response, or after a failed field
	   	// read.
	   	return false;
	   }
	   @Override
	   protected void onPostExecute(Boolean results) {
	      // The result is ignored. setupView runs whenever the activity is not paused and shows
	      // whatever the data source currently holds; while paused, onResume downloads again.
	      ViewCommunityToday activity = activityReference.get();
	      // The activity was collected, so there are no views to update and no flag to set.
	      if(activity == null){
	    	  return;
	      }
	      if(!activity.paused){
	    	  activity.setupView();
	    
	      }
	      else{
	    	  activity.reload = true;
	      }
	   }
	}
   
   @Override
    public void onStart() {
        super.onStart();
        //Activity Tracking for GA 
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        // onStop checks the same two flags, so activityStop runs only where activityStart ran.
        if (!isAmazonDevice && !fromAmazonStore) {
	        String[] ids = { "Stations." + getString(R.string.call_letters) };
            // Start Quantcast
	    	QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, ids);
        }
        
    }
 
    @Override
    public void onStop() {
        super.onStop();
        if (!isAmazonDevice && !fromAmazonStore)
	    	QuantcastClient.activityStop();
    }
   
}
