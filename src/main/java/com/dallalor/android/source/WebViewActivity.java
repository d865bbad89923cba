/*
 * Shows a web page passed in through intent extras, either in a Chrome Custom Tab or in an
 * embedded WebView under a banner ad. onCreate reads the url, title, ad zone and container extras
 * plus station settings from the GDM preferences and sets the analytics screen name. It then
 * either launches a custom tab styled from the saved nav color and finishes, or sets up the
 * WebView, whose client sends mailto and tel links to other apps and loads every other link in
 * place. The banner stays visible only while the current URL contains the station call letters.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.Objects;

public class WebViewActivity extends BaseActivity {

    /**
     * Set in onCreate. Together with fromAmazonStore it keeps Quantcast measurement off on Amazon
     * devices and on installs from the Amazon store.
     */
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    /**
     * Kept so the inner WebChromeClient can call setProgress on the activity.
     */
    private final AppCompatActivity activity = this;
    private String url, title;
    private ProgressBar progressBar;
    private WebView webView;
    private PublisherAdView adView;
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Pending upload callback; onActivityResult answers it for FILECHOOSER_RESULTCODE and then
     * clears it.
     */
    private ValueCallback<Uri> mUploadMessage;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate your child layout
        getLayoutInflater().inflate(R.layout.activity_webview, frameLayout);

        // Progress Bar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // CustomWebChromeClient reports page progress from 0 to 100, which matches this maximum.
        this.progressBar.setMax(100);

        // Checks to see if this is an Amazon device
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");

        //Checks to see if the app was downloaded from the Amazon marketplace
        String installer = this.getPackageManager().getInstallerPackageName(this.getPackageName());
        // getInstallerPackageName returns null when no installer is recorded, for example for a
        // sideloaded app; fromAmazonStore then stays false.
        if (installer != null) {
            fromAmazonStore = installer.equalsIgnoreCase("com.amazon.venezia");
        }
        // Adview Preferences
        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
        // Missing preferences default to empty strings. These finals are captured by the WebView
        // client below.
        final String domain = prefs.getString("domain", "");
        final String domainPrefix = prefs.getString("domainPrefix", "");
        final String station_callletters = prefs.getString("station_callletters", "");

        Bundle extras = getIntent().getExtras();
        // With no extras nothing is loaded, and only the orientation rule at the end applies. When
        // extras exist, openExternal must be present or requireNonNull throws: true or external
        // takes the custom tab path, and any other value takes the WebView path.
        if (extras != null) {
            title = extras.getString("title");
            String adZone = extras.getString("adzone");
            url = extras.getString("url");
            setContainer(extras.getString("container"));

            String trackerString = extras.getString("trackerString","");
            // The screen name is the passed tracker string plus a slash and the title; without one
            // it is the container plus a slash and the title.
            if(!trackerString.equals("")) {

                //set custom tracker string if it's passed in
                trackerString += "/"+ title;
                MainAppDelegate.getGaTracker().setScreenName(trackerString);
            } else {
                //set default tracker string
                trackerString = container +"/"+ title;
                MainAppDelegate.getGaTracker().setScreenName(trackerString);
            }

            // handler to determine what web layout to use
            if(Objects.requireNonNull(extras.getString("openExternal")).equals("true") || Objects.requireNonNull(extras.getString("openExternal")).equals("external")) {

                // Give WebViewActivity the rest of the domain name.
                if(extras.getString("isExternalVideo","false").equals("true")) {
                    // External video URLs arrive without the start of the address and get the
                    // stored domainPrefix in front.
                    url = domainPrefix + url;
                }

                // The custom tab's action button shares the page through the same text/plain
                // intent that the menu's share item uses.
                Intent actionIntent = returnShareIntent();

                Intent settingsIntent = new Intent(this, SettingsActivity.class);

                PendingIntent pendingSettingsIntent = PendingIntent.getActivity(this, 100, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                PendingIntent pendingIntent = PendingIntent.getActivity(this, 100, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Bitmap shareIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu_share);

                // nav_color is stored as r,g,b. Spaces are removed before splitting, and each of
                // the first three parts must parse as an integer.
                String nav_color = prefs.getString("nav_color", "255,255,255");

                nav_color = nav_color.replace(" ", "");

                String[] nav_color_arr = nav_color.split(",");

                // Each channel is multiplied by 0.8 and truncated: for 200,100,50 the toolbar is
                // rgb(200,100,50) and the secondary toolbar rgb(160,80,40); the white default
                // gives 204 for each channel.
                int secondaryToolbarColor = Color.rgb((int) (Integer.parseInt(nav_color_arr[0]) * .8), (int) (Integer.parseInt(nav_color_arr[1]) * .8), (int) (Integer.parseInt(nav_color_arr[2]) * .8));

                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

                intentBuilder.setToolbarColor(Color.rgb(Integer.parseInt(nav_color_arr[0]), Integer.parseInt(nav_color_arr[1]), Integer.parseInt(nav_color_arr[2])));

                intentBuilder.setSecondaryToolbarColor(secondaryToolbarColor);

                intentBuilder.setShowTitle(true);

                intentBuilder.enableUrlBarHiding();

                intentBuilder.addDefaultShareMenuItem();

                intentBuilder.setActionButton(shareIcon, "Share Link", pendingIntent, true);

                intentBuilder.addMenuItem("Settings", pendingSettingsIntent);

                CustomTabsIntent customTabsIntent = intentBuilder.build();

                // The tab opens the resolved URL, and finish() then closes this activity, so
                // leaving the tab returns to the screen that started it.
                customTabsIntent.launchUrl(this, Uri.parse(url));

                finish();
            } else {

                // Return the banner ad
                final RelativeLayout adview = (RelativeLayout) findViewById(R.id.adview);
                // The banner for the passed ad zone is built inside the adview container; the
                // returned view is kept so it can be paused, resumed and destroyed.
                AdViewHelper adViewHelper = new AdViewHelper();
                adView = adViewHelper.setupAdView(adview, adZone, this, this,false);

                // The banner is shown only when the URL contains the station call letters,
                // ignoring case. The same test runs again on each overridden link, page start,
                // page finish and progress update, so it follows redirects to other domains.
                if(url!=null) {
                    if(url.toLowerCase().contains(station_callletters.toLowerCase())) {
                        adview.setVisibility(View.VISIBLE);
                    }
                    else{
                        adview.setVisibility(View.GONE);
                    }
                }

                // This is the part that sets the webView's client and adds the WebViewClient methods.
                webView = findViewById(R.id.webView);
                // JavaScript and DOM storage are turned on for the pages loaded here.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);

                // Set mixed state on the webview
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Compatibility mode lets an https page load some http content.
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                } else {
                    // Below Lollipop the setter is looked up by reflection; if it is missing, the
                    // exception is swallowed and the default setting stays.
                    try {
                        //noinspection JavaReflectionMemberAccess
                        WebSettings.class.getMethod("setMixedContentMode", int.class)
                                .invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    } catch (Exception ignored) {
                        // Keep LogCat clean
                    }
                }

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                        // Returning true for every URL means this client handles each navigation
                        // itself: mailto opens an email app, tel opens the dialer, and anything
                        // else is loaded into this same WebView.
                        if(url.startsWith("mailto:")) {
                            // The address extra is the URL with its first mailto: prefix removed
                            // and trimmed.
                            String addr = url.replaceFirst("mailto:", "").trim();
                            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addr});
                            WebViewActivity.this.startActivity(i);
                        } else if(url.startsWith("tel:")) {
                           Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                           WebViewActivity.this.startActivity(i);
                        } else {
                            // Remove banner ad if legit link after redirect or domain jump
                            if(url.toLowerCase().contains(station_callletters.toLowerCase())) {
                                adview.setVisibility(View.VISIBLE);
                            }
                            else{
                                adview.setVisibility(View.GONE);
                            }

                            view.loadUrl(url);
                        }
                        return true;
                    }

                    // Starting the progress bar
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Reset the progressBar on page refresh
                        progressBar.setProgress(0);
                        // Remove banner ad if legit link after redirect or domain jump
                        if(url.toLowerCase().contains(station_callletters.toLowerCase())) {
                            adview.setVisibility(View.VISIBLE);
                        }
                        else{
                            adview.setVisibility(View.GONE);
                        }
                        // While a page loads, loadingView covers the content and sub_container is
                        // hidden; onPageFinished swaps them back.
                        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                        findViewById(R.id.sub_container).setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Remove banner ad if legit link after redirect or domain jump
                        if(url.toLowerCase().contains(station_callletters.toLowerCase())) {
                            adview.setVisibility(View.VISIBLE);
                        }
                        else{
                            adview.setVisibility(View.GONE);
                        }
                        findViewById(R.id.loadingView).setVisibility(View.GONE);
                        findViewById(R.id.sub_container).setVisibility(View.VISIBLE);
                    }
                });

                // This client reports page progress and updates the banner on each progress
                // change.
                webView.setWebChromeClient(new CustomWebChromeClient());

                // Load the requested page
                if(url != null && !url.equals("")) {

                    // Image gallery URLs are rewritten before loading. With fromStory true, the
                    // url extra is a story ID placed after the App_Slide_Show template's sid
                    // parameter; with fromStory present but not true, the URL loads unchanged;
                    // without fromStory, the domain is put in front of the path and &fs=y is added
                    // when showFullScreen is true.
                    if(extras.containsKey("isImageGallery") && Objects.requireNonNull(extras.getString("isImageGallery")).equals("true")) {
                        // Check to see if the link is from a story as we need to tap to slideshow as no sid was passed in
                        if (extras.containsKey("fromStory")) {
                            if (Objects.requireNonNull(extras.getString("fromStory")).equals("true")) {
                                url = "http://" + domain + "/templates/App_Slide_Show?sid=" + url;
                            }
                        } else {
                            // Prepend slideshow app deeplink
                            url = "http://" + domain + url;

                            // Check for fullScreen bool and add the &fs=y to the end of the url because it's true
                            if (extras.containsKey("showFullScreen") && Objects.requireNonNull(extras.getString("showFullScreen")).equals("true")) {
                                url = url + "&fs=y";
                            }
                        }
                    }

                    // The rewritten value also stays in the url field, which the share intent
                    // uses.
                    webView.loadUrl(url);
                }
            }
        }

        // Turn off landscape for non-tablets
        if(!getResources().getBoolean(R.bool.isTablet)) {
            // When isTablet is false the screen is locked to portrait; this runs even when extras
            // are missing.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Sends page progress to both the layout's bar and the activity's window progress, whose range
     * is 0 to 10000, hence the times 100. The GDM call letters are read again on each update to
     * set the banner.
     */
    protected class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Activity and WebView progress bar of loading page
            progressBar.setProgress(progress);
            activity.setProgress(progress * 100);
            // Adview Preferences
            SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
            String station_callletters = prefs.getString("station_callletters", "");
            RelativeLayout adview = (RelativeLayout) findViewById(R.id.adview);

            if (view.getUrl() != null && view.getUrl().toLowerCase().contains(station_callletters.toLowerCase())) {
                adview.setVisibility(View.VISIBLE);
            } else {
                adview.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                return true;

            case R.id.menu_settings:

                // Request code 1 equals FILECHOOSER_RESULTCODE, so returning from settings enters
                // that branch of onActivityResult, which returns at once when no upload callback
                // is waiting.
                Intent it = new Intent(WebViewActivity.this, SettingsActivity.class);

                //Start the intent for the settings activity
                startActivityForResult(it, 1);

                return true;

            case R.id.menu_share:
                startActivity(returnShareIntent());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // A URI is passed on only when the result is OK and data is present; otherwise null is
        // sent. The callback is then cleared so it is answered once.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;
            }

            Uri result = null;

            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }

    }

    /**
     * The ad and the WebView are paused before super.onPause. Both stay null when the custom tab
     * path ran, so the null checks are needed.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // resumeTimers resumes JavaScript timers for all WebViews in the process, not only this
        // one.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }
    @Override
    public void onDestroy() {
        // Destroy the AdView.
        if (adView != null) {
            // The ad's child views are removed before the ad is destroyed, and the WebView is
            // destroyed before super.onDestroy.
            adView.removeAllViews();
            adView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends a screen view hit under the screen name last set on the tracker; onCreate sets it
        // whenever extras exist.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // The Amazon flags are set in onCreate, which runs before onStart. onStop uses the same
        // test so start and stop calls pair up. The label is Stations. followed by the
        // call_letters string.
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] labels = { "Stations."+getString(R.string.call_letters) };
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
    public void onBackPressed() {

        boolean leaveScreen = true;

        if (this.webView != null) {

            String currentUrl = this.webView.getUrl();
            if (currentUrl != null) {
                String url_slash[] = currentUrl.split("/");
                if (this.webView.canGoBack() && url_slash.length > 3) {
                    this.webView.goBack();
                    leaveScreen = false;
                }
            }
        }

        if (leaveScreen) {
            super.onBackPressed();
        }
    }

    /**
     * Uses the title as subject and the url field as text. That field holds the URL resolved in
     * onCreate, not pages the WebView reached later, because the client's url parameter shadows
     * it.
     */
    public Intent returnShareIntent() {
        Intent actionIntent = new Intent();

        actionIntent.setAction(Intent.ACTION_SEND);

        actionIntent.putExtra(Intent.EXTRA_SUBJECT, title);

        actionIntent.putExtra(Intent.EXTRA_TEXT, this.url);

        actionIntent.setType("text/plain");

        return actionIntent;
    }

}
