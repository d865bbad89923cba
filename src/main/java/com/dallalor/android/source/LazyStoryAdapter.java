/*
 * Feeds a RecyclerView from a flat list of news articles, drawing each one as a story card unless
 * its title equals one of two marker strings. getItemViewType maps the title to type 1, 2 or 0,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills it. The two
 * views passed to the constructor are placed into the marker rows' containers once each, guarded
 * by flags kept for the adapter's lifetime. If either view is null, its container stays empty.
 * Story cards mark native ads with a tinted background and a suffix on the date line, and show a
 * banner for breaking stories.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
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

public class LazyStoryAdapter extends RecyclerView.Adapter<LazyStoryAdapter.LazyViewHolder> {

    private Context context;
    private List<NewsArticle> data;
    /**
     * May be null, in which case the type 1 row is left empty.
     */
    private View icView;
    private View footerView;
    /**
     * Set on the first type 1 bind even when icView is null, so the add is never attempted again.
     */
    private boolean ymLoaded = false;
    private boolean ymFooterLoaded = false;

    /**
     * Common base type, so onCreateViewHolder can return any of the three holder kinds.
     */
    public class LazyViewHolder extends RecyclerView.ViewHolder {

        public LazyViewHolder(View view) {
            super(view);
        }
    }

    class ViewHolderYieldMo extends LazyViewHolder {
        public LinearLayout ymView;

        public ViewHolderYieldMo(View view) {
            super(view);
            ymView = (LinearLayout) view.findViewById(R.id.ym_view);
        }
    }

    class ViewHolderYieldMoFooter extends LazyViewHolder {
        public LinearLayout ymViewFooter;

        public ViewHolderYieldMoFooter(View view) {
            super(view);
            ymViewFooter = (LinearLayout) view.findViewById(R.id.ym_view_footer);
        }
    }

    class ViewHolderStory extends LazyViewHolder {
        public CardView card;
        public TextView title;
        public TextView date;
        public ImageView thumb_image;
        public ImageView breaking_banner;
        public ImageView playIcon;
        public ImageView slideIcon;

        public ViewHolderStory(View view) {
            super(view);
            card  = (CardView) view.findViewById(R.id.card_view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            thumb_image = (ImageView) view.findViewById(R.id.list_image);
            breaking_banner = (ImageView) view.findViewById(R.id.breaking_banner);
            playIcon = (ImageView) view.findViewById(R.id.play_icon);
            slideIcon = (ImageView) view.findViewById(R.id.slide_icon);
        }
    }

    public LazyStoryAdapter(List<NewsArticle> articles, Context context, View view, View footer) {
        data = articles;
        this.context = context;
        icView  = view;
        footerView = footer;
    }

    @Override
    public LazyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // These cases must match the values getItemViewType returns; an unknown type falls back to
        // the story card.
        switch(viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_yieldmo, parent, false);
                return new ViewHolderYieldMo(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_yieldmo_footer, parent, false);
                return new ViewHolderYieldMoFooter(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_news, parent, false);
                return new ViewHolderStory(view);
        }
    }

    @Override
    public void onBindViewHolder(LazyViewHolder viewHolder, int position) {
        NewsArticle story = data.get(position);

        // Uses the same title test as getItemViewType, so each holder cast below matches the
        // layout created for this position.
        switch (story.getTitle()) {
            case "YieldMo":
                if (!ymLoaded) {
                    ymLoaded = true;
                    // A view can have only one parent, so it is added here once and later binds
                    // skip it.
                    if (icView != null) {
                        ((ViewHolderYieldMo) viewHolder).ymView.addView(icView);
                    }
                }

                break;
            case "YieldMoFooter":
                if (!ymFooterLoaded) {
                    ymFooterLoaded = true;
                    if (footerView != null) {
                        ((ViewHolderYieldMoFooter) viewHolder).ymViewFooter.addView(footerView);
                    }
                }

                break;
            default:
                ViewHolderStory storyHolder = (ViewHolderStory) viewHolder;

                // Holders are recycled, so both icons are hidden before this story's flags are
                // checked.
                storyHolder.playIcon.setVisibility(View.GONE);
                storyHolder.slideIcon.setVisibility(View.GONE);

                String date = story.getDate();

                // Example: a native ad whose date text is D shows "D - Sponsored" on a card tinted
                // rgb(225, 250, 255). Other stories reset the card to white, because a recycled
                // holder may still carry the tint.
                if (story.checkNativeAd()) {
                    date = date + " - Sponsored";
                    storyHolder.card.setCardBackgroundColor(Color.rgb(225, 250, 255));
                } else {
                    storyHolder.card.setCardBackgroundColor(Color.WHITE);
                }

                // Shown for breaking stories and hidden otherwise, so a recycled card loses a
                // banner left by an earlier story.
                if (story.checkBreakingStatus() && (storyHolder.breaking_banner != null)) {
                    storyHolder.breaking_banner.setVisibility(View.VISIBLE);
                } else {
                    storyHolder.breaking_banner.setVisibility(View.GONE);
                }
                // At most one media icon is shown, and video takes precedence over slideshow.
                if (story.checkVideo()) {
                    storyHolder.playIcon.setVisibility(View.VISIBLE);
                } else if (story.checkSlideShow()) {
                    storyHolder.slideIcon.setVisibility(View.VISIBLE);
                }

                // The title is parsed as HTML, so markup and entities render as formatted text.
                storyHolder.title.setText(Html.fromHtml(story.getTitle()));
                storyHolder.date.setText(date);

                // For a blank or whitespace-only URL the default drawable is set directly;
                // otherwise Glide shows it as a placeholder while loading.
                if (!story.getThumbnail().trim().equals("")) {
                    Glide.with(context)
                            .load(story.getThumbnail())
                            .apply(new RequestOptions().placeholder(R.drawable.default_thumb))
                            .into(storyHolder.thumb_image);
                } else {
                    storyHolder.thumb_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_thumb));
                }

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        NewsArticle story = data.get(position);

        switch (story.getTitle()) {
            case "YieldMo":
                return 1;
            case "YieldMoFooter":
                return 2;
            default:
                return 0;
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so no binds run.
        return (data == null) ? 0 : data.size();
    }
}
