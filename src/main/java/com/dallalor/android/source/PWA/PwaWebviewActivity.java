package com.dallalor.android.source.PWA;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dallalor.android.source.BaseActivity;
import com.dallalor.android.source.R;
import com.quantcast.measurement.service.QuantcastClient;

/**
 * The headlines web app. The "path" extra is the full page URL built by ActionHandler. The page
 * talks to the app through an AndroidBridge added as the "AndroidBridge" JavaScript interface: it
 * reports its own screen views and shows and wires the toolbar items of menu "pwa", which all start
 * hidden.
 */
public class PwaWebviewActivity extends BaseActivity {

    /** Read by AndroidBridge: GA screen prefix, ad zone for searches, the toolbar menu. */
    String tracker = "";
    String adzone = "";
    Menu mMenu;

    private WebView webView;
    boolean isAmazonDevice = false;
    boolean fromAmazonStore = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_pwa, frameLayout);

        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        fromAmazonStore = installerPackageName != null && installerPackageName.equalsIgnoreCase("com.amazon.venezia");

        String path = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            path = extras.getString("path", "");
            adzone = extras.getString("adzone", "");
            tracker = extras.getString("trackerString", "");
            setContainer(extras.getString("container", ""));
        }

        webView = (WebView) findViewById(R.id.pwa_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links inside the web app stay in this WebView.
        webView.setWebViewClient(new WebViewClient());

        AndroidBridge bridge = new AndroidBridge(this, this, webView);
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        AndroidBridgeSingleton.getInstance().setAndroidBridge(bridge);

        // The bridge hears the back key through the WebView, so it takes the focus.
        webView.requestFocus();
        webView.loadUrl(path);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwa, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] labels = {"Stations." + getString(R.string.call_letters)};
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
}
