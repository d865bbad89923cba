package com.dallalor.android.source;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.onesignal.OneSignal;

/**
 * The app's settings: story text size, temperature unit and push alerts, all kept in the "GDM"
 * preferences, plus the ways into the saved stories, the location editor and the station's terms
 * of use and privacy policy pages.
 */
public class SettingsActivity extends BaseActivity {

    private SharedPreferences sharedPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_settings, frameLayout);
        MainAppDelegate.getGaTracker().setScreenName("Settings");

        // Menus start this screen without extras; a setup button (action_show_settings) passes
        // its container.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setContainer(extras.getString("container", ""));
        }

        sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);

        // Story text size: "small", "normal" or "large", read by the story pages and the web app.
        RadioGroup fontSizeGroup = (RadioGroup) findViewById(R.id.settings_font_size);
        String fontSize = sharedPrefs.getString("font_size", "normal");
        if (fontSize.equals("small")) {
            fontSizeGroup.check(R.id.settings_font_small);
        } else if (fontSize.equals("large")) {
            fontSizeGroup.check(R.id.settings_font_large);
        } else {
            fontSizeGroup.check(R.id.settings_font_normal);
        }
        fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String newSize = "normal";
                if (checkedId == R.id.settings_font_small) {
                    newSize = "small";
                } else if (checkedId == R.id.settings_font_large) {
                    newSize = "large";
                }
                sharedPrefs.edit().putString("font_size", newSize).apply();
            }
        });

        // The weather screens read the unit when they are created.
        Switch celsiusSwitch = (Switch) findViewById(R.id.settings_celsius);
        celsiusSwitch.setChecked(sharedPrefs.getBoolean("celsiusEnabled", false));
        celsiusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefs.edit().putBoolean("celsiusEnabled", isChecked).apply();
            }
        });

        // A missing preference counts as subscribed, as at app start.
        Switch pushSwitch = (Switch) findViewById(R.id.settings_push_alerts);
        pushSwitch.setChecked(sharedPrefs.getBoolean("pushAlertsEnabled", true));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefs.edit().putBoolean("pushAlertsEnabled", isChecked).apply();
                OneSignal.setSubscription(isChecked);
            }
        });

        findViewById(R.id.settings_saved_stories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ViewSavedStories.class));
            }
        });

        findViewById(R.id.settings_edit_locations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHandler action = new ActionHandler(SettingsActivity.this);
                Intent intent = action.getSingleIntent("action_edit_locations", "Edit Locations", "", "", "", "", "Settings");
                startActivity(intent);
            }
        });

        // The setup stores these pages only when it has them, so each row shows only then.
        showPageRow(R.id.settings_terms, "Terms of Use", sharedPrefs.getString("termsofuse", ""));
        showPageRow(R.id.settings_privacy, "Privacy Policy", sharedPrefs.getString("privacypolicy", ""));

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Shows the row and opens the page in a Custom Tab when tapped; an empty url leaves it hidden.
     */
    private void showPageRow(int rowId, final String title, final String url) {
        if (url.equals("")) {
            return;
        }

        TextView row = (TextView) findViewById(rowId);
        row.setVisibility(View.VISIBLE);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHandler action = new ActionHandler(SettingsActivity.this);
                Intent intent = action.getSingleIntent("action_get_url", title, url, "true", "", "", "Settings");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
