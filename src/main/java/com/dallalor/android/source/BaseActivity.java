/*
 * Builds a common screen frame for other activities: a toolbar, a left navigation drawer and a
 * content frame that subclasses fill with their own layout. onCreate picks the layout from the
 * stored theme, colors the toolbar and status bar from a stored "r,g,b" string, and links the
 * drawer to the toolbar's navigation icon. Subclasses then call setContainer to put a
 * NavigationSlide view into the drawer. If no container is given and none is stored, a
 * network-issue dialog appears instead. Back presses and closeNavigation close an open drawer.
 */
package com.dallalor.android.source;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate, so closeNavigation and onBackPressed must only run after it.
     */
    private DrawerLayout drawerLayout;

    private LinearLayout drawerList;
    /**
     * Subclasses inflate their own layout into this frame after calling super.onCreate.
     */
    protected FrameLayout frameLayout;
    /**
     * Holds the last value given to setContainer; InboxView passes it on in story intents.
     */
    public String container;
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
        // The stored theme "black" or "gray", or no stored theme (which defaults to "black"), gets
        // the plain layout; any other value gets the dark one.
        if(prefs.getString("theme", "black").equals("black") || prefs.getString("theme", "black").equals("gray"))
        {
            setContentView(R.layout.navigation_drawer_base_layout);
        }
        else
        {
            setContentView(R.layout.navigation_drawer_base_layout_dark);
        }

        // Looked up only after setContentView, since before that the activity has no view tree to
        // search.
        frameLayout = (FrameLayout) findViewById(R.id.content_frame);

        String colorString = prefs.getString("nav_color", "255,255,255");
        // Spaces are removed so "12, 34, 56" splits into "12", "34" and "56" for the parseInt
        // calls below.
        colorString = colorString.replace(" ", "");
        String[] colors = colorString.split(",");

        // setStatusBarColor exists only from Lollipop. With the default 255,255,255, each part
        // times 0.8 truncates to 204, giving rgb(204,204,204).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Status bar uses a darker shade of the navigation color
            window.setStatusBarColor(Color.rgb((int)(Integer.parseInt(colors[0]) * 0.8), (int)(Integer.parseInt(colors[1]) * 0.8), (int)(Integer.parseInt(colors[2]) * 0.8)));
        }

        toolbar = findViewById(R.id.nav_toolbar);
        toolbar.setBackgroundColor(Color.rgb(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2])));
        toolbar.setLogo(R.drawable.ic_logo);
        toolbar.setNavigationIcon(R.drawable.ic_drawer);

        // The title is blanked so only the logo shows beside the drawer icon.
        toolbar.setTitle("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setPopupTheme(android.R.style.Theme_Material_Light);
        }

        // From here getSupportActionBar returns this toolbar, which InboxView hides and shows
        // around its selection mode.
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
        {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
            }
        };

        drawerLayout.setDrawerListener(mDrawerToggle);
        // syncState sets the toolbar icon to match the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // setContainer adds its drawer content to this layout.
        drawerList = (LinearLayout) findViewById(R.id.left_drawer);
    }

    /**
     * Needs onCreate to have run, because it adds to drawerList. An empty category falls back to
     * the first stored container. Each call adds one more view and does not remove earlier ones.
     */
    public void setContainer(String category)
    {
        this.container = category;
        LinearLayout sliding = null;

        if(!container.equals(""))
        {
            NavigationSlide slideObject = new NavigationSlide(this);
            sliding = slideObject.getView(container);
        }
        else
        {
            List<String> containers = MainAppDelegate.getDataSource().getAllContainers();
            if(containers.size() > 0)
            {
                NavigationSlide slideObject = new NavigationSlide(this);
                sliding = slideObject.getView(containers.get(0));
            }
            else
            {
                // With no containers at all, the drawer stays empty and the user gets the
                // Retry/Exit dialog.
                showNetworkIssue();
            }
        }

        if(sliding != null)
        {
            drawerList.addView(sliding);
        }
    }

    /**
     * Retry restarts the splash screen, Exit goes to the home screen.
     */
    void showNetworkIssue()
    {
        // Building a dialog on an activity that is finishing or destroyed would fail, so it is
        // skipped then.
        if(!this.isFinishing() && !this.isDestroyed())
        {
            new AlertDialog.Builder(this).setMessage("There was a problem downloading data necessary for starting the app. Please check your network connection and try again.").setPositiveButton("Retry", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(BaseActivity.this,SplashScreen.class);
                    startActivity(intent);
                    finish();
                }
            }).setNegativeButton("Exit", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    // The home screen is started in its own task, and finish() then ends this
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }).setTitle("Network Issue").show();
        }
    }

    public void closeNavigation()
    {
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first; only with the drawer closed does it leave the screen.
        if (drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            super.onBackPressed();
        }
    }
}
