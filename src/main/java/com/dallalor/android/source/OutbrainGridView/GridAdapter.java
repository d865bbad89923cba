/*
 * Binds a list of Outbrain recommendations to grid rows. getView inflates a row or reuses a
 * recycled one, keeps its title, source, thumbnail and disclosure views in a RecordHolder stored
 * as the row's tag, and fills them from the item at that position, loading images through Picasso.
 * The adapter keeps the same list reference given to the ArrayAdapter superclass and reads it by
 * index. measureItems inflates one item layout and measures it once per position at a given column
 * width.
 */
package com.dallalor.android.source.OutbrainGridView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dallalor.android.source.ActionHandler;
import com.dallalor.android.source.R;
import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GridAdapter extends ArrayAdapter<OBRecommendation> implements GridViewMeasurableItemsAdapter {
    private Context context;
    private int layoutResourceId;
    /**
     * Same list instance passed to super; getView and measureItems index it directly, so positions
     * refer to this list.
     */
    private ArrayList<OBRecommendation> data;

    /**
     * Package-private. The context must be an Activity, because getView casts it to one to get its
     * layout inflater.
     */
    GridAdapter(Context context, int layoutResourceId, ArrayList<OBRecommendation> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    @NonNull
    public View getView(final int position, View row, @NonNull ViewGroup parent) {
        RecordHolder holder;
        // A null row means there is nothing to recycle. The layout is inflated with attachToRoot
        // false so the parent adds it itself, and the child views are looked up once and cached in
        // the holder so later binds skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new RecordHolder();
            holder.txtTitle = (TextView) row.findViewById(R.id.outbrain_grid_layouts_container_title_text_label);
            holder.descriptionTitle = (TextView) row.findViewById(R.id.outbrain_grid_layouts_container_description_text_label);
            holder.imageItem = (ImageView) row.findViewById(R.id.outbrain_grid_layouts_container_image_view);
            holder.disclosureImageView = (ImageView) row.findViewById(R.id.outbrain_rec_disclosure_image_view);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        // The disclosure icon is clickable only for paid items that ask for it; otherwise it
        // is hidden. Both are set on every bind, as a recycled row may have shown another item.
        if (data.get(position).isPaid() && data.get(position).shouldDisplayDisclosureIcon()) {
            holder.disclosureImageView.setVisibility(View.VISIBLE);
            holder.disclosureImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is final so the inner listener can capture it; a tap opens the
                    // disclosure click URL through ActionHandler's action_get_url intent.
                    Intent intent = new ActionHandler(context).getSingleIntent("action_get_url", "",
                            data.get(position).getDisclosure().getClickUrl(), "true", "",
                            "", null);
                    context.startActivity(intent);
                }
            });
        } else {
            holder.disclosureImageView.setVisibility(View.GONE);
        }

        OBRecommendation item = data.get(position);

        holder.txtTitle.setText(item.getContent());
        // The source name is shown in parentheses, so a source named News is displayed as (News).
        String sourceName = "(" + item.getSourceName() + ")";
        holder.descriptionTitle.setText(sourceName);

        // The null checks let a layout without an image or disclosure view still bind; both images
        // load asynchronously into the reused views.
        if (holder.imageItem != null) {
            Picasso.get().load(item.getThumbnail().getUrl()).into(holder.imageItem);
        }

        if (holder.disclosureImageView != null) {
            Picasso.get().load(item.getDisclosure().getIconUrl()).into(holder.disclosureImageView);
        }

        return row;
    }

    @Override
    public void measureItems(int columnWidth) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Width is fixed exactly at the column width; height is unspecified so each item reports
        // the height it wants.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        if(inflater != null) {
            // One temporary layout, inflated without a parent, is reused for every position; the
            // cast requires the item layout's root to be a GridViewItemLayout.
            GridViewItemLayout tempLayout = (GridViewItemLayout) inflater
                    .inflate(layoutResourceId, null);
            int currentListViewSize = data.size();
            for (int i = 0; i < currentListViewSize; i++) {
                // For each index the position is set, a new layout pass is requested and the view
                // is measured; an empty list measures nothing.
                tempLayout.setPosition(i);
                tempLayout.requestLayout();
                tempLayout.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Holds the four child views found once per inflated row and kept in that row's tag.
     */
    static class RecordHolder {
        ImageView imageItem, disclosureImageView;
        TextView txtTitle, descriptionTitle;
    }
}
