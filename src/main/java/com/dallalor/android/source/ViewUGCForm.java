package com.dallalor.android.source;

import android.os.Bundle;

/**
 * Shows a user-content form page (the "data" extra, the page's address) in a WebView above an ad
 * banner, as ViewSports shows its scores page.
 */
public class ViewUGCForm extends ViewSports {

    @Override
    String pageUrl(Bundle extras) {
        return extras.getString("data", "");
    }
}
