/*
 * Adapts a list of maps with "line1" and "line2" keys for an autocomplete field, showing line1 as
 * the main text and line2 below it. Filtering always starts from a copy of the list taken at
 * construction and keeps entries whose line1 or line2 contains the typed text, ignoring case. The
 * adapter's live list is then replaced with the matches. Choosing a suggestion puts its line1 into
 * the text field.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdapterAutoComplete extends ArrayAdapter {
    Context context;
    int resource;
    /**
     * items is the list the superclass holds and changes with clear and add. allItems is the full
     * copy that filtering reads. suggestions is the last filter output.
     */
    ArrayList<HashMap<String, String>> items, allItems, suggestions;

    public AdapterAutoComplete(Context context, int resource, ArrayList objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        items = objects;
        // Copied because publishResults clears the shared list, and without this copy the original
        // entries would be lost after the first filter.
        allItems = new ArrayList<HashMap<String, String>>(items);
        suggestions = new ArrayList<HashMap<String, String>>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given, and inflates a new one only when none is.
        View view = convertView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.custom_autocompletetextview_item, parent, false);
        }

        String location = "";
        String stateName = "";

        String listString = items.toString();

        // Detects map entries from the list's text form, since HashMap renders keys as "line1=".
        // An empty list prints "[]" and takes the other branch, leaving both labels blank.
        if(listString.contains("line1=")){
            // Reads the row's map directly. If line1 is missing it is null, and both labels keep
            // whatever text the recycled row had.
            location = items.get(position).get("line1");
            stateName = items.get(position).get("line2");
        }
        else{
            String[] splitList = listString.split(",");
            List<String> convertedList = new ArrayList<>();
            Collections.addAll(convertedList,splitList);
            convertedList.get(position);
        }

        if (location != null) {
            TextView lblName = view.findViewById(R.id.item);
            if (lblName != null)
                lblName.setText(location);

            TextView lblState = view.findViewById(R.id.item2);
            if (lblState != null)
                lblState.setText(stateName);
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // The same filter instance is returned every time, so all filter requests share its state.
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = null;
            if(resultValue != null){
                if(resultValue instanceof HashMap){
                    str = ((HashMap<String, String>) resultValue).get("line1");
                }
                else{
                    str = resultValue.toString();
                }
            }

            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs off the UI thread. Each call fills a new suggestions list, so results still
            // being published on the UI thread keep their own.
            if (constraint != null) {
                suggestions = new ArrayList<HashMap<String, String>>();
                for (HashMap<String, String> place : allItems) {
                    // Every entry must have both keys, or the lowercase call throws. For example,
                    // constraint "ga" matches an entry whose line2 is "Georgia" even when its
                    // line1 does not contain "ga".
                    if (place.get("line1").toLowerCase().contains(constraint.toString().toLowerCase())||place.get("line2").toLowerCase().contains(constraint.toString().toLowerCase())){
                        suggestions.add(place);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint gives empty results with count 0, which publishResults
                // ignores.
                return new FilterResults();
            }
        }



        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Only a non-empty result replaces the adapter contents, so typing text with no
            // matches leaves the previous suggestions showing.
            ArrayList<HashMap<String, String>> filterList = (ArrayList<HashMap<String, String>>) results.values;
            if (results != null && results.count > 0) {
                clear();
                for (int i = 0; i < filterList.size(); i++) {
                    add(filterList.get(i));
                    notifyDataSetChanged();
                }
            }
        }
    };
}
