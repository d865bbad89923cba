/*
 * Fills a caller-supplied RelativeLayout with an ad and returns the PublisherAdView it created.
 * The ad size comes from orientation, screen size in dp, the activity's simple class name and the
 * cubeAd flag. A standard unit gets a PublisherAdView in a centred container, and if it fails to
 * load, a tappable default image that opens a fixed URL through ActionHandler. A unit id
 * containing "yieldmo/ic" instead loads a custom template ad and renders script HTML in a WebView.
 * That path does not assign adView, so the return value is whatever the field already held.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;

public class AdViewHelper {

    /**
     * Created only on the standard path and returned to the caller. It is kept as a field so
     * repeated calls on one instance return the latest view.
     */
    private PublisherAdView adView;
    /**
     * Created on the script path. The template-loaded callback later writes the ad HTML into it.
     */
    private WebView webview;
    /**
     * Set to true for script ad units and never reset. Once one call sees such a unit, later calls
     * on the same instance also take the WebView path, and the failure listener reads it too.
     */
    private boolean YMCheck = false;

    /**
     * adview is the host layout the ad goes into, and adView is the ad itself. It creates views,
     * so it must run on the UI thread. It returns null if no standard ad has ever been built by
     * this instance.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public PublisherAdView setupAdView(final RelativeLayout adview, final String adUnitId,
                                            final Context context, Activity activity, final boolean cubeAd) {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Converts pixels to dp. For example, 1080 px at density 2.625 is about 411 dp.
                float dpHeight = metrics.heightPixels / metrics.density;
                float dpWidth = metrics.widthPixels / metrics.density;

                AdSize adSize = new AdSize(320,50);
                int adHeight = 50;

                // Size rules by case. Landscape in ViewWeather uses 768x90 if at least 728 dp wide
                // and over 600 dp tall, else 320x50. Other landscape screens use 1024x90 only if
                // at least 1024 dp wide and over 600 dp tall, else 480x32. Portrait uses 768x90 or
                // 320x50 by the 728/600 test. A 891x411 dp phone in landscape gets 480x32.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The activity is matched by its simple class name string, so renaming that
                    // class changes which branch it takes.
                    if(activity.getClass().getSimpleName().equals("ViewWeather")){
                        if(dpWidth >= 728 && dpHeight > 600){
                            adSize = new AdSize(768, 90);
                            adHeight = 90;
                        }
                        else{
                            adSize = new AdSize(320,50);
                            adHeight = 50;
                        }
                    }
                    else {
                        if(dpWidth >= 1024 && dpHeight > 600){
                            adSize = new AdSize(1024, 90);
                            adHeight = 90;
                        }
                        else{
                            adSize = new AdSize(480,32);
                            adHeight = 32;
                        }
                    }
                }
                else {
                    if(dpWidth >= 728 && dpHeight > 600){
                        adSize = new AdSize(768, 90);
                        adHeight = 90;
                    }
                    else{
                        adSize = new AdSize(320,50);
                        adHeight = 50;
                    }
                }

                // A cube ad overrides every size above with 300x250.
                if(cubeAd){
                    adSize = new AdSize(300,250);
                    adHeight = 250;
                }

                // indexOf greater than 0 needs the marker to appear after the first character. An
                // id that begins with "yieldmo/ic" does not set the flag.
                if(adUnitId.indexOf("yieldmo/ic") > 0){
                    YMCheck = true;
                }

                if(!YMCheck){
                    LinearLayout adcontainer = new LinearLayout(context);

                    adcontainer.setOrientation(LinearLayout.VERTICAL);

                    RelativeLayout.LayoutParams adParams;

                    // Converts dp to px, rounded by adding 0.5 before truncating. For example, 50
                    // dp at density 2.625 gives 131.75, which becomes 131 px.
                    int adHeightPixels = (int) (adHeight * context.getResources()
                            .getDisplayMetrics().density + 0.5f);

                    // True when "weather" is absent (-1) or at index 0. Those units get a grey,
                    // fixed-height container. Other weather units wrap their content with no
                    // background.
                    if(adUnitId.indexOf("weather") < 1) {
                        adcontainer.setBackgroundColor(Color.parseColor("#565456"));
                        adParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, adHeightPixels);
                    }
                    else{
                        adParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    }

                    adcontainer.setLayoutParams(adParams);
                    adcontainer.setGravity(Gravity.CENTER);

                    adView = new PublisherAdView(context);

                    // On tablet builds a non-cube ad may only be a smart banner. Otherwise the
                    // computed size is offered with smart banner as an alternative.
                    if(activity.getString(R.string.device_type).equals("tablet") && !cubeAd){
                        adView.setAdSizes(AdSize.SMART_BANNER);
                    }
                    else{
                        adView.setAdSizes(adSize, AdSize.SMART_BANNER);
                    }

                    // The container joins the host before the ad view is placed in it, and the ad
                    // request is made last.
                    adview.addView(adcontainer);

                    // A freshly created PublisherAdView has no unit id, so the passed id is
                    // applied here.
                    if(adView.getAdUnitId() == null || adView.getAdUnitId().isEmpty()){
                        adView.setAdUnitId(adUnitId);
                    }
                    adcontainer.addView(adView);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Removes a backup image left by an earlier failure, found by its tag,
                            // and reveals the host.
                            if(adview.findViewWithTag("backup_ad_image") != null){
                                adview.removeView(adview.findViewWithTag("backup_ad_image"));
                            }
                            adview.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Logs a legend of the common error codes before the actual code.
                            Log.e("HERE", "INTERNAL: 0");
                            Log.e("HERE", "INVALID: 1");
                            Log.e("HERE", "NETWORK: 2");
                            Log.e("HERE", "NO FILL: 3");
                            Log.e("HERE", "AD ERROR: " + errorCode);

                            // Standard units get a tappable fallback image. The other branch
                            // collapses the host with an empty zero-size layout.
                            if (!YMCheck) {
                                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                final LinearLayout defaultAd = new LinearLayout(context);
                                defaultAd.setLayoutParams(adParams);
                                defaultAd.setTag("backup_ad_image");
                                defaultAd.setOrientation(LinearLayout.HORIZONTAL);

                                ResizableImageView adImage = new ResizableImageView(context);
                                adImage.setLayoutParams(adParams);

                                String defaultAdImageURL = "";

                                // Landscape uses the 480x32 image and portrait the 320x50 one.
                                // cubeAd then overrides either with 300x250, so large tablet sizes
                                // still get the small banner image.
                                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    defaultAdImageURL = "http://media.graytvinc.com/designimages/android_app_default_ad_480x32.jpg";
                                }
                                else{
                                    defaultAdImageURL = "http://media.graytvinc.com/designimages/android_app_default_ad_320x50.jpg";
                                }

                                if (cubeAd) {
                                    defaultAdImageURL = "http://media.graytvinc.com/designimages/android_app_default_ad_300x250.jpg";
                                }

                                // Glide loads the image asynchronously, so the view is attached
                                // before the picture arrives.
                                Glide.with(context).load(defaultAdImageURL).into(adImage);
                                adImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Builds an action_get_url intent, where extra "true"
                                        // becomes openExternal. The ad unit id is sent as the ad
                                        // zone and the tracker is "Default Ad".
                                        ActionHandler actionHandle = new ActionHandler(context);
                                        Intent actionIntent = actionHandle.getSingleIntent("action_get_url", "Investigate TV", "https://www.investigatetv.com", "true", "", adUnitId, "Default Ad");
                                        context.startActivity(actionIntent);
                                    }
                                });

                                // Clearing the host drops the ad container. The tagged backup
                                // layout is added instead, so a later onAdLoaded can find and
                                // remove it.
                                adview.removeAllViews();
                                defaultAd.addView(adImage);
                                adview.addView(defaultAd);
                            }
                            else{
                                LinearLayout.LayoutParams yieldMoAdParams = new LinearLayout.LayoutParams(0,0);

                                final LinearLayout yieldMoAd = new LinearLayout(context);
                                yieldMoAd.setLayoutParams(yieldMoAdParams);
                                yieldMoAd.setOrientation(LinearLayout.VERTICAL);

                                adview.removeAllViews();
                                adview.addView(yieldMoAd);
                            }
                        }
                    });

                    // Devices registered with addTestDevice receive test ads in place of live ones
                    // for this request.
                    PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
                    adBuilder.addTestDevice("2B19D636E99FF8D7AC27F392F1CB7871")
                            .addTestDevice("1E537260E27999B84BB35C9C5EBEDE4F")
                            .addTestDevice("539EF341A4D80C5D443CBD0A24BA4425")
                            .addTestDevice("DA822D11BF3134F5322CAB88CB20F418")
                            .addTestDevice("36E9253C05BFF56E02AA45D67521554A");
                    PublisherAdRequest adRequest = adBuilder.build();

                    // Loading is asynchronous, and its result arrives through the listener set
                    // above.
                    adView.loadAd(adRequest);
                }
                else{
                    // Any exception in this branch, such as WebView creation failing on a device
                    // without a working WebView, leads to the error dialog instead of a crash.
                    try {
                        webview = new WebView(activity);

                        LinearLayout.LayoutParams webviewParms = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);

                        webview.setLayoutParams(webviewParms);

                        // The ad HTML depends on inline and remote scripts, which need JavaScript.
                        webview.getSettings().setJavaScriptEnabled(true);

                        SharedPreferences gdmPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                        // With no stored template id, no ad is requested and the host is shrunk to
                        // zero size.
                        final String ymTemplateID = gdmPrefs.getString("ym_template_id", "");
                        final String domainPrefix = gdmPrefs.getString("domainPrefix", "");

                        if (!ymTemplateID.isEmpty()) {
                            // Requests a custom template ad with that template id from the given
                            // unit. Only the loaded and failed callbacks do anything beyond
                            // logging.
                            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                                    .forCustomTemplateAd(
                                            ymTemplateID,
                                            new NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener() {
                                                @Override
                                                public void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad) {
                                                    // Puts the ad's "YieldMoPlacementID" text asset into
                                                    // the div id as "ym_<id>". The inline script adds
                                                    // the remote script only if window._ym is undefined;
                                                    // otherwise it calls chkPls if present, so repeated
                                                    // ads on one page reuse the loaded script.
                                                    String myHTML =
                                                            "<html><head></head><body style=\"background-color:rgba(0, 0, 0, 0.0) !important;\" ><script aysnc=\"async\" src=\"mraid.js\"></script><div  style=\"background-color:rgba(0, 0, 0, 0.0) !important;\" id=\"ym_" + ad.getText("YieldMoPlacementID") + "\" class=\"ym\"></div>" +
                                                                    "<script " +
                                                                    "async=\"async\" " +
                                                                    "type=\"text/javascript\">" +
                                                                    "(function(e,t){if(t._ym===void 0){t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\",m.async=!0,m.src=\"//static.yieldmo.com/ym.m1.js\",(e.getElementsByTagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})(document,window);" +
                                                                    "</script>" +
                                                                    "</body></html>";

                                                    // domainPrefix is the base URL, so the relative
                                                    // "mraid.js" reference resolves against it.
                                                    webview.loadDataWithBaseURL(domainPrefix, myHTML, "text/html", "UTF-8", "");
                                                    // Custom template impressions are not counted
                                                    // automatically, so one is recorded once the HTML is
                                                    // handed to the WebView.
                                                    ad.recordImpression();
                                                }
                                            },
                                            new NativeCustomTemplateAd.OnCustomClickListener() {
                                                // Custom clicks are ignored, and taps are left to
                                                // the HTML in the WebView.
                                                @Override
                                                public void onCustomClick(NativeCustomTemplateAd ad, String assetName) {
                                                }
                                            })
                                    .withAdListener(new AdListener() {
                                        // Only logs. Rendering happens in the template-loaded
                                        // listener.
                                        @Override
                                        public void onAdLoaded() {
                                            Log.e("HERE", "SUCCESS");
                                        }

                                        // A failure only logs, and the WebView already added stays
                                        // empty.
                                        @Override
                                        public void onAdFailedToLoad(int errorCode) {
                                            Log.e("HERE", "INTERNAL: 0");
                                            Log.e("HERE", "INVALID: 1");
                                            Log.e("HERE", "NETWORK: 2");
                                            Log.e("HERE", "NO FILL: 3");
                                            Log.e("HERE", "AD ERROR: " + errorCode);

                                        }

                                    })
                                    .build();

                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                            adLoader.loadAd(adRequest);

                            // The WebView is added at once, and its content appears later when the
                            // template callback loads the HTML.
                            adview.removeAllViews();
                            // Both are transparent, so the host page shows through behind the ad
                            // HTML.
                            adview.setBackgroundColor(Color.TRANSPARENT);
                            webview.setBackgroundColor(Color.TRANSPARENT);
                            adview.addView(webview);
                        } else {
                            adview.removeAllViews();
                            // Replaces the host's layout params with a 0x0 size, so it takes no
                            // space. Any layout rules it had before are lost.
                            adview.setLayoutParams(new RelativeLayout.LayoutParams(
                                    0,
                                    0));
                            adview.addView(webview);
                        }
                    }
                    catch (Exception e){
                        // The dialog is shown only while the activity is alive, since showing one
                        // on a finishing or destroyed activity would fail.
                        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setTitle("Error");
                            alert.setMessage("There was an issue loading the view. Please back out of the app and try again. If the problem continues you may have an unsupported device.");
                            alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            alert.show();
                        }
                    }
                }
        // On the script path this is the adView from an earlier standard call on this instance, or
        // null if none was made.
        return adView;
    }
}
