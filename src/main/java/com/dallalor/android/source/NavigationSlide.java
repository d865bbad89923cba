package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Builds the navigation drawer panel of a container: one row per button stored for that
 * container. Tapping a row opens the button's screen and closes the drawer.
 */
public class NavigationSlide {

    private BaseActivity activity;

    public NavigationSlide(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * A container with no stored buttons, such as "home" when no container has that title, shows
     * the first stored container's buttons, the same drawer BaseActivity.setContainer shows for "".
     * With no containers at all (a setup download failed) there is no panel, and the user gets
     * BaseActivity's "Network Issue" dialog.
     */
    public LinearLayout getView(String container) {
        List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsFromContainer(container);
        if (buttons.isEmpty()) {
            List<String> containers = MainAppDelegate.getDataSource().getAllContainers();
            if (containers.size() > 0) {
                buttons = MainAppDelegate.getDataSource().getButtonsFromContainer(containers.get(0));
            } else {
                activity.showNetworkIssue();
                return null;
            }
        }

        // Same theme test as BaseActivity: "black", "gray" and unset use the light drawer, whose
        // layout gives the background; the rows only pick a readable text colour.
        SharedPreferences prefs = activity.getSharedPreferences("GDM", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme", "black");
        boolean light = theme.equals("black") || theme.equals("gray");

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density + 0.5f);
        for (final ButtonSetup button : buttons) {
            TextView row = new TextView(activity);
            row.setText(button.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            row.setTextColor(light ? Color.BLACK : Color.WHITE);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tracker is left empty, so the opened screen names itself
                    // "<container>/<title>". A button whose action ActionHandler does not know
                    // opens nothing.
                    Intent intent = new ActionHandler(activity).getAction(button, "");
                    if (intent != null) {
                        activity.startActivity(intent);
                    }
                    activity.closeNavigation();
                }
            });
            panel.addView(row);
        }

        return panel;
    }
}
