/*
 * Lists the stories saved in the "GDM" preferences as rows, each with a title and an "X" button.
 * The IDs and titles are stored as two "|"-joined strings, "savedIDs" and "savedTitles", which
 * onCreate splits into two lists paired by index. Tapping a title opens ScreenSlideActivity for
 * that ID. Tapping X removes the pair from both lists, writes both strings back and rebuilds the
 * rows through displayList.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

public class ViewSavedStories extends BaseActivity {

    private Context context;
    private LinearLayout sub_container;
    /**
     * Paired with savedIDs by index; displayList and the remove handler both rely on the two lists
     * staying the same length.
     */
    private List<String> savedTitles = new ArrayList<>();
    private List<String> savedIDs = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.view_edit_locations, frameLayout);
        context = this;
        MainAppDelegate.getGaTracker().setScreenName("Saved Stories");

        sub_container = (LinearLayout) findViewById(R.id.itemContainer);

        SharedPreferences sharedPrefs = this.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        String titlesStr = sharedPrefs.getString("savedTitles", "");
        String idsStr = sharedPrefs.getString("savedIDs", "");
        // Split on the escaped "|" because a bare "|" is regex alternation; "a|b" gives ["a","b"],
        // while an empty stored string gives [""].
        String[] titlesStrArray = titlesStr.split("\\|");
        String[] idsStrArray = idsStr.split("\\|");


        for (String title : titlesStrArray) {
            // Drops the lone empty entry that splitting "" yields, so with nothing saved both
            // lists stay empty.
            if (!title.equals("")) {
                savedTitles.add(title);
            }
        }

        for (String id : idsStrArray) {
            if (!id.equals("")) {
                savedIDs.add(id);
            }
        }

        displayList();

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void displayList() {
        // Cleared first so a rebuild after a removal does not duplicate rows.
        sub_container.removeAllViews();

        if (savedIDs.size() > 0) {
            for (int i = 0; i < savedIDs.size(); i++) {
                // Each ID is paired with the title at the same index; a titles list shorter than
                // the IDs list would throw IndexOutOfBoundsException here.
                buildRow(savedIDs.get(i), savedTitles.get(i));
            }
        } else {
            TextView emptyRow = new TextView(this);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            emptyRow.setTextSize(16);
            emptyRow.setPadding(20, 10, 10, 20);
            emptyRow.setGravity(Gravity.CENTER_HORIZONTAL);
            emptyRow.setText("You have not saved any stories. To save a story, press Menu - Save Story while viewing the story you wish to save.");
            emptyRow.setLayoutParams(rowParams);
            sub_container.addView(emptyRow);
        }
    }

    private void buildRow(final String savedID, final String savedTitle) {
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        final LinearLayout storyRow = new LinearLayout(context);
        storyRow.setLayoutParams(contentParams);
        storyRow.setBackgroundResource(R.drawable.playlist_tile_drag);
        storyRow.setOrientation(LinearLayout.HORIZONTAL);
        storyRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(this);
        // A width of 0 with weights 0.8 and 0.2 splits the row 80/20 between the title and the X
        // button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 0.8f);
        tvTitle.setTextSize(20);
        tvTitle.setPadding(80, 6, 6, 6);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setText(savedTitle);
        tvTitle.setTag("999991");
        tvTitle.setLayoutParams(titleParams);
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = ViewSavedStories.this.getSharedPreferences("GDM", Context.MODE_PRIVATE);

                Intent screenSlideIntent = new Intent(ViewSavedStories.this, ScreenSlideActivity.class);
                screenSlideIntent.putExtra("startPage", 0);
                screenSlideIntent.putExtra("container", "");
                screenSlideIntent.putExtra("title", savedTitle);
                screenSlideIntent.putExtra("sid", savedID);
                // A saved story has no container or adzone of its own, so the default adzone is
                // sent and "saved" is set to "true".
                screenSlideIntent.putExtra("adzone", sharedPrefs.getString("default_adzone", ""));
                screenSlideIntent.putExtra("saved", "true");
                startActivity(screenSlideIntent);
            }
        });
        storyRow.addView(tvTitle);

        TextView clearBtn = new TextView(this);
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 0.2f);
        clearBtn.setTextSize(20);
        clearBtn.setPadding(6, 6, 6, 6);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setTypeface(Typeface.DEFAULT_BOLD);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The title goes at the ID's index, so a repeated title keeps the lists aligned.
                int index = savedIDs.indexOf(savedID);
                savedIDs.remove(index);
                savedTitles.remove(index);
                SharedPreferences sharedPrefs = ViewSavedStories.this.getSharedPreferences("GDM", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPrefs.edit();

                // The first element starts the builder and each later one gets "|" in front of it;
                // ["a","b","c"] gives "a|b|c". An empty list gives "", which onCreate reads back
                // as no saved stories.
                StringBuilder newIDs = new StringBuilder();
                for (int i = 0; i < savedIDs.size(); i++) {
                    if (i > 0) {
                        newIDs.append("|");
                        newIDs.append(savedIDs.get(i));
                    } else {
                        newIDs = new StringBuilder(savedIDs.get(i));
                    }
                }

                StringBuilder newTitles = new StringBuilder();
                for (int i = 0; i < savedTitles.size(); i++) {
                    if (i > 0) {
                        newTitles.append("|");
                        newTitles.append(savedTitles.get(i));
                    } else {
                        newTitles = new StringBuilder(savedTitles.get(i));
                    }
                }

                // Both strings go in one apply, so the pair is saved together.
                edit.putString("savedTitles", newTitles.toString());
                edit.putString("savedIDs", newIDs.toString());
                edit.apply();

                // Rebuilds every row from the updated lists; removing the last story shows the
                // empty message.
                displayList();
            }
        });
        clearBtn.setText("X");
        clearBtn.setLayoutParams(clearParams);
        storyRow.addView(clearBtn);

        sub_container.addView(storyRow);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home button is consumed and does nothing.
        if (i == android.R.id.home) {
            return true;
        } else if (i == R.id.menu_settings) {
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            startActivityForResult(settingsActivity, 1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }
}
