/*
 * Binds Notification objects to rows of inbox_item_view: title and text are rendered as HTML, the
 * category code is mapped to a display label, and the date string is reformatted. It also tracks a
 * multi-selection in two parallel structures. A SparseBooleanArray keyed by position is what
 * InboxView reads to delete rows. A list of position strings is what getView checks to tint
 * selected rows. Every selection change calls notifyDataSetChanged so visible rows redraw with the
 * right background.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InboxAdapter extends ArrayAdapter<Notification> {

    /**
     * The same list object is handed to ArrayAdapter, so clearing or removing here changes what
     * the base adapter counts and returns.
     */
    List<Notification> notificationList;

    // get selected notifications
    private SparseBooleanArray mSelectedIds = new SparseBooleanArray();
    /**
     * Positions are kept as Strings so remove(Object) matches by value; with an Integer list,
     * remove(int) would remove by index.
     */
    private ArrayList<String> mSelectedPositions = new ArrayList<>();

    public InboxAdapter(Context context, List<Notification> notificationsList) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0,notificationsList);
        this.notificationList = notificationsList;
    }

    @NonNull
    @Override
    public View getView(int position,@Nullable View convertView,@NonNull ViewGroup parent) {
        Notification notification = notificationList.get(position);
        // Recycled rows are reused, so every field below is set on each call and a reused row
        // never keeps old text, date or color.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.inbox_item_view,parent,false);
        }

        TextView notificationTitle = convertView.findViewById(R.id.notification_title);
        TextView notificationDate = convertView.findViewById(R.id.notification_date);
        TextView notificationText = convertView.findViewById(R.id.notification_text);
        TextView notificationCategory = convertView.findViewById(R.id.notification_category);

        // Decoded twice. The first pass turns escaped text such as &lt;b&gt; into markup, and the
        // second renders that markup.
        notificationTitle.setText(Html.fromHtml(Html.fromHtml(notification.getAlertTitle()).toString()));
        notificationText.setText(Html.fromHtml(Html.fromHtml(notification.getAlertText()).toString()));

        String category = "";
        // For example, "Live" shows as "Live Reminders" and "General" as "Trending"; any other
        // code, including an empty one, shows as "Breaking News".
        switch(notification.getAlertCategory())
        {
            case "Sports":
                category = "Sports";
                break;
            case "Live":
                category = "Live Reminders";
                break;
            case "General":
                category = "Trending";
                break;
            default:
                category = "Breaking News";
                break;
        }

        notificationCategory.setText(category);

        // Parses "M/d/yy hh:mm a" with the feed's English AM/PM markers and shows "M/dd h:mm a", so
        // the day is padded and the hour is not. If parsing fails, the date is left empty.
        SimpleDateFormat tempFormat = new SimpleDateFormat("M/d/yy hh:mm a", Locale.US);
        Date fileDate = null;
        try
        {
            fileDate = tempFormat.parse(notification.getAlertDate());
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if(fileDate != null)
        {
            // The output uses the device locale, so the AM/PM text follows the device. For
            // example, hour "09" becomes "9" and day "5" becomes "05".
            tempFormat = new SimpleDateFormat("M/dd h:mm a", Locale.getDefault());
            notificationDate.setText(tempFormat.format(fileDate));
        }
        else
        {
            notificationDate.setText("");
        }

        // The tint is chosen from the string list, so a row redraws correctly only when both
        // selection structures are updated together.
        if(mSelectedPositions.contains(Integer.toString(position))){
            convertView.setBackgroundColor(Color.parseColor("#deeff5"));
        }
        else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    public void clearList()
    {
        // Empties the shared list too, so the caller's list object ends up empty along with the
        // selection.
        notificationList.clear();
        mSelectedPositions.clear();
        mSelectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    public void remove(Notification object)
    {
        // Removes by equals from the shared list; every later item then moves one position down.
        notificationList.remove(object);
    }


    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for an absent key, so the first toggle of a
        // position selects it.
        selectView(position, !mSelectedIds.get(position));
    }

    /**
     * New objects are created rather than cleared, so an array already returned by getSelectedIds
     * keeps its contents.
     */
    public void removeSelection() {
        mSelectedIds = new SparseBooleanArray();
        mSelectedPositions = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * A true value records the position in both structures and a false value removes it from both,
     * keeping the tint and getSelectedIds in step.
     */
    public void selectView(int position, boolean value) {
        if (value) {
            mSelectedIds.put(position, value);
            mSelectedPositions.add(Integer.toString(position));
        } else {
            mSelectedIds.delete(position);
            mSelectedPositions.remove(Integer.toString(position));
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, not a copy; InboxView reads it before ending the action mode, which
     * calls removeSelection.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedIds;
    }
}
