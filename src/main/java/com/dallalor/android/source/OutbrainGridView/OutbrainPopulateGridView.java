/*
 * Builds the view block that shows Outbrain recommendations. populateGridView stores the activity
 * and response, and populate creates a vertical LinearLayout holding an Outbrain header and an
 * AutoMeasureGridView backed by GridAdapter. The header image opens the privacy policy page.
 * Tapping a grid item opens a paid recommendation through ActionHandler, and opens an organic one
 * as an in-app story when its URL ends in a numeric ID. The click listeners read the instance
 * fields when a tap happens, so calling populateGridView again on the same instance changes what
 * earlier grids act on.
 */
package com.dallalor.android.source.OutbrainGridView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dallalor.android.source.ActionHandler;
import com.dallalor.android.source.R;
import com.dallalor.android.source.ScreenSlideActivity;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Outbrain;

public class OutbrainPopulateGridView {

    private Activity activity;
    private OBRecommendationsResponse recommendations;
    private LinearLayout outbrainLinearLayout;

    /**
     * Returns the new container. When activity is null it returns whatever container an earlier
     * call built, which is null on the first call.
     */
    public View populateGridView(Activity activity, OBRecommendationsResponse recommendations) {
        this.activity= activity;
        this.recommendations = recommendations;
        return populate();
    }

    private View populate() {
        if (activity != null) {
            Configuration config = activity.getResources().getConfiguration();
            DisplayMetrics metrics;
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Display display = activity.getWindowManager().getDefaultDisplay();
                metrics = new DisplayMetrics();
                display.getMetrics(metrics);
            }
            
            // A fresh container is built on each call; the header and the grid are inflated
            // straight into it, so the header sits above the grid.
            outbrainLinearLayout = new LinearLayout(activity);
            outbrainLinearLayout.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater layoutInflater = activity.getLayoutInflater();

            layoutInflater.inflate(R.layout.outbrain_header, outbrainLinearLayout);

            // The header layout must supply this id; findViewById finds it because the header was
            // just inflated into the container.
            ImageView recommended_by_image = outbrainLinearLayout.findViewById(R.id.recommended_by_image);
            recommended_by_image.setClickable(true);
            recommended_by_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new ActionHandler(activity).getSingleIntent("action_get_url", "Outbrain Privacy Policy",
                            activity.getResources().getString(R.string.outbrain_mobile_privacy_policy), "true", "", "",
                            "");
                    activity.startActivity(intent);
                }
            });

            // inflate with a root returns that root, so findViewById searches the whole container
            // for the grid view.
            AutoMeasureGridView gridView = (AutoMeasureGridView) layoutInflater.inflate(R.layout.outbrain_gridview_layouts_container, outbrainLinearLayout)
                    .findViewById(R.id.outbrain_gridview);

            gridView.setVerticalScrollBarEnabled(false);

            gridView.setExpanded(true);

            // The device_type string resource chooses the column count: exactly phone gives one
            // column, and any other value gives two.
            if (activity.getResources().getString(R.string.device_type).equals("phone")) {
                gridView.setNumColumns(1);
            } else {
                gridView.setNumColumns(2);
            }

            // The adapter gets the full list from getAll(), while the click listener reads the
            // response with get(i), so both must follow the same order.
            final GridAdapter gridAdapter = new GridAdapter(activity, R.layout.outbrain_gridview_item_layout, recommendations.getAll());
            gridView.setAdapter(gridAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Paid items open the URL that Outbrain.getUrl returns for the recommendation,
                    // through ActionHandler.
                    if (recommendations.get(i).isPaid()) {
                        Intent intent = new ActionHandler(activity).getSingleIntent("action_get_url", "", Outbrain.
                                getUrl(recommendations.get(i)), "true", "", "", null);
                        activity.startActivity(intent);
                    } else {
                        // If the URL ends with a numeric story ID, open that story in the app.
                        String[] urlParts = Outbrain.getUrl(recommendations.get(i)).split("-");

                        // A URL ending in -12345.html gives 12345.html as its last dash part and
                        // 12345 before its first dot, which matches and opens the story. A URL
                        // with no dash keeps the whole URL as its last part, so the text before
                        // its first dot is not all digits and the tap does nothing.
                        String[] dotParts = urlParts[urlParts.length - 1].split("\\.");

                        String storyId = dotParts[0];

                        if (storyId.matches("[0-9]+")) {
                            // Adview Preferences
                            SharedPreferences prefs = activity.getSharedPreferences("GDM", Context.MODE_PRIVATE);

                            // The default ad zone comes from the GDM preferences, empty if unset,
                            // and is passed with the story ID and an empty container to
                            // ScreenSlideActivity.
                            String defaultAdzone = prefs.getString("default_adzone","");

                            Intent defaultIntent = new Intent(activity, ScreenSlideActivity.class);
                            defaultIntent.putExtra("singleStoryID", storyId);
                            defaultIntent.putExtra("container", "");
                            defaultIntent.putExtra("adzone", defaultAdzone);
                            activity.startActivity(defaultIntent);

                        }
                    }
                }
            });
            gridAdapter.notifyDataSetChanged();
        }

        return outbrainLinearLayout;
    }
}
