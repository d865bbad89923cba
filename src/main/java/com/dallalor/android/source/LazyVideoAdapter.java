/*
 * Turns a list of VideoItem entries into RecyclerView rows of three kinds, chosen by each item's
 * title. A title of "YieldMo" gets a holder that hosts the icView given to the constructor, and
 * "YieldMoFooter" gets one that hosts footerView. Any other title gets a story card with a title,
 * a duration and a thumbnail. getItemViewType maps the title to a type constant,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder switches on the same
 * title again. Its casts are correct only while the two switches agree.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Locale;

public class LazyVideoAdapter extends RecyclerView.Adapter<LazyVideoAdapter.LazyViewHolder> {

    private Context context;
    private List<ViewVideoPlaylistJW.VideoItem> data;
    /**
     * Set on the first bind of a "YieldMo" row. Later binds, even onto a different holder, skip
     * the addView, because adding a View that already has a parent throws.
     */
    private boolean ymLoaded = false;
    private View icView;
    /**
     * Same once-only guard for footerView; it is also kept by the parent check in
     * onBindViewHolder.
     */
    private boolean ymFooterLoaded = false;
    private View footerView;

    public LazyVideoAdapter(List<ViewVideoPlaylistJW.VideoItem> data, Context context, View icView, View footerView) {
        this.data = data;
        this.context = context;
        this.icView = icView;
        this.footerView = footerView;
    }

    @Override
    public LazyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType; any value other than the two ad types falls through
        // to the story layout.
        switch (viewType) {
            case TYPE_YIELDMO:
                return new ViewHolderYieldMo(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_yieldmo,
                        parent, false));
            case TYPE_YIELDMO_FOOTER:
                return new ViewHolderYieldMoFooter(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_yieldmo_footer,
                        parent, false));
            default:
                return new ViewHolderStory(LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_news,
                        parent, false));
        }
    }

    @Override
    public void onBindViewHolder(LazyViewHolder viewHolder, int i) {
        ViewVideoPlaylistJW.VideoItem item = data.get(i);

        switch (item.title) {
            case "YieldMo":
                // Once the flag is set, a freshly created YieldMo holder bound later stays empty,
                // since icView was attached to the first holder only.
                if (!ymLoaded) {
                    ymLoaded = true;

                    ViewHolderYieldMo viewHolderYieldMo = (ViewHolderYieldMo) viewHolder;
                    viewHolderYieldMo.ymView.addView(icView);
                }
                break;
            case "YieldMoFooter":
                if (!ymFooterLoaded) {
                    ymFooterLoaded = true;

                    ViewHolderYieldMoFooter viewHolderYieldMoFooter = (ViewHolderYieldMoFooter) viewHolder;
                    // Skips the add if footerView is already attached somewhere else, which would
                    // otherwise throw.
                    if (footerView.getParent() == null) {
                        viewHolderYieldMoFooter.ymViewFooter.addView(footerView);
                    }
                }
                break;
            default:
                // The cast holds because getItemViewType returned TYPE_DEFAULT for this same
                // title.
                ViewHolderStory holder = (ViewHolderStory) viewHolder;
                holder.playIcon.setVisibility(View.VISIBLE);

                holder.title.setText(item.title);
                // Kept as the shown text when the duration string cannot be parsed.
                String duration = "00:00";
                // strip a trailing ".00" from durations such as "120.00"
                item.duration = item.duration.replace(".00", "");
                try {
                    // Seconds are split into minutes and seconds. For example, "125" gives
                    // 125/60=2 and 125%60=5, shown as "02:05". Minutes are not capped: "3725"
                    // shows "62:05". A value such as "12.5" throws NumberFormatException and
                    // leaves "00:00".
                    duration = String.format(Locale.ENGLISH, "%02d:%02d", Integer.parseInt(item.duration) / 60,
                            Integer.parseInt(item.duration) % 60);
                } catch (NumberFormatException nfe) {
                    Log.e("HERE LazyVideoAdapter", "duration: " + item.duration + " Exception: " + nfe);
                }
                holder.duration.setText(duration);
                // A blank or whitespace-only thumbnail sets default_thumb directly. Otherwise
                // Glide shows default_thumb as a placeholder while the URL loads.
                if (!item.thumbnail.trim().equals("")) {
                    Glide.with(context)
                            .load(item.thumbnail)
                            .apply(new RequestOptions().placeholder(R.drawable.default_thumb))
                            .into(holder.thumb_image);
                } else
                    holder.thumb_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_thumb));
                break;
        }
    }

    /**
     * These values are returned by getItemViewType and read back by onCreateViewHolder.
     */
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_YIELDMO = 1;
    private static final int TYPE_YIELDMO_FOOTER = 2;

    @Override
    public int getItemViewType(int position) {
        // Must stay in step with the title switch in onBindViewHolder.
        switch (data.get(position).title){
            case "YieldMo":
                return TYPE_YIELDMO;
            case "YieldMoFooter":
                return TYPE_YIELDMO_FOOTER;
            default:
                return TYPE_DEFAULT;
        }
    }

    /**
     * A common base type, so the adapter can hand out all three holder subclasses.
     */
    public class LazyViewHolder extends RecyclerView.ViewHolder {
        public LazyViewHolder(View itemView) {
            super(itemView);
        }
    }

    class ViewHolderStory extends LazyViewHolder {
        public CardView card;
        public TextView title;
        public ImageView thumb_image;
        public TextView duration;
        public ImageView playIcon;

        public ViewHolderStory(View itemView) {
            super(itemView);

            card = itemView.findViewById(R.id.card_view);
            title = itemView.findViewById(R.id.title);
            // The duration text is shown in the view with id date.
            duration = itemView.findViewById(R.id.date);
            thumb_image = itemView.findViewById(R.id.list_image);
            playIcon = itemView.findViewById(R.id.play_icon);
        }
    }

    class ViewHolderYieldMo extends LazyViewHolder {
        public LinearLayout ymView;

        public ViewHolderYieldMo(View itemView) {
            super(itemView);

            ymView = itemView.findViewById(R.id.ym_view);
        }
    }

    class ViewHolderYieldMoFooter extends LazyViewHolder {
        public LinearLayout ymViewFooter;

        public ViewHolderYieldMoFooter(View itemView) {
            super(itemView);

            ymViewFooter = itemView.findViewById(R.id.ym_view_footer);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of throwing.
        return (data == null) ? 0 : data.size();
    }
}
