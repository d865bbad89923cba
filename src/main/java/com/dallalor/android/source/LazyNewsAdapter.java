/*
 * Backs a list screen in which each list item is a group of news articles, drawn either as one row
 * of up to two story cards or as one of two placeholder rows chosen by the first article's title.
 * getItemViewType maps each group to type 0, 1 or 2. getView inflates the matching layout only
 * when no recycled view is passed in, and caches the child views in a ViewHolder stored as the
 * view's tag. For type 0 rows it fills the first card from the group's first article and the
 * second card from its second article; tapping a card sends that article's placement to the
 * hosting ViewHeadlines screen.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class LazyNewsAdapter extends BaseAdapter {

	private Activity activity;
	private Context context;
	/**
	 * Each inner list is one row; at most its first two articles are drawn, and its first article
	 * decides the row type.
	 */
	private List<List<NewsArticle>> data;
	/**
	 * Static, so every instance of this adapter shares it, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater=null;

	public LazyNewsAdapter(Activity a, List<List<NewsArticle>>  articles, String type, Context context) {
		activity = a;
		data=articles;
		this.context = context;
		// Must be set before the first getView, which inflates every row through this shared
		// field.
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the whole group behind a row, not a single article.
	 */
	public List<NewsArticle> getItem(int i) {
		return data.get(i);
	}

	/**
	 * Reads only the group's first article, so an empty inner list throws from get(0). A title
	 * exactly equal to one of the two marker strings gives type 1 or 2, and any other title gives
	 * 0. Example: a group whose first title is an ordinary headline returns 0 and is drawn as
	 * story cards.
	 */
	public int getItemViewType(int position) {
		int type;
		List<NewsArticle> postArray = data.get(position);
		NewsArticle story = postArray.get(0);

		if (story.getTitle().equals("YieldMo")) {
			type = 1;
		} else if (story.getTitle().equals("YieldMoFooter")) {
			type = 2;
		} else {
			type = 0;
		}

		return type;
	}

	/**
	 * Must stay above the largest value getItemViewType returns (2), because the list keeps
	 * recycled views per type and needs every type index below this count.
	 */
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * The position serves as the id, so an id follows the slot rather than the article when the
	 * data changes.
	 */
	public long getItemId(int i) {
		return i;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// The type picks the layout to inflate and decides whether the fill loop below does
		// anything. A recycled view is handed back only for the same type, so its cached holder
		// matches its layout.
		int type = this.getItemViewType(position);

		// This fresh holder is kept only when a view is inflated; for a recycled view it is
		// replaced by the holder in the tag.
		ViewHolder holder = new ViewHolder();

		if (convertView==null) {
			if (type == 0) {
				vi = inflater.inflate(R.layout.row_news_card, parent, false);
				holder.card  = (RelativeLayout) vi.findViewById(R.id.thumbnail);
				holder.title = (TextView) vi.findViewById(R.id.title);
				holder.date = (TextView) vi.findViewById(R.id.date);
				holder.thumb_image = (ImageView) vi.findViewById(R.id.list_image);
				holder.breaking_banner = (ImageView) vi.findViewById(R.id.breaking_banner);
				holder.playIcon = (ImageView) vi.findViewById(R.id.play_icon);
				holder.slideIcon = (ImageView) vi.findViewById(R.id.slide_icon);
				holder.card2  = (RelativeLayout) vi.findViewById(R.id.thumbnail2);
				holder.title2 = (TextView) vi.findViewById(R.id.title2);
				holder.date2 = (TextView) vi.findViewById(R.id.date2);
				holder.thumb_image2 = (ImageView) vi.findViewById(R.id.list_image2);
				holder.breaking_banner2 = (ImageView) vi.findViewById(R.id.breaking_banner2);
				holder.playIcon2 = (ImageView) vi.findViewById(R.id.play_icon2);
				holder.slideIcon2 = (ImageView) vi.findViewById(R.id.slide_icon2);

			} else if (type == 1) {
				// For types 1 and 2 only the container is looked up, and the fill loop below does
				// nothing for these rows.
				vi = inflater.inflate(R.layout.row_yieldmo, parent, false);
				holder.ymView = (LinearLayout) vi.findViewById(R.id.adView);
			} else if (type == 2) {
				vi = inflater.inflate(R.layout.row_yieldmo_footer, parent, false);
				holder.ymView = (LinearLayout) vi.findViewById(R.id.adView);
			}

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		List<NewsArticle> postArray = getItem(position);

		// Index 0 fills the first card and index 1 fills the second; any further articles in the
		// group are skipped. Example: a group of three articles shows the first two, and a group
		// of one leaves the second card hidden.
		for (int idx=0; idx < postArray.size(); idx++) {
			final NewsArticle story = postArray.get(idx);

			if (type == 0) {
				if (idx == 0) {
					// Resets the media icons first because a recycled row may still show icons
					// from an earlier article. At most one icon is then turned back on, and video
					// takes precedence over slideshow.
					holder.playIcon.setVisibility(View.GONE);
					holder.slideIcon.setVisibility(View.GONE);
					// A recycled two-article row still shows its second card; it stays hidden, as
					// in the layout, unless this row has a second article.
					holder.card2.setVisibility(View.INVISIBLE);
					if (story.checkBreakingStatus() && (holder.breaking_banner != null)) {
						holder.breaking_banner.setVisibility(View.VISIBLE);
					} else {
						holder.breaking_banner.setVisibility(View.GONE);
					}
					if (story.checkVideo()) {
						holder.playIcon.setVisibility(View.VISIBLE);
					} else if (story.checkSlideShow()) {
						holder.slideIcon.setVisibility(View.VISIBLE);
					}
					// Titles are parsed as HTML, so markup and entities in the article text render
					// as formatted text.
					holder.title.setText(Html.fromHtml(story.getTitle()));
					holder.date.setText(story.getDate());

					// For a blank or whitespace-only thumbnail URL the default image is set
					// directly; otherwise Glide shows the same default while the image loads.
					if (!story.getThumbnail().trim().equals("")) {
						Glide.with(context)
								.load(story.getThumbnail())
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(holder.thumb_image);
					} else {
						holder.thumb_image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_thumb));
					}
					// The listener captures this row's article and replaces any listener left on a
					// recycled card. Taps do nothing unless the context is a ViewHeadlines.
					holder.card.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (context instanceof ViewHeadlines) {
								((ViewHeadlines)context).showStoryOnClick(story.getPlacement());
							}

						}
					});
				} else if (idx == 1) {
					holder.playIcon2.setVisibility(View.GONE);
					holder.slideIcon2.setVisibility(View.GONE);
					if (story.checkBreakingStatus() && (holder.breaking_banner2 != null)) {
						holder.breaking_banner2.setVisibility(View.VISIBLE);
					} else {
						holder.breaking_banner2.setVisibility(View.GONE);
					}
					if (story.checkVideo()) {
						holder.playIcon2.setVisibility(View.VISIBLE);
					} else if (story.checkSlideShow()) {
						holder.slideIcon2.setVisibility(View.VISIBLE);
					}
					holder.title2.setText(Html.fromHtml(story.getTitle()));
					holder.date2.setText(story.getDate());
					if (!story.getThumbnail().trim().equals("")) {
						Glide.with(context)
								.load(story.getThumbnail())
								.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
								.into(holder.thumb_image2);
					} else {
						holder.thumb_image2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_thumb));
					}
					// Shown only once a second article exists, undoing the INVISIBLE set while the
					// first card was filled.
					holder.card2.setVisibility(View.VISIBLE);
					holder.card2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (context instanceof ViewHeadlines) {
								((ViewHeadlines)context).showStoryOnClick(story.getPlacement());
							}
						}
					});
				}


			}
		}

		return vi;
	}

	/**
	 * Caches a row's child views. Story rows use the two sets of card fields, and placeholder rows
	 * use only ymView.
	 */
	static class ViewHolder
	{
		RelativeLayout card;
		TextView title;
		TextView date;
		ImageView thumb_image;
		ImageView breaking_banner;
		ImageView playIcon;
		ImageView slideIcon;
		RelativeLayout card2;
		TextView title2;
		TextView date2;
		ImageView thumb_image2;
		ImageView breaking_banner2;
		ImageView playIcon2;
		ImageView slideIcon2;
		LinearLayout ymView;
	}


}
