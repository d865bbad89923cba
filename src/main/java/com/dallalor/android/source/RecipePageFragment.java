/*
 * Builds one pager page for a recipe entirely in code, appending views in order to the layout's
 * container: the image or thumbnail with an optional play overlay, then the title, author and
 * date, summary, ingredients, directions and an optional slide-show WebView. create() stores the
 * recipe list, container, ad zone, preferences and tracker path in static fields shared by every
 * page, so it must run before any page's view is built; only the page index travels in the
 * arguments. Tapping the image hides the activity's pager and shows the image in the activity's
 * full-screen holder, and that state is saved and restored. requestOB() fetches Outbrain
 * recommendations for the recipe link, and buildOB() appends a grid and stores the response in
 * OutbrainSingletonResponse, which onDestroy clears.
 */
package com.dallalor.android.source;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dallalor.android.source.OutbrainGridView.OutbrainPopulateGridView;
import com.dallalor.android.source.OutbrainGridView.OutbrainSingletonResponse;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One swipeable recipe page built in code, the recipe twin of StoryPageFragment: image with the
 * video overlay, title, author and date, summary, ingredients, directions, slide show and the
 * Outbrain grid. As there, the recipe list, container, ad zone, preferences and tracker path are
 * static and shared by every page; only the page index travels in the arguments.
 */
public class RecipePageFragment extends Fragment {

	/**
	 * The argument key for the page number this fragment represents.
	 */
	private final static String ARG_PAGE = "page";

	/**
	 * Each create() call overwrites these for every page at once, so all live pages read whatever
	 * list and settings were passed last.
	 */
	private static List<Recipe> values;
	private static String activeContainer;
	private static String wnszNum;
	private static SharedPreferences sharedPrefs;
	private static String pagePath;

	/**
	 * Index into values, read from the arguments in onCreate, so it comes back after recreation
	 * even when the statics do not.
	 */
	private int pageNum;

	/**
	 * Keeps track if the user selects an image to full screen or not
	 */
	private boolean fullscreenFlag = false;

	/**
	 * context and mActivity both hold the attached activity, taken once in onCreate.
	 */
	private Context context;
	private Activity mActivity;
	private LinearLayout pageLayout;
	private boolean isAmazonDevice;
	private boolean fromAmazonStore;
	private String imgUrl;

	/**
	 * This page's last successful recommendations response; onConfigurationChanged copies it back
	 * into the shared singleton.
	 */
	private OBRecommendationsResponse obResponse;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 * The pages take their context from the activity they are attached to, so the passed context
	 * is not kept.
	 */
	public static Fragment create(int pageNumber, List<Recipe> recipeList, Context ctx, String container_id, String recipe_wnsz, SharedPreferences sharedPref, String tracker_string) {

		Fragment fragment = new RecipePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);

		// Assigning statics here changes what every existing page reads, not only the fragment
		// just built.
		values = recipeList;
		activeContainer = container_id;
		wnszNum = recipe_wnsz;
		sharedPrefs = sharedPref;
		pagePath = tracker_string;

		return fragment;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the full-screen state is saved; onCreateView reads it back and reopens the
		// full-screen image.
		outState.putBoolean("fullscreenFlag", fullscreenFlag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			pageNum = getArguments().getInt(ARG_PAGE);
		}
		context = this.getActivity();
		mActivity = getActivity();
		// The instance is kept across configuration changes, so fields such as fullscreenFlag and
		// obResponse keep their values while only the view is rebuilt.
		setRetainInstance(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The statics are only set by create(), so a page restored without it closes the
		// activity.
		if (sharedPrefs == null) {
			mActivity.finish();
			return null;
		}

		// On Amazon devices, or on installs from the Amazon store, a non-external video plays in
		// an embedded web player instead of the player activity.
		isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
		if (null != getContext()) {
			PackageManager packageManager = getContext().getPackageManager();
			String installer = packageManager.getInstallerPackageName(getContext().getPackageName());
			fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");
		}

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		pageLayout = rootView.findViewById(R.id.container);

		RelativeLayout.LayoutParams matchParentOnAllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Body text size follows the font preference as on the story pages: small 12, large 22,
		// anything else 16 sp.
		float bodyTextSize = 16.0f;
		String currentStoredTextSize = sharedPrefs.getString("font_size", "normal");
		if (currentStoredTextSize.equals("small")) {
			bodyTextSize = 12.0f;
		} else if (currentStoredTextSize.equals("large")) {
			bodyTextSize = 22.0f;
		}

		int textPadding = 48;
		int imagePadding = 0;
		int paddingTop = 0;

		// In landscape the image is inset by a quarter of the screen width on each side, so it
		// spans half the width. For example, 1920 px gives 480 px on each side and a 960 px image.
		// Text padding also grows from 48 to 192 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			imagePadding = outMetrics.widthPixels / 4;
			paddingTop = 36;
			textPadding = 192;
		}

