/*
 * Feeds a RecyclerView from a flat list of recipes, drawing each one as a story card unless its
 * title equals one of two marker strings. getItemViewType turns the title into type 1, 2 or 0,
 * onCreateViewHolder inflates the layout for that type, and onBindViewHolder fills it. The two
 * views handed to the constructor are placed into the containers of the two marker rows. Each is
 * added only on the first bind of its row type, tracked by two flags kept for the adapter's
 * lifetime.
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

public class LazyRecipeAdapter extends RecyclerView.Adapter<LazyRecipeAdapter.LazyViewHolder> {

    private Context context;
    private List<Recipe> data;
    /**
     * Placed into the first marker row's container. A view can have only one parent, so it is
     * added at most once.
     */
    private View icView;
    private View footerView;
    /**
     * Set on the first bind of a type 1 row and never cleared, so later binds of that type,
     * including rebinds of a recycled holder, add nothing.
     */
    private boolean ymLoaded = false;
    private boolean ymFooterLoaded = false;

    public class LazyViewHolder extends RecyclerView.ViewHolder {

        public LazyViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for type 1 rows, exposing the container that receives icView.
     */
    class ViewHolderYieldMo extends LazyRecipeAdapter.LazyViewHolder {
        public LinearLayout ymView;

        public ViewHolderYieldMo(View view) {
            super(view);
            ymView = (LinearLayout) view.findViewById(R.id.ym_view);
        }
    }

    class ViewHolderYieldMoFooter extends LazyRecipeAdapter.LazyViewHolder {
        public LinearLayout ymViewFooter;

        public ViewHolderYieldMoFooter(View view) {
            super(view);
            ymViewFooter = (LinearLayout) view.findViewById(R.id.ym_view_footer);
        }
    }

    /**
     * Holder for story cards. Its child views are looked up once, when the holder is created, and
     * reused on every bind.
     */
    class ViewHolderStory extends LazyRecipeAdapter.LazyViewHolder {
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

    public LazyRecipeAdapter(List<Recipe> recipes, Context context, View view, View footer) {
        data = recipes;
        this.context = context;
        icView  = view;
        footerView = footer;
    }

    @Override
    public LazyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // These cases must match the values getItemViewType returns; any other type falls through
        // to the story layout.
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
        // The casts below depend on getItemViewType having chosen the holder from this same title,
        // so the two switches must stay in step.
        Recipe recipe = data.get(position);

        switch (recipe.getTitle()) {
            case "YieldMo":
                // Adding a view that already has a parent would throw, so the flag limits the add
                // to one time. Example: if two recipes carry the first marker title, only the
                // first one bound receives the view.
                if (!ymLoaded) {
                    ymLoaded = true;
                    ((LazyRecipeAdapter.ViewHolderYieldMo) viewHolder).ymView.addView(icView);
                }

                break;
            case "YieldMoFooter":
                if (!ymFooterLoaded) {
                    ymFooterLoaded = true;
                    ((LazyRecipeAdapter.ViewHolderYieldMoFooter) viewHolder).ymViewFooter.addView(footerView);
                }

                break;
            default:
                LazyRecipeAdapter.ViewHolderStory holder = (LazyRecipeAdapter.ViewHolderStory) viewHolder;

                // Holders are recycled, so each visual setting is reset before it is set for this
                // recipe.
                holder.playIcon.setVisibility(View.GONE);
                holder.slideIcon.setVisibility(View.GONE);

                String date = recipe.getDate();

                // Recipe cards are always white and never show the breaking banner.
                holder.card.setCardBackgroundColor(Color.WHITE);

                holder.breaking_banner.setVisibility(View.GONE);

                if (recipe.checkVideo()) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else if (recipe.checkSlideShow()) {
                    holder.slideIcon.setVisibility(View.VISIBLE);
                }

                holder.title.setText(Html.fromHtml(recipe.getTitle()));
                holder.date.setText(date);

                // For a blank thumbnail URL the default drawable is set directly; otherwise Glide
                // loads the image and shows the default as a placeholder.
                if (!recipe.getThumbnail().trim().equals("")) {
                    Glide.with(context)
                            .load(recipe.getThumbnail())
                            .apply(new RequestOptions().placeholder(R.drawable.default_thumb))
                            .into(holder.thumb_image);
                } else {
                    holder.thumb_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_thumb));
                }

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        Recipe recipe = data.get(position);

        switch (recipe.getTitle()) {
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
        // A null list reports zero items, so no type lookups or binds run.
        return (data == null) ? 0 : data.size();
    }
}
