/*
 * Shows one web page in a WebView inside the base activity's frame, above an ad banner, with
 * analytics screen naming and audience measurement around it. onCreate reads the launch extras and
 * builds the address through pageUrl, which subclasses can override. It then sets up the ad
 * through AdViewHelper and loads the page, and hides the loading view and shows the content
 * container when a page finishes. Pause, resume and destroy are passed on to the ad view. onStart
 * and onStop open and close the measurement session unless either device check made in onCreate
 * matched, and phones are locked to portrait.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

/**
 * Shows the scores page for one score type in a WebView above an ad banner. The page address is
 * the setup's sports server with the "scoretype" extra as its query.
 */
public class ViewSports extends BaseActivity {

    /**
     * Set in onCreate and dereferenced without a null check in onPause, onResume and onDestroy, so
     * onCreate must always reach the ad setup.
     */
    private PublisherAdView adView;
    String wnszNum;
    /**
     * The "container" extra, or "" when it is absent; it is also the screen-name prefix when no
     * trackerString extra is given.
     */
    String activeContainer = null;
    RelativeLayout adview;
    LinearLayout subContainer;
    /**
     * Both flags are computed once in onCreate and read in onStart and onStop; measurement runs
     * only while both are false.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.activity_webview, frameLayout);

        subContainer = (LinearLayout) findViewById(R.id.sub_container);

        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        // getInstallerPackageName returns null when no installer is recorded, hence the null check
        // before the case-insensitive compare.
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");

        Bundle extras = getIntent().getExtras();
        // Stays "" when there are no extras, and that empty address is what gets loaded.
        String pageUrl = "";
        if (extras != null) {
            wnszNum = extras.getString("adzone");
            String title = extras.getString("title");
            // Dispatched virtually, so a subclass such as ViewUGCForm supplies its own address.
            pageUrl = pageUrl(extras);
            activeContainer = extras.getString("container", "");
            setContainer(activeContainer);

            // The screen name is prefix/title: trackerString "Sports" and title "Scores" give
            // "Sports/Scores". Without a trackerString the container name is the prefix, and a
            // missing title appears as "null".
            String trackerString = extras.getString("trackerString", "");
            if (!trackerString.equals("")) {
                MainAppDelegate.getGaTracker().setScreenName(trackerString + "/" + title);
            } else {
                MainAppDelegate.getGaTracker().setScreenName(activeContainer + "/" + title);
            }
        }

        adview = (RelativeLayout) findViewById(R.id.adview);
        AdViewHelper adHelper = new AdViewHelper();
        adView = adHelper.setupAdView(adview, wnszNum, this, this, false);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Mail and phone links go to other apps; everything else loads here.
                if (url.startsWith("mailto:")) {
                    url = url.replaceFirst("mailto:", "").trim();
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});
                    startActivity(emailIntent);
                } else if (url.startsWith("tel:")) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(phoneIntent);
                } else {
                    view.loadUrl(url);
                }

                // Returning true means the WebView does not load the URL itself, which is why the
                // last branch calls loadUrl explicitly.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.loadingView).setVisibility(View.GONE);
                subContainer.setVisibility(View.VISIBLE);
            }
        });

        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs 0..100 while Activity.setProgress takes 0..10000, so 37
                // becomes 3700.
                activity.setProgress(progress * 100);
            }
        });

        webView.loadUrl(pageUrl);

        // Only devices whose isTablet resource is false are held in portrait.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** The scores page of the setup's sports server for the "scoretype" extra. */
    String pageUrl(Bundle extras) {
        SharedPreferences settings = getSharedPreferences("GDM", MODE_PRIVATE);
        // With server S and scoretype "high school" this gives "S?scoretype=high%20school"; an
        // unset server leaves just the query.
        return settings.getString("sports_server", "") + "?scoretype=" + Uri.encode(extras.getString("scoretype", ""));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.basic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivityForResult(i, 1);
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so the two calls
        // mirror each other.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        // Child views are removed before destroy releases the ad.
        adView.removeAllViews();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view under the name that onCreate set on the shared tracker.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] ids = {"Stations." + getString(R.string.call_letters)};
            QuantcastClient.activityStart(this, getString(R.string.quantcast_api_key), null, ids);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops only under the same condition that started the session in onStart.
        if (!isAmazonDevice && !fromAmazonStore) {
            QuantcastClient.activityStop();
        }
    }
}