		// pageNum must index the current shared list.
		final Recipe recipe = values.get(pageNum);

		// The image, else the thumbnail; neither means no image block.
		imgUrl = recipe.getImage();
		if (imgUrl.equals("")) {
			imgUrl = recipe.getThumbnail();
		}

		// An empty URL here means neither image nor thumbnail was set, so no image block or play
		// overlay is added.
		if (!imgUrl.equals("")) {

			final RelativeLayout imgCon = new RelativeLayout(context);
			imgCon.setLayoutParams(matchParentOnAllParams);
			imgCon.setPadding(imagePadding, paddingTop, imagePadding, 0);

			// Fills the container's width and takes the height from the loaded image's aspect
			// ratio.
			final ResizableImageView recipeImage = new ResizableImageView(context);
			recipeImage.setLayoutParams(matchParentOnAllParams);
			imgCon.addView(recipeImage);

			Glide.with(this)
					.load(imgUrl)
					.apply(new RequestOptions().placeholder(R.drawable.default_thumb))
					.into(recipeImage);

			recipeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before opening, so a recreation while the image is full screen opens it
					// again.
					fullscreenFlag = true;
					showImageFullscreen();
				}
			});

			if (recipe.checkVideo()) {
				// 44 dp in pixels, rounded by adding 0.5 before truncating. At density 2.625 this
				// gives 115.5 + 0.5 = 116 px.
				int buttonSize = (int) (44 * context.getResources().getDisplayMetrics().density + 0.5f);
				RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
				buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				ImageView playOverlayButton = new ImageView(context);
				playOverlayButton.setLayoutParams(buttonLayoutParams);
				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.play_overlay);
				playOverlayButton.setImageDrawable(drawable);
				playOverlayButton.setAlpha(0.8f);

				imgCon.addView(playOverlayButton);

				playOverlayButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A recipe flagged with videos has at least one stored; the first decides
						// the external-link path.
						final List<Video> videos = MainAppDelegate.getDataSource().getVideo(recipe.getRID());

						if (videos.get(0).getTitle().equals("external")) {

							ActionHandler actionHandler = new ActionHandler(context);
							// The title passed on has the form recipe title, then "/External Video
							// (video_", the video ID and "_recipe)".
							Intent singleActionIntent = actionHandler.getSingleIntent("action_external_video", recipe.getTitle() + "/External Video (video_" + videos.get(0).getVideoID() + "_recipe)", videos.get(0).getVideoID(), "", activeContainer, wnszNum, pagePath);
							startActivity(singleActionIntent);

						} else if (isAmazonDevice || fromAmazonStore) {

							// The web player takes the image's place in the page.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							WebView videoPlayerWeb = new WebView(context);
							videoPlayerWeb.setLayoutParams(layoutParams);
							videoPlayerWeb.getSettings().setJavaScriptEnabled(true);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								videoPlayerWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
							}

							// Missing URLs become empty strings, so the query string never carries
							// the text null.
							String vid = videos.get(0).getHdURL() != null ? videos.get(0).getHdURL() : "";
							String caption = videos.get(0).getCaptionURL() != null ? videos.get(0).getCaptionURL() : "";

							imgCon.addView(videoPlayerWeb);
							// INVISIBLE rather than GONE, so the image keeps its space in the
							// container while the player is shown over it.
							recipeImage.setVisibility(View.INVISIBLE);

							// The player page lives under the stored domainPrefix and gets the HD
							// URL and the caption URL as query parameters.
							videoPlayerWeb.loadUrl(sharedPrefs.getString("domainPrefix", "") + "/templates/html5_video_player?vid=" + vid + "&caption=" + caption);

						} else if (videos.size() > 1) {

							// The dialog rows follow the order of videos, so the tapped index
							// picks the matching video.
							List<CharSequence> cs_list = new ArrayList<>();
							for (int i = 0; i < videos.size(); i++) {
								cs_list.add(videos.get(i).getTitle());
							}
							CharSequence[] cs_array = cs_list.toArray(new CharSequence[0]);
							ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), R.layout.video_list_row, cs_array);
							// A larger accessibility font scale gets the larger rows.
							if (getResources().getConfiguration().fontScale > 1) {
								arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.video_list_row_lg, cs_array);
							}

							// The chooser is shown only while the activity is neither finishing
							// nor destroyed; otherwise the tap does nothing.
							if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Select a Video");
								builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(videoIntent(recipe, videos.get(which)));
									}
								});
								builder.create().show();
							}

						} else {
							// A single non-external video opens the player directly, without a
							// chooser.
							startActivity(videoIntent(recipe, videos.get(0)));
						}
					}
				});
			}

			pageLayout.addView(imgCon);
		}

		TextView pageTitleText = new TextView(context);
		pageTitleText.setLayoutParams(matchParentOnAllParams);
		// The title is parsed as HTML, so entities and tags in stored titles render rather than
		// show as text.
		pageTitleText.setText(Html.fromHtml(recipe.getTitle()));
		pageTitleText.setTypeface(null, Typeface.BOLD);
		pageTitleText.setTextSize(22.0f);
		pageTitleText.setPadding(textPadding, 36, textPadding, 36);
		pageLayout.addView(pageTitleText);

		pageLayout.addView(lineBreak(textPadding));

		// Author and date as on the story pages, the date in grey.
		String authorText = recipe.getAuthor().replace("[", "").replace("]", "");
		TextView authorDateView = new TextView(context);
		authorDateView.setLayoutParams(matchParentOnAllParams);
		// The font tag in the HTML greys out only the date part; the author text keeps the default
		// colour.
		authorDateView.setText(Html.fromHtml(authorText + " <font color='#a2a2a2'>" + recipe.getDate() + "</font>"), TextView.BufferType.SPANNABLE);
		authorDateView.setTextSize(14.0f);
		authorDateView.setPadding(textPadding, 12, textPadding, 12);
		pageLayout.addView(authorDateView);

		pageLayout.addView(lineBreak(textPadding));

		// Each body section is skipped when its text is blank, but both headings are always added.
		addBodyText(recipe.getSummary(), bodyTextSize, textPadding);
		addHeading("Ingredients", textPadding);
		addBodyText(recipe.getIngredients(), bodyTextSize, textPadding);
		addHeading("Directions", textPadding);
		addBodyText(recipe.getDirections(), bodyTextSize, textPadding);

		if (recipe.checkSlideShow()) {

			LinearLayout.LayoutParams params_webview2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			WebView wv_slide_show = new WebView(context);
			wv_slide_show.setLayoutParams(params_webview2);
			wv_slide_show.setPadding(textPadding, 36, textPadding, 36);
			wv_slide_show.getSettings().setJavaScriptEnabled(true);

			wv_slide_show.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click asks the ancestors, the pager among them, to stop intercepting
					// touches, so swipes inside the slide show stay in the WebView.
					v.getParent().requestDisallowInterceptTouchEvent(true);
				}
			});

			wv_slide_show.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {
					// 16:9 from the laid-out width.
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					// A 16:9 height from the laid-out width: 1080 px gives 1080 * 9 / 16 = 607 px
					// after integer division.
					lp.height = (view.getWidth() * 9) / 16;
					view.setLayoutParams(lp);
				}
			});

			pageLayout.addView(wv_slide_show);

			// The slide show is looked up by the recipe's RID under the stored domainPrefix.
			wv_slide_show.loadUrl(sharedPrefs.getString("domainPrefix", "") + "/templates/App_Slide_Show?sid=" + recipe.getRID() + "&v=2");
		}

		if (savedInstanceState != null) {
			// The saved flag wins over the retained field when a state bundle is present.
			fullscreenFlag = savedInstanceState.getBoolean("fullscreenFlag");
		}

		if (fullscreenFlag) {
			// The page is fully built before this, so closing the full-screen view shows a
			// complete page.
			showImageFullscreen();
		}

		return rootView;
	}

	/**
	 * The player intent for one of the recipe's videos, with the extras the story pages send.
	 */
	private Intent videoIntent(Recipe recipe, Video video) {
		Intent i = new Intent(context, ViewVideoPlayer.class);
		i.putExtra("container", activeContainer);
		// For example, recipe "Pie" and video "Intro" with ID 7 give "Pie/Intro (video_7_recipe)",
		// the same form the external path uses.
		i.putExtra("title", recipe.getTitle() + "/" + video.getTitle() + " (video_" + video.getVideoID() + "_recipe)");
		i.putExtra("adzone", wnszNum);
		i.putExtra("video_title", video.getTitle());
		i.putExtra("video_url_hd", video.getHdURL());
		i.putExtra("video_url_sd", video.getSdURL());
		i.putExtra("caption_url", video.getCaptionURL());
		i.putExtra("upload_id", video.getVideoID());
		i.putExtra("category", video.getCategory());
		i.putExtra("duration", video.getDuration());
		i.putExtra("publish_date", video.getPublishDate());
		i.putExtra("trackerString", pagePath);
		return i;
	}

	/**
	 * A 1 px dark grey line across the page, inset by the text padding.
	 */
	private View lineBreak(int textPadding) {
		LinearLayout lineBreakParent = new LinearLayout(context);
		// The line is 1 px high; the parent's side padding shortens it by textPadding at each end.
		lineBreakParent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
		lineBreakParent.setPadding(textPadding, 0, textPadding, 0);

		View lineBreakChild = new View(context);
		lineBreakChild.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1));
		lineBreakChild.setBackgroundColor(Color.DKGRAY);
		lineBreakParent.addView(lineBreakChild);

		return lineBreakParent;
	}

	/**
	 * A bold 20 sp heading with top padding only, so it sits directly above the body text that
	 * follows it.
	 */
	private void addHeading(String heading, int textPadding) {
		TextView headingView = new TextView(context);
		headingView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		headingView.setText(heading);
		headingView.setTypeface(null, Typeface.BOLD);
		headingView.setTextSize(20.0f);
		headingView.setPadding(textPadding, 36, textPadding, 0);
		pageLayout.addView(headingView);
	}

	/**
	 * HTML text escaped like a story body (&lt; &gt; &quot;); links open in the browser. Empty
	 * text adds nothing.
	 */
	private void addBodyText(String text, float bodyTextSize, int textPadding) {
		// The escaped tags are unescaped before the HTML is parsed, so "&lt;b&gt;Salt&lt;/b&gt;"
		// becomes "<b>Salt</b>" and renders bold. The blank check runs after this step.
		String html = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		if (html.trim().length() == 0) {
			return;
		}

		TextView body = new TextView(context);
		body.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		body.setPadding(textPadding, 36, textPadding, 36);
		body.setText(Html.fromHtml(html));
		// Makes links in the parsed HTML respond to taps.
		body.setMovementMethod(LinkMovementMethod.getInstance());
		body.setTextSize(bodyTextSize);
		pageLayout.addView(body);
	}

	/**
	 * Full Screen View, in the pager activity's touchviewholder.
	 */
	private void showImageFullscreen() {

		// These views belong to the pager activity's layout, not to this page, so that layout must
		// contain all three ids.
		final ViewPager vpPager = mActivity.findViewById(R.id.pager);
		final RelativeLayout touchViewHolder = mActivity.findViewById(R.id.touchviewholder);
		final TouchImageView touchImageView = mActivity.findViewById(R.id.fullscreen_view);

		touchImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				createShareIntent();
				// Returning false leaves the long press unconsumed after the share sheet is
				// started.
				return false;
			}
		});

		// The pager is hidden so the holder takes its place on screen.
		vpPager.setVisibility(View.GONE);
		touchViewHolder.setVisibility(View.VISIBLE);

		Glide.with(this).asBitmap().load(imgUrl).apply(new RequestOptions().fitCenter()).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
				// The zoom is set just before the bitmap is shown, once the asynchronous load
				// finishes.
				touchImageView.setZoom(0.99f);
				touchImageView.setImageBitmap(resource);
			}
		});

		ImageView imageViewClose = new ImageView(context);
		imageViewClose.setImageResource(R.drawable.ic_dialog_close_dark);

		// The close icon is pushed toward the right edge by left padding: on a 1080 px wide screen
		// the padding is 930 px.
		int close_margin_right = Resources.getSystem().getDisplayMetrics().widthPixels - 150;
		imageViewClose.setPadding(close_margin_right, 30, 0, 0);

		imageViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				touchViewHolder.setVisibility(View.GONE);
				vpPager.setVisibility(View.VISIBLE);
				// Clearing the flag stops the image from reopening when the page is recreated.
				fullscreenFlag = false;
			}
		});

		touchViewHolder.addView(imageViewClose);
	}

	/**
	 * Shares the recipe's title and link (long press on the full-screen image).
	 */
	private void createShareIntent() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// Subject and text both come from the recipe at this page's index in the shared list.
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, values.get(pageNum).getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, values.get(pageNum).getLink());
		shareIntent.setType("text/plain");

		startActivity(shareIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any page's onDestroy clears the shared response, so this puts back this page's response
		// when the configuration changes.
		if (obResponse != null) {
			OutbrainSingletonResponse.Instance().setResponse(obResponse);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This clears the response shared by all pages, not only the one this page stored.
		if (OutbrainSingletonResponse.Instance().getResponse() != null) {
			OutbrainSingletonResponse.Instance().setResponse(null);
		}
	}

	/**
	 * Recommendations for the recipe's link, from the article widget.
	 */
	void requestOB() {
		OBRequest request = new OBRequest();
		// Recommendations are requested for the recipe's link, using the widget id from resources.
		request.setUrl(values.get(pageNum).getLink());
		request.setWidgetId(getResources().getString(R.string.outbrain_sdk_article));
		Outbrain.fetchRecommendations(request, new RecommendationsListener() {
			@Override
			public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response) {
				// The response is kept even when buildOB shows no grid; only a response with six
				// or more items reaches the singleton.
				obResponse = response;
				buildOB(response);
			}

			@Override
			public void onOutbrainRecommendationsFailure(Exception e) {
				// On failure the error is only logged, and no grid is added.
				Log.e("HERE RecipePageFragment", ("Outbrain failed to load. Exception: " + e.toString()));
			}
		});
	}

	void buildOB(OBRecommendationsResponse obResponse) {
		// Shown once there are at least six recommendations, and only one grid per page.
		if (obResponse.getAll().size() >= 6 && mActivity != null) {
			OutbrainPopulateGridView outbrainPopulateGridView = new OutbrainPopulateGridView();
			if (pageLayout.findViewById(R.id.outbrain_gridview) == null) {
				// populateGridView may return null, in which case no view is added but the
				// response is still stored below.
				View grid = outbrainPopulateGridView.populateGridView(mActivity, obResponse);
				if (grid != null) {
					pageLayout.addView(grid);
				}
			}

			// Stored whether or not a grid was added just now, so a second response replaces the
			// first in both places.
			OutbrainSingletonResponse.Instance().setResponse(obResponse);
			this.obResponse = obResponse;
		}
	}
}
