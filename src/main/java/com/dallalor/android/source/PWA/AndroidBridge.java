/*
 * Connects a web app running in a WebView to its native Android activity. Page script calls the
 * methods marked @JavascriptInterface, and the class answers by running script in the page through
 * evaluateJavascript. After the ready call, setup data fetched from the page is saved to the "GDM"
 * preferences and used to tint the status bar. Menu messages choose which toolbar items are shown
 * and whether the back key is routed to the page. Analytics calls are forwarded to Google
 * Analytics, and the comScore label map built by a metadata call is reused by every later start
 * call.
 */
package com.dallalor.android.source.PWA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;

import com.comscore.Analytics;
import com.comscore.streaming.ReducedRequirementsStreamingAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.ActionHandler;
import com.dallalor.android.source.InboxView;
import com.dallalor.android.source.MainAppDelegate;
import com.dallalor.android.source.R;
import com.dallalor.android.source.SettingsActivity;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBridge {
    /**
     * Receives finish, startActivity and the status bar window; it is the same object as
     * pwaWebviewActivity.
     */
    private Activity mActivity;
    private WebView mWebView;
    private SharedPreferences sharedPreferences;
    private PwaWebviewActivity pwaWebviewActivity;
    /**
     * Written by handleMenuChange on the UI thread and read by the back-key listener; it stays
     * false until a menu message lists nativeBack.
     */
    private boolean useNativeBack = false;
    /**
     * Created lazily by the first content or ad start call and reused until a stop call passes
     * "true".
     */
    private ReducedRequirementsStreamingAnalytics streamingAnalytics;
    /**
     * Null until the first comScore metadata message; each such message swaps in a new map.
     */
    private HashMap<String, String> labels;

    AndroidBridge(Context context, Activity activity, WebView wv) {
        this.mActivity = activity;
        this.mWebView = wv;
        // This preferences file holds the font_size read below and the containerArray,
        // settingsArray and nav_color values written by getSetupData.
        this.sharedPreferences = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        // The cast throws ClassCastException unless the activity is a PwaWebviewActivity, whose
        // tracker, container, adzone and mMenu fields are read later.
        this.pwaWebviewActivity = (PwaWebviewActivity) this.mActivity;
        this.streamingAnalytics = null;

        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release is handled, so one press asks the page once; the press-down
                // event returns false.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // While the latest menu message lists nativeBack, the key falls through to
                    // default handling.
                    if (!useNativeBack) {
                        // The page's own goBack decides first, and its result, delivered later as
                        // JSON text, picks the native action.
                        mWebView.evaluateJavascript("window.goBack();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.e("HERE", "getBackButton json: " + value);

                                // A null or undefined result arrives as "null", so WebView history
                                // is used, and the activity closes once there is none. Any other
                                // result closes the activity only if it contains "home"; otherwise
                                // navigation is left to the page.
                                if (value.contains("null")) {
                                    if (mWebView.canGoBack()) {
                                        mWebView.goBack();
                                    }
                                    else {
                                        mActivity.finish();
                                    }
                                }
                                else {
                                    if (value.contains("home")) {
                                        mActivity.finish();
                                    }
                                }
                            }
                        });

                        // Returned at once, before the callback runs, so the key is consumed
                        // whatever the page answers.
                        return true;
                    }
                }

                return false;
            }
        });

        // Sends the saved font size into the page store; with no saved value the script carries
        // fontSize: 'normal', and with "large" it carries 'large'. The result is ignored.
        mWebView.evaluateJavascript("window.store.dispatch({type: 'SET_SETUP_PROP', fontSize: '" + this.sharedPreferences.getString("font_size", "normal") + "'});", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @JavascriptInterface
    public void onReadyHandler(String json) {
        // JavaScript interface calls arrive on a WebView background thread, but the WebView may
        // only be used from the UI thread. The json argument is not read.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSetupData();
            }
        });
    }

    @JavascriptInterface
    public void menuHandler(final String message) {
        Log.e("HERE", "menuHandler Message: " + message);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because it changes menu items and SearchView listeners.
                handleMenuChange(message);
            }
        });
    }

    @JavascriptInterface
    public void googleAnalyticsScreenHandler(String screenName) {
        String gaScreenName = "";

        // With tracker "news", container "home" and screenName "article" the name is
        // "news/home/article"; with an empty tracker it is "home/article".
        if ( !pwaWebviewActivity.tracker.isEmpty() ) {
            gaScreenName += pwaWebviewActivity.tracker + "/" + pwaWebviewActivity.container + "/" + screenName;
        } else {
            gaScreenName += pwaWebviewActivity.container + "/" + screenName;
        }

        // Google Analytics Screen View Tracking
        MainAppDelegate.getGaTracker().setScreenName(gaScreenName);
        // The screen name is set on the shared tracker before the hit is built, so this hit
        // carries it, and it stays set for later hits.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @JavascriptInterface
    public void googleAnalyticsEventHandler(String json) {
        try {
            // Missing keys become empty strings; JSON that cannot be parsed is logged and no event
            // is sent.
            JSONObject jObject = new JSONObject(json);
            String gCategory = "";
            String gAction = "";
            String gLabel = "";
            String gValue = "";

            if (jObject.has("category")) {
                gCategory = jObject.getString("category");
            }

            if (jObject.has("action")) {
                gAction = jObject.getString("action");
            }

            if (jObject.has("label")) {
                gLabel = jObject.getString("label");
            }

            if (jObject.has("value")) {
                // getString turns a JSON number into text, so 42 arrives as "42" and is parsed
                // back below.
                gValue = jObject.getString("value");
            }

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory(gCategory)
                    .setAction(gAction)
                    .setLabel(gLabel);

            // The value is optional
            if (!gValue.isEmpty()) {
                // A value such as "42" becomes 42. A value that is not a whole number is left out.
                try {
                    eventBuilder.setValue(Long.parseLong(gValue));
                } catch (NumberFormatException ignored) {
                }
            }

            MainAppDelegate.getGaTracker().send(eventBuilder.build());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void logHandler( String message ) {
        Log.e( "HERE", "logHandler Message: " + message );
    }

    @JavascriptInterface
    public void navigationHandler( String json ) {
        // Intentionally left empty
    }

    @JavascriptInterface
    public void syncDataHandler(String json) {
        // Intentionally left empty
    }

    @JavascriptInterface
    public void comScoreMetaDataHandler( String metaData ) {
        setComScoreMetadataObject( metaData );
    }

    @JavascriptInterface
    public void comScoreStartHandler( String isLiveString ) {
        // Any text containing "livestream", such as "livestream-main", counts as live; everything
        // else is tracked as on-demand.
        boolean isLive = isLiveString.contains( "livestream" );

        startComScoreTracking( isLive );
    }

    @JavascriptInterface
    public void comScoreAdStartHandler( String isLiveString ) {
        boolean isLive = isLiveString.contains( "livestream" );

        startComScoreAdTracking( isLive );
    }

    @JavascriptInterface
    public void comScoreStopHandler( String shouldClear ) {
        // Only the exact text "true" clears the streaming object; "TRUE" or "1" just stop it.
        stopComScoreTracking( ( shouldClear.equals("true") ) );
    }

    private void getSetupData() {
        mWebView.evaluateJavascript("window.getSetupData();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // evaluateJavascript returns the string as a quoted JSON literal, which is
                    // decoded as JSON, so "{\"setup\":{}}" becomes {"setup":{}}.
                    String decodedValue = new JSONArray( "[" + value + "]" ).getString( 0 );

                    // Expected shape: {"setup":{"container":[...],"settings":[...]}}. If either
                    // array is missing, a JSONException is thrown and nothing is stored.
                    JSONObject setupObj = new JSONObject( decodedValue ).getJSONObject( "setup" );
                    JSONArray containerArray = setupObj.getJSONArray( "container" );
                    JSONArray settingsArray = setupObj.getJSONArray( "settings" );

                    // Both arrays are saved as JSON text before the loop runs, so an error in a
                    // settings entry does not undo them.
                    sharedPreferences.edit().putString("containerArray", containerArray.toString()).apply();
                    sharedPreferences.edit().putString("settingsArray", settingsArray.toString()).apply();

                    // Each entry overwrites nav_color and the status bar colour, so the last entry
                    // wins.
                    for( int i = 0; i < settingsArray.length(); i++ ) {
                        JSONObject settingsObject = settingsArray.getJSONObject( i );
                        // A settings entry without nav_color throws, which stops the loop and
                        // skips all entries after it.
                        String navColor = settingsObject.getString( "nav_color" );
                        // nav_color must be "r,g,b" in decimal; spaces are ignored. Fewer than
                        // three parts or non-numbers are caught below, and nav_color is not stored.
                        String[] colorSplit = navColor.replace( " ", "" ).split( "," );

                        // Window.setStatusBarColor exists only from API 21, so older devices skip
                        // parsing and store nav_color exactly as given.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                            Window window = mActivity.getWindow();
                            double red = Integer.parseInt( colorSplit[0] );
                            double green = Integer.parseInt( colorSplit[1] );
                            double blue = Integer.parseInt( colorSplit[2] );

                            // Each channel is darkened by 20 percent and then truncated by the int
                            // cast, so "200,100,50" gives 160,80,40 and 255 gives 204.
                            red *= 0.8;
                            green *= 0.8;
                            blue *= 0.8;

                            window.setStatusBarColor(Color.rgb((int) red, (int) green, (int) blue));
                        }

                        // On API 21 and later this is reached only when all three parts parse, so
                        // the stored nav_color matches the bar colour just set.
                        sharedPreferences.edit().putString("nav_color", navColor).apply();
                    }
                } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void handleMenuChange( String menuString ) {
        // Uses the menu held by the activity. All four items are hidden first, so only buttons
        // named in this message's right array end up visible.
        Menu mMenu = pwaWebviewActivity.mMenu;
        MenuItem menuShare = mMenu.findItem( R.id.menu_share );
        MenuItem menuSettings = mMenu.findItem( R.id.menu_settings );
        MenuItem menuInbox = mMenu.findItem( R.id.menu_inbox );
        MenuItem menuSearch = mMenu.findItem( R.id.action_search );

        if( menuShare != null ) { menuShare.setVisible( false ); }
        if( menuSettings != null ) { menuSettings.setVisible( false ); }
        if( menuInbox != null ) { menuInbox.setVisible( false ); }
        if( menuSearch != null ) { menuSearch.setVisible( false ); }

        try {
            JSONObject menuObj = new JSONObject( menuString );
            // Both arrays are required. If "left" is missing, the exception is thrown before
            // useNativeBack is reset, so the previous back mode stays.
            JSONArray menuLeftArray = menuObj.getJSONArray( "left" );
            JSONArray menuArray = menuObj.getJSONArray( "right" );

            // The left array is read only to detect nativeBack, which holds until a menu message
            // without it.
            useNativeBack = false;
            for( int j = 0; j < menuLeftArray.length(); j++ ) {
                JSONObject menuObject = menuLeftArray.getJSONObject( j );
                String buttonName = menuObject.getString( "button" );

                // A substring match, so a name such as "nativeBackHome" also turns native back on.
                if( buttonName.contains( "nativeBack" ) ) {
                    useNativeBack = true;
                }
            }

            for( int i = 0; i < menuArray.length(); i++ ) {
                JSONObject menuObject = menuArray.getJSONObject( i );
                // get(...).toString() also accepts a number or other non-string value; names other
                // than the four cases are ignored.
                String buttonName = menuObject.get( "button" ).toString();

                switch (buttonName) {
                    case "share" :
                        if( menuShare != null ) {
                            menuShare.setVisible( true );
                            menuShare.setEnabled( true );

                            // The listener is replaced on every menu message. It reads the share
                            // URL from the page store at tap time, not when the menu changes.
                            menuShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // Handle share item selection here
                                    int id = item.getItemId();

                                    if (id == R.id.menu_share) {
                                        mWebView.evaluateJavascript("window.store.getState().shareUrl;", new ValueCallback<String>() {
                                            public void onReceiveValue(String value) {
                                                ShareActionProvider myShareActionProvider = new ShareActionProvider( pwaWebviewActivity );
                                                Intent myShareIntent = new Intent( Intent.ACTION_SEND );
                                                myShareIntent.setType( "text/plain" );
                                                myShareIntent.putExtra( Intent.EXTRA_SUBJECT, "Share Story" );
                                                // The result is a quoted JSON string, so removing
                                                // every double quote turns "\"abc\"" into abc;
                                                // quotes inside the URL itself are removed as well.
                                                myShareIntent.putExtra( Intent.EXTRA_TEXT, value.replace("\"", "") );
                                                mActivity.startActivity( Intent.createChooser( myShareIntent, "Choose sharing method" ) );
                                                // A new provider is built on each tap and given the
                                                // intent after the chooser has already started.
                                                myShareActionProvider.setShareIntent( myShareIntent );
                                            }
                                        });
                                    }

                                    return true;
                                }
                            });
                        }
                        break;
                    case "inbox" :
                        if( menuInbox != null ) {
                            menuInbox.setVisible( true );
                            menuInbox.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent inboxIntent = new Intent(mActivity, InboxView.class);
                                    // Inbox and settings both use request code 1, so results from
                                    // either reach the activity under the same code.
                                    mActivity.startActivityForResult(inboxIntent, 1);

                                    return true;
                                }
                            });
                        }
                        break;
                    case "settings" :
                        if( menuSettings != null ) {
                            menuSettings.setVisible( true );
                            menuSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    Intent settingsIntent = new Intent(mActivity, SettingsActivity.class);
                                    mActivity.startActivityForResult(settingsIntent, 1);

                                    return true;
                                }
                            });

                        }
                        break;
                    case "search" :
                        if( menuSearch != null ) {
                            menuSearch.setVisible( true );
                            // Assumes the search item's action view is the androidx SearchView;
                            // any other view type throws ClassCastException here.
                            SearchView searchView = (SearchView) menuSearch.getActionView();
                            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                                @Override
                                public boolean onQueryTextSubmit(String query) {
                                    // The keyboard is hidden before leaving the screen;
                                    // requireNonNull throws if the input service is unavailable.
                                    InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
                                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                                    String updatedQuery = query.trim();
                                    // Outer spaces are trimmed and inner spaces become plus signs,
                                    // so " city hall " becomes "city+hall".
                                    updatedQuery = updatedQuery.replace(" ", "+");

                                    ActionHandler actionHandler = new ActionHandler(mActivity);

                                    // The query travels with the activity's adzone and tracker
                                    // fields into the intent built by ActionHandler.
                                    Intent searchIntent = actionHandler.getSingleIntent("action_pwa_headlines",
                                            "Search Results",
                                            updatedQuery, "true", "", pwaWebviewActivity.adzone, pwaWebviewActivity.tracker);
                                    mActivity.startActivity(searchIntent);

                                    // Returning false lets the SearchView carry out its default
                                    // submit handling as well.
                                    return false;
                                }

                                @Override
                                public boolean onQueryTextChange(String newText) {
                                    return false;
                                }
                            });
                        }
                        break;
                }
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    private void setComScoreMetadataObject( String playBackData ) {
        try {
            // Invalid JSON is logged, and labels and the view event are left untouched.
            JSONObject metaDataObj = new JSONObject( playBackData );

            // A new map for each metadata message keeps labels from an earlier video out of this
            // one. Fields missing from the JSON are left out, while the fixed labels are always
            // set.
            this.labels = new HashMap<>();

            if( metaDataObj.has("uploadID") ) {
                this.labels.put( "ns_st_ci", metaDataObj.getString( "uploadID" ) );
            }

            if( metaDataObj.has("duration") ) {
                this.labels.put( "ns_st_cl", metaDataObj.getString( "duration" ) );
            }

            this.labels.put( "ns_st_pr", "*null" );

            if( metaDataObj.has("vidTitle") ) {
                this.labels.put( "ns_st_ep", metaDataObj.getString( "vidTitle" ) );
            }

            this.labels.put( "ns_st_sn", "*null" );
            this.labels.put( "ns_st_en", "*null" );

            if( metaDataObj.has("genre") ) {
                this.labels.put( "ns_st_ge", metaDataObj.getString( "genre" ) );
            }

            this.labels.put( "ns_st_ia", "0" );

            if( metaDataObj.has("airDateString") ) {
                this.labels.put( "ns_st_ddt", metaDataObj.getString( "airDateString" ) );
            }

            this.labels.put( "ns_st_tdt", "*null" );

            if( metaDataObj.has("callletters") ) {
                // The callletters value fills three labels at once: ns_st_pu, ns_st_st and c3.
                this.labels.put( "ns_st_pu", metaDataObj.getString( "callletters" ) );
                this.labels.put( "ns_st_st", metaDataObj.getString( "callletters" ) );
                this.labels.put( "c3", metaDataObj.getString( "callletters" ) );
            }

            this.labels.put( "ns_st_ce", "0" );

            if( metaDataObj.has("comScoreType") ) {
                this.labels.put( "c4", metaDataObj.getString( "comScoreType" ) );
            }

            this.labels.put( "c6", "*null" );


            // Need to trigger sending this out at this point
            Analytics.notifyViewEvent(labels);

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private void startComScoreTracking( boolean isLive ) {
        // Created only when absent, so consecutive start calls share one streaming object and its
        // session.
        if( this.streamingAnalytics == null ) {
            Log.e( "HERE", "startComScoreTracking - Initing comscore object from play" );

            this.streamingAnalytics = new ReducedRequirementsStreamingAnalytics();
        }

        // 113 is the live content type, 111 the on-demand one
        if( isLive ) {
            Log.e( "HERE", "startComScoreTracking - Start Live Tracking" );

            // Passes the labels from the latest metadata message, which must have arrived first
            // for the content to carry its labels.
            this.streamingAnalytics.playVideoContentPart( labels, 113 );

        } else {
            Log.e( "HERE", "startComScoreTracking - Start VOD Tracking" );
            this.streamingAnalytics.playVideoContentPart( labels, 111 );
        }
    }

    private void startComScoreAdTracking( boolean isLive ) {
        if( this.streamingAnalytics == null ) {
            Log.e( "HERE", "startComScoreAdTracking - Initing comscore object from AD play" );

            this.streamingAnalytics = new ReducedRequirementsStreamingAnalytics();
        }

        // 221 is the live linear ad type, 211 the on-demand pre-roll one
        if( isLive ) {
            Log.e( "HERE", "startComScoreTracking - Start Live AD Tracking" );

            // Ad tracking uses the same streaming object and labels as content tracking.
            this.streamingAnalytics.playVideoAdvertisement( labels, 221 );

        } else {
            Log.e( "HERE", "startComScoreTracking - Start VOD AD Tracking" );
            this.streamingAnalytics.playVideoAdvertisement( labels, 211 );
        }
    }

    private void stopComScoreTracking( boolean clearComScore ) {
        // With no streaming object the stop is skipped, but the clear flag below is still applied.
        if( this.streamingAnalytics != null ) {
            Log.e( "HERE", "stopComScoreTracking - Track Complete" );

            this.streamingAnalytics.stop();
        }

        if( clearComScore ) {
            Log.e( "HERE", "stopComScoreTracking - Cleard ComScore" );

            // After clearing, the next start call creates a new streaming object; a stop with
            // "false" keeps it for reuse.
            this.streamingAnalytics = null;
        }
    }
}
