/*
 * Shows the inbox of push notifications inside BaseActivity's frame. onCreate loads the stored
 * notifications, routes row taps to either a configured app module or a story, sets up long-press
 * multi-selection for deletion, and starts DownloadNotificationTask. That task refreshes the
 * stored rows from the station's push feed in the background, carrying each message's viewed flag
 * over by its text, and then asks OneSignal for tags. When the tags arrive, showList filters the
 * stored rows by date, tag and viewed flag on the UI thread and builds a new adapter. Delete and
 * Clear call the data source's viewed-status updates rather than deleting rows.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxView extends BaseActivity
{
    ListView inboxList;
    /**
     * Taps index into this list, so it has to be the same list the current adapter shows; showList
     * sets both from one list.
     */
    List<Notification> notifications;
    InboxAdapter adapter;
    /**
     * Stays null until OneSignal answers; while it is null, showList only drops rows already
     * viewed.
     */
    JSONObject tagsObject;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Placed in the content frame that BaseActivity.onCreate set up, so super.onCreate must
        // come first.
        getLayoutInflater().inflate(R.layout.activity_inbox, frameLayout);

        // "home" is not empty, so the drawer is built for it directly rather than for the first
        // stored container.
        setContainer("home");

        // Google Analytics tracker
        Tracker mTracker = MainAppDelegate.getGaTracker();
        mTracker.setScreenName("Inbox View");

        inboxList = (ListView) findViewById(R.id.inbox_list);

        // Loaded now so DownloadNotificationTask can read each message's viewed flag; the list is
        // not shown until showList replaces it.
        notifications = MainAppDelegate.getDataSource().getAllNotifications();

        inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                Notification notification = notifications.get(i);

                // A module name takes precedence over a story ID; if no button matches that module
                // title, the tap does nothing.
                if(!notification.getAppModule().equals(""))
                {
                    ButtonSetup button = MainAppDelegate.getDataSource().getSingleButtonFromTitle(notification.getAppModule());

                    if(button != null)
                    {
                        // Pass data to activity
                        ActionHandler handler = new ActionHandler(InboxView.this);
                        Intent intent = handler.getSingleIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(), "", button.getAdZone(), "Inbox View");
                        startActivity(intent);
                    }
                }
                else
                {
                    // A row with neither a module nor a story ID does nothing when tapped.
                    if(!notification.getStoryID().equals(""))
                    {
                        Intent intent;
                        SharedPreferences prefs = getSharedPreferences("GDM", MODE_PRIVATE);
                        String def_adzone = prefs.getString("default_adzone", "");
                        final String sid = notification.getStoryID();
                        final String storyTitle;

                        if(!notification.getStoryTitle().equals(""))
                        {
                            storyTitle = notification.getStoryTitle();
                        }
                        else
                        {
                            storyTitle = "";
                        }

                        // This flag picks between the built-in story pager and the ActionHandler's
                        // headlines action. Both receive the story ID, title, container and
                        // default ad zone.
                        if(!prefs.getBoolean("using_pwa_headlines", false))
                        {
                            intent = new Intent(InboxView.this, ScreenSlideActivity.class);
                            intent.putExtra("startPage", 0);
                            intent.putExtra("sid", sid);
                            intent.putExtra("saved", "true");
                            intent.putExtra("container", container);
                            intent.putExtra("title", storyTitle);
                            intent.putExtra("adzone", def_adzone);
                        }
                        else
                        {
                            ActionHandler handler = new ActionHandler(InboxView.this);
                            intent = handler.getSingleIntent("action_pwa_headlines", storyTitle, sid, "GDM sid", container, def_adzone, "Inbox View");
                        }

                        startActivity(intent);
                    }
                }
            }
        });

        // A long press starts an action mode in which several rows can be checked.
        inboxList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        inboxList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The count comes from the ListView's own checked set, while the adapter keeps a
                // separate selection for tinting and deleting.
                mode.setTitle(inboxList.getCheckedItemCount() + " Selected");
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.inbox_delete, menu);
                // The toolbar is hidden while the action mode bar is showing and shown again in
                // onDestroyActionMode.
                Objects.requireNonNull(getSupportActionBar()).hide();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The item is matched by its title text, so renaming the menu item's title would
                // stop deletion.
                if(item.getTitle().equals("Delete"))
                {
                    SparseBooleanArray selected = adapter
                            .getSelectedIds();

                    // Keys are positions in ascending order, so walking from the last key removes
                    // higher positions first and leaves lower keys valid. For example, with rows 1
                    // and 3 selected, row 3 goes first and row 1 still points at the same item.
                    for (int i = (selected.size() - 1); i >= 0; i--)
                    {
                        if (selected.valueAt(i))
                        {
                            Notification selectedItem = adapter.getItem(selected
                                    .keyAt(i));

                            adapter.remove(selectedItem);
                            if(selectedItem != null)
                            {
                                // The row is found again by its alert text. The download task also
                                // carries viewed flags by text, so the viewed mark survives the
                                // next refresh.
                                MainAppDelegate.getDataSource().updateNotificationViewedStatus(selectedItem.getAlertText());
                            }
                        }
                    }
                    // Ending the mode triggers removeSelection, which replaces the adapter's
                    // array; the local reference still holds the old one, so its size is still
                    // readable.
                    mode.finish();
                    Toast.makeText(InboxView.this, selected.size() + " items deleted.", Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
                Objects.requireNonNull(getSupportActionBar()).show();
            }
        });

        // Started after notifications is loaded, because the task reads that list to keep viewed
        // flags.
        new DownloadNotificationTask(this).execute();

        if (!getResources().getBoolean(R.bool.isTablet))
        {
            // Non-tablet devices are held in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void clearAllNotifications()
    {
        // Marks every stored row through the data source, then empties the list the adapter shows.
        MainAppDelegate.getDataSource().updateAllNotificationViewedStatus();
        notifications = new ArrayList<>();
        // The adapter exists only after showList has run, which waits for the OneSignal tags.
        if(adapter != null)
        {
            adapter.clearList();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inbox, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == R.id.menu_inbox_clear)
        {
            // Same guard as showNetworkIssue: no dialog on a finishing or destroyed activity.
            if(!this.isFinishing() && !this.isDestroyed())
            {
                new AlertDialog.Builder(InboxView.this).setTitle("Clear Notifications?").setMessage("Are you sure you want to delete all notifications? This cannot be undone.").setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllNotifications();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
            // The item counts as handled even when the dialog is skipped.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Being static, the task holds no hidden reference to the activity; it reaches the activity
     * only through a weak reference.
     */
    public static class DownloadNotificationTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<InboxView> activityReference;

        DownloadNotificationTask(InboxView context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONParser parser = new JSONParser();

            if (MainAppDelegate.getDataSource() != null) {

                // Maps message text to its viewed flag; if two messages share a text, the later
                // one's flag wins.
                HashMap<String, String> notificationsViewed = new HashMap<>();

                for(int i = 0; i < activityReference.get().notifications.size(); i++)
                {
                    notificationsViewed.put(activityReference.get().notifications.get(i).getAlertText(), activityReference.get().notifications.get(i).getViewed());
                }

                try
                {
                    // The feed file name is built from the call_letters resource in lower case.
                    JSONObject jsonObject = parser.parseJSON("https://data.stationfeed.example/Push/push_" + activityReference.get().getString(R.string.call_letters).toLowerCase()+".txt");
                    if (jsonObject != null)
                    {
                        // Stored rows are wiped only after a non-null response, so a failed fetch
                        // keeps them. A key missing from an entry is stored as empty; a
                        // JSONException in the loop leaves only the rows inserted so far.
                        MainAppDelegate.getDataSource().deleteAllNotifications();
                        // Expects an object of the form {"notifications":{"notification":[...]}};
                        // a missing level throws JSONException and the task returns false.
                        JSONObject innerObject = jsonObject.getJSONObject("notifications");
                        JSONArray jsonArray = innerObject.getJSONArray("notification");

                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject notifyObject = jsonArray.getJSONObject(i);

                            String viewed;
                            // A message not stored before gets "false", so it appears as unread.
                            if(notificationsViewed.containsKey(notifyObject.optString("push_message")))
                            {
                                viewed = notificationsViewed.get(notifyObject.optString("push_message"));
                            }
                            else
                            {
                                viewed = "false";
                            }

                            MainAppDelegate.getDataSource().createNotifications(notifyObject.optString("push_category"), notifyObject.optString("push_date"), notifyObject.optString("push_message"), notifyObject.optString("push_title"), notifyObject.optString("sid"), notifyObject.optString("st"), notifyObject.optString("mn"), viewed);
                        }

                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Runs on the UI thread and fetches tags whether or not the download worked, so stored
         * rows are still listed after a failed fetch.
         */
        protected void onPostExecute(Boolean result)
        {
            if (activityReference.get() != null)
            {
                activityReference.get().getTags();
            }
        }
    }

    private void showList()
    {
        // Reloaded so rows written by the download task are the ones filtered and shown.
        notifications = MainAppDelegate.getDataSource().getAllNotifications();
        // Iterate backwards so removing an entry doesn't shift the ones still to be checked
        for( int i = notifications.size() - 1; i >= 0; i--)
        {
            if(i < notifications.size())
            {
                if(notifications.get(i) != null)
                {
                    Notification note = notifications.get(i);

                    // Rows already viewed (deleted or cleared) stay out even without tags
                    if(tagsObject == null && note.getViewed().equals("true"))
                    {
                        notifications.remove(i);
                    }

                    // Without tags nothing else is filtered. The checks run in order: future date,
                    // category not among the tags, already viewed, then tag set to "false".
                    if(tagsObject != null)
                    {
                        // If the stored date does not parse, fileDate stays null and the
                        // future-date check is skipped for that row.
                        SimpleDateFormat tempFormat = new SimpleDateFormat("M/d/yy hh:mm a", Locale.US);
                        Date fileDate = null;
                        try
                        {
                            fileDate = tempFormat.parse(note.getAlertDate());
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();
                        }

                        // For example, a row dated an hour ahead of now is hidden until that time
                        // has passed and showList runs again.
                        Date currentDate = new Date();

                        // Delete notification if the date is in the future
                        if(fileDate != null && currentDate.compareTo(fileDate) < 0)
                        {
                            notifications.remove(i);
                        }
                        // Delete notification if the tag isn't in the object
                        else if(!tagsObject.has(note.getAlertCategory()))
                        {
                            notifications.remove(i);
                        }
                        // Do not show notifications that have been read
                        else if(note.getViewed().equals("true"))
                        {
                            notifications.remove(i);
                        }
                        // If the tag is turned off, remove the notification
                        else
                        {
                            try
                            {
                                // Only the exact value "false" hides the category; any other tag
                                // value leaves the row visible.
                                if(tagsObject.getString(note.getAlertCategory()).equals("false"))
                                {
                                    notifications.remove(i);
                                }
                            }
                            catch(JSONException e)
                            {
                                Log.e("HERE (GDM)", "Error thrown in InboxView showList. Error: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // A fresh adapter is made on each call over the filtered list, and notifications points at
        // that same list, so tap positions match the rows shown.
        adapter = new InboxAdapter(InboxView.this, notifications);
        inboxList.setAdapter(adapter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // One screen view is sent on each start, using the screen name set in onCreate.
        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    public void getTags()
    {
        OneSignal.getTags(new OneSignal.GetTagsHandler()
        {
            @Override
            public void tagsAvailable(final JSONObject tags)
            {
                // Stored before showList runs, so the filter sees the newest tags.
                tagsObject = tags;

                // showList touches the ListView, so it is posted to the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showList();
                    }
                });
            }
        });
    }
}
