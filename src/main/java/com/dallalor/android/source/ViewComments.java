/*
 * Shows one item's comments page in a JavaScript-enabled WebView with a banner ad. onCreate reads
 * the item's sid, path, ad zone and container from the intent, names the analytics screen, and
 * builds the page URL from the stored domain prefix. The WebView client keeps ordinary links in
 * the view and sends mail and phone links to other apps. The lifecycle methods pause, resume and
 * destroy the ad and start or stop measurement, gated by two flags set in onCreate.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

public class ViewComments extends BaseActivity { 
    
	private PublisherAdView adView;
	String wnszNum;
	String activeContainer = null;
	RelativeLayout adview;
	LinearLayout subContainer;
	FrameLayout webContainer;
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    getLayoutInflater().inflate(R.layout.activity_webview, frameLayout);
	    
	    webContainer = (FrameLayout)findViewById(R.id.web_container);
	    subContainer = (LinearLayout)findViewById(R.id.sub_container);
	    
	    // Both flags are computed once here and read by onStart and onStop, which run after
	    // onCreate. A null installer name counts as no match.
	    isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
	    String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
	    fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");

	    String domainPrefix = null;

	    Bundle extras = getIntent().getExtras();	
	    // With no extras, sid and path stay empty, so the URL carries empty sid and spath values.
	    // If the bundle exists but lacks either key, getString yields null, which concatenation
	    // writes as "null".
	    String sid = "";
	    String path = "";
	    if (extras != null) {
	    	wnszNum = extras.getString("adzone");
	    	String title = extras.getString("title");
	        sid = extras.getString("sid");
	        path = extras.getString("path");
	        activeContainer = extras.getString("container");
	        setContainer(activeContainer);
	    	
	    	String trackerString = extras.getString("trackerString", "");
	        
	        
	        // The tracker string wins over the container. For example, an empty tracker string,
	        // container "home" and title "Comments" give "home/Comments".
	        if(!trackerString.equals("")){
	        	String screenName = trackerString+"/"+title;
	    	    MainAppDelegate.getGaTracker().setScreenName(screenName);        	
	        }
	        else{
	        	String screenName = activeContainer+"/"+title;
	    	    MainAppDelegate.getGaTracker().setScreenName(screenName);
	        	
	        }
	    }
	    
	    SharedPreferences settings = getSharedPreferences("GDM",
		    MODE_PRIVATE);   
	    
		// With no saved prefix the default is empty, so the URL starts with the bare
		// "/templates/..." path.
		domainPrefix = settings.getString("domainPrefix","");
	    
	    adview = (RelativeLayout) findViewById(R.id.adview);									
		AdViewHelper adHelper = new AdViewHelper();
		// onPause, onResume and onDestroy call this ad view without a null check.
		adView = adHelper.setupAdView(adview,wnszNum,this,this,false);
	    
	    WebView webView = (WebView) findViewById(R.id.webView);
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebViewClient(new WebViewClient(){
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	    // Returning true below means every link is handled here. Mail links open a mail
	    	    // app with the address as recipient, phone links open the dialer without
	    	    // calling, and anything else loads in this same WebView.
	    	    if(url.startsWith("mailto:"))
	    	    {
	    	        // Only the first "mailto:" is removed. The trimmed remainder goes both into
	    	        // the rebuilt data URI and in as the single recipient.
	    	        url = url.replaceFirst("mailto:", "").trim();
	    	        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + url)); 
	    	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url}); 
	    	        startActivity(emailIntent);
	    	    }
	    	    else if(url.startsWith("tel:"))
	    	    {
	    	        Intent phoneIntent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
	    	        startActivity(phoneIntent);
	    	    }
	    	    else
	    	    {
	    	        view.loadUrl(url);
	    	    }

	    	    return true;
	    	}
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		// This runs after every page load, including pages reached through links.
	    		findViewById(R.id.loadingView).setVisibility(View.GONE);
	    		subContainer.setVisibility(View.VISIBLE);
	    	}	    	
	    });	    
	    
	    final ViewComments activity = this;
	    
	    webView.setWebChromeClient(new WebChromeClient() {
	       // For example, a WebView progress of 50 is passed to the activity as 5000.
	       public void onProgressChanged(WebView view, int progress) {
	          // Activities and WebViews measure progress with different scales.
	          activity.setProgress(progress * 100);
	       }
	       
	       // Returning true marks each console message as handled, so the page's console output is
	       // not passed on.
	       public boolean onConsoleMessage(ConsoleMessage cmsg)
	       {
	           return true;
	       }
	    });
	    
	    // sid and path are appended as given, without URL encoding.
	    webView.loadUrl(domainPrefix+"/templates/mobileFeaturesFrontPage?typeName=comments&sid="+sid+"&spath="+path+"&device=android");
	    // Phones are locked to portrait, while devices whose isTablet resource is true keep
	    // rotation.
	    if(!getResources().getBoolean(R.bool.isTablet))
		     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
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
        } else
            return super.onOptionsItemSelected(item);
    }

	@Override
	  protected void onPause() {
	    adView.pause();
	    super.onPause();
	  }

	  @Override
	  protected void onResume() {
	    super.onResume();
	    adView.resume();
	  }

	  /** Called before the activity is destroyed. */
	  @Override
	  public void onDestroy() {
	      adView.removeAllViews();
	      adView.destroy();
	      super.onDestroy();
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
	        if (!isAmazonDevice && !fromAmazonStore) {
 		    	QuantcastClient.activityStop();
	        }
	    }
}
