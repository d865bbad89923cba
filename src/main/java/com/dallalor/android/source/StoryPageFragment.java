/*
 * Builds one swipeable page of a news story entirely in code, stacking views in a vertical
 * container: lead image with optional video play button and caption, title, byline between two
 * rules, body text split around an ad slot, sidebar, embedded iframe, slide show, and map and
 * comments rows. The static fields set by create hold the story list and settings shared by every
 * page instance, which picks its story by the page number kept in its arguments. Tapping the image
 * switches the host activity to a fullscreen viewer, and a saved flag reopens it when the view is
 * rebuilt. Body links pass through makeLinkClickable, which reports clicks on links found by the
 * nativeLink scan at the end of onCreateView. Recommendations fetched by requestOB are built by
 * buildOB and mirrored in a shared singleton that onConfigurationChanged refills and onDestroy
 * clears.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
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
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.OutbrainGridView.OutbrainPopulateGridView;
import com.dallalor.android.source.OutbrainGridView.OutbrainSingletonResponse;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;
import com.outbrain.OBSDK.Outbrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance is retained across activity re-creation (see onCreate), so pageNum, fullscreenFlag
 * and the fields below persist, while the views and the activity reference are rebuilt on each
 * attach and view creation.
 */
public class StoryPageFragment extends Fragment {

	/**
	 * The argument key for the page number this fragment represents.
	 */
	private final static String ARG_PAGE = "page";
	
	/**
	 * Object holding the values to build the pages
	 */
	private static List<NewsArticle> values;
	
	/**
	 * The active container
	 */
	private static String activeContainer;
	
	/**
	 * The ad zone id
	 */
	private static String wnszNum;
	
	/**
	 * Shared Preferences
	 */
	private static SharedPreferences sharedPrefs;
	
	/**
	 * The tracker page path
	 */
	private static String pagePath;

	/**
	 * The fragment's page number, which is set to the argument value for ARG_PAGE.
	 */
	private int pageNum;
	
	/**
	 * Keeps track if the user selects an image to full screen or not
	 */
	private boolean fullscreenFlag = false;
	
	/**
	 * Both context and mActivity hold the host activity taken in onAttach; context is used to
	 * create views and intents, mActivity for the window manager, finishing, and the fullscreen
	 * viewer's views.
	 */
	private Context context;
	private Activity mActivity;
	private LinearLayout pageLayout;
	/**
	 * Set in onCreateView and read by the play button handler to choose the in-page web player
	 * over the native player activity.
	 */
	private boolean isAmazonDevice;
	private boolean fromAmazonStore;
	/**
	 * The lead image URL, or the thumbnail when there is no image; showImageFullscreen loads this
	 * value, so it must be set before the viewer opens.
	 */
	private String imgUrl;
	
	/**
	 * The last recommendation response, kept so onConfigurationChanged can put it back into the
	 * shared singleton.
	 */
	private OBRecommendationsResponse obResponse;

	/**
	 * Whole attribute texts matched by the nativeLink pattern, appended at the end of onCreateView
	 * and searched by shouldInteractWithUrl on each link tap.
	 */
	private ArrayList<String> nativeLinkArray = new ArrayList<>();

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static Fragment create(int pageNumber, List<NewsArticle> storyList, String container_id, String story_wnsz, SharedPreferences sharedPref, String tracker_string) {

		// Only the page number travels in the fragment arguments; the list, container id, ad zone,
		// preferences and tracker path go into static fields, so every page reads the values
		// passed by the latest create call. In a new process these statics start out null, which
		// onCreateView handles by finishing the activity.
		Fragment fragment = new StoryPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		
		values = storyList;
		activeContainer = container_id;
		wnszNum = story_wnsz;
		sharedPrefs = sharedPref;
		pagePath = tracker_string;
		
		return fragment;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores whether the fullscreen viewer is open so onCreateView can reopen it after the
		// view is rebuilt.
		outState.putBoolean("fullscreenFlag", fullscreenFlag);
	}

	/**
	 * When creating, retrieve this instance's number from its arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments pageNum stays 0, so the page shows the first story in the list.
			pageNum = getArguments().getInt(ARG_PAGE);
		}
		// Retaining keeps this instance, with its pageNum and fullscreenFlag, across configuration
		// changes; only the views are rebuilt.
		setRetainInstance(true);
	}

	/**
	 * A retained instance skips onCreate when its activity is re-created, so the activity is taken
	 * on every attach.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// Views built afterwards use this reference, so after a rotation they belong to the new
		// activity rather than the destroyed one.
		this.context = getActivity();
		mActivity = getActivity();
	}

	/**
	 * Needs onAttach to have run, because context and mActivity are used throughout, and needs the
	 * static fields from create; the lint suppression covers the web views below that enable
	 * JavaScript.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		/**
		 * Shared Preferences, if don't exist then close activity
		 */
		if (sharedPrefs == null) {
			
			// sharedPrefs is static and set only by create, so null means no story list reached
			// this process; the activity closes rather than build a page from missing data.
			mActivity.finish();
			return null;		
		} else {
			
			/**
			 * Check if device is made by Amazon
			 */
			isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");			
			
			if (null != getContext()){
				/**
				 * Check if the app was installed from the Amazon Store
				 */
				PackageManager packageManager = getContext().getPackageManager();
				// getInstallerPackageName returns null when no installer is recorded, as for
				// sideloaded installs, and the null check turns that into false.
				String installer = packageManager.getInstallerPackageName(getContext().getPackageName());
				fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");
			}
		}
		
		// Inflate the layout resource that'll be returned
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
		// Every view created below is appended to this container in turn, so the order of the
		// addView calls is the order on screen.
		pageLayout = rootView.findViewById(R.id.container);

		/**
		 * Full width, wrap height layout parameters for the views
		 */
		RelativeLayout.LayoutParams matchParentOnAllParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		/**
		 * Set default value for body text
		 */
		float bodyTextSize = 16.0f;
		
		/**
		 * Adjust the text size based on user font size preference
		 */
		String currentStoredTextSize = sharedPrefs.getString("font_size", "normal");
		
		// Any stored value other than small or large, including the default normal, keeps the 16
		// set above.
		if (currentStoredTextSize.equals("small")) {
			
			bodyTextSize = 12.0f;
		} else if (currentStoredTextSize.equals("large")) {
			
			bodyTextSize = 22.0f;
		}

		/**
		 * Set padding for text fields and image, and margins for ad view
		 */
		int textPadding = 48;
		// In portrait the image runs edge to edge with no top gap and no ad margin; the landscape
		// branch overrides all four of these values.
		int imagePadding = 0;
		int paddingTop = 0;
		int margin = 0;

		/**
		 * Check if in landscape mode or not
		 */
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		
			// In landscape the image is inset by a quarter of the screen width on each side,
			// keeping it to the middle half: on a 2000-pixel-wide display the side padding is 500.
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			/**
			 * Set new padding for image
			 */
			imagePadding = outMetrics.widthPixels / 4;
			paddingTop = 36;
         
			/**
			 * Set margins for ad view
			 */
			margin = 192;
			
			/**
			 * Set new padding for text
			 */
			textPadding = 192;
		    
		}

		// pageNum indexes the static list directly, so it must lie within the list that create
		// stored.
		imgUrl = values.get(pageNum).getImage();
		
		/**
		 * If don't have an image then check if have thumbnail and use that
		 */
		String shortCaption = values.get(pageNum).getShortCaption();
		// An empty image falls back to the thumbnail; when both are empty the whole image block,
		// including play button and caption, is skipped.
		if (imgUrl.equals("")) {
			imgUrl = values.get(pageNum).getThumbnail();
		}

		/**
		 * If have image or thumbnail, then build it
		 */
		if (!imgUrl.equals("")) {
			
			// A RelativeLayout is used so the play button can be stacked centred over the image;
			// the landscape padding narrows and drops the image.
			RelativeLayout imgCon = new RelativeLayout(context);
			imgCon.setLayoutParams(matchParentOnAllParams); // Set layout parameters
			imgCon.setPadding(imagePadding, paddingTop, imagePadding, 0);
			imgCon.setTag("1");

			ResizableImageView storyImage = new ResizableImageView(context);
			storyImage.setLayoutParams(matchParentOnAllParams);

			imgCon.addView(storyImage);

			// Load the image with Glide
			Glide.with(this)
					.load(imgUrl)
					.apply(new RequestOptions().placeholder(R.drawable.default_thumb)) // Placeholder image
					.into(storyImage); // Load into the ImageView

			// The flag is set before the viewer opens so onSaveInstanceState records it, and a
			// rebuilt view reopens the viewer if it was showing.
			storyImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fullscreenFlag = true;
					showImageFullscreen();
				}
			});

			if (values.get(pageNum).checkVideo()) {
				// Converts 44 dp to pixels, rounding by adding 0.5 before the cast: at density 2.0
				// this gives (int) 88.5 = 88 pixels.
				int buttonSize = (int) (44 * context.getResources().getDisplayMetrics().density + 0.5f);
				RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
				// For CENTER_IN_PARENT only a non-zero subject matters; imgCon never gets an id,
				// so getId returns View.NO_ID (-1), which switches the rule on.
				buttonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, imgCon.getId());

				ImageView playOverlayButton = new ImageView(context);
				playOverlayButton.setLayoutParams(buttonLayoutParams);
				Drawable drawable = ContextCompat.getDrawable(context, R.drawable.play_overlay);
				playOverlayButton.setImageDrawable(drawable);
				playOverlayButton.setAlpha(0.8f);

				imgCon.addView(playOverlayButton);

				/**
				 * Play the video(s) when the overlay button is clicked
				 */
				playOverlayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Videos are fetched by story id at tap time; every branch reads
						// videos.get(0), so the story must have at least one video, and only the
						// first one decides between the external, web player and native paths.
						List<Video> videos = MainAppDelegate.getDataSource().getVideo(values.get(pageNum).getStoryID());
						
						/**
						 * Check if external link
						 */
						if (videos.get(0).getTitle().equals("external")) {
							
							/**
							 * Handle action
							 */
							ActionHandler actionHandler = new ActionHandler(context);
							// An external first video is handed to ActionHandler by its id; the
							// tracking title joins story title and video id, e.g. a story titled
							// Storm with video 42 gives "Storm/External Video (video_42_story)".
							Intent singleActionIntent = actionHandler.getSingleIntent("action_external_video", values.get(pageNum).getTitle() + "/External Video (video_" + videos.get(0).getVideoID() + "_story)", videos.get(0).getVideoID(), "", activeContainer, wnszNum, pagePath);
							startActivity(singleActionIntent);
							
							/**
							 * Check if Amazon device or installed from the Amazon Store, then play in a web view
							 */
						} else if (isAmazonDevice || fromAmazonStore) {

							// The player page is shown inside the image container instead of
							// launching the native player activity.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							WebView videoPlayerWeb = new WebView(context);
							videoPlayerWeb.setLayoutParams(layoutParams);
							videoPlayerWeb.getSettings().setJavaScriptEnabled(true);
						
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								videoPlayerWeb.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
							}
							
							// Null HD or caption URLs become empty strings, so the query never
							// carries the text null.
							String vid = videos.get(0).getHdURL() != null ? videos.get(0).getHdURL() : "";
							String caption = videos.get(0).getCaptionURL() != null ? videos.get(0).getCaptionURL() : "";
										
							imgCon.addView(videoPlayerWeb);
							// INVISIBLE rather than GONE keeps the image's space, so the container
							// keeps its size under the web view.
							storyImage.setVisibility(View.INVISIBLE);
						
							// The player template is fetched from the host in the domainPrefix
							// preference, taking the HD video URL and the caption URL as query
							// values.
							videoPlayerWeb.loadUrl(sharedPrefs.getString("domainPrefix", "") + "/templates/html5_video_player?vid=" + vid + "&caption=" + caption);
							
						} else {
												
							/**
							 * Handle video(s)
							 */
							if (videos.size() > 1) {

								/**
								 * Convert Strings to character sequences (Objects)
								 */
								List<CharSequence> cs_list = new ArrayList<>();

								/**
								 * Loop through the results
								 */
								for (int i = 0; i < videos.size(); i++) {
									
									// Rows are built in the order of the videos list, so the index
									// chosen in the dialog addresses the same Video.
									cs_list.add(videos.get(i).getTitle());
								}

								/**
								 * Convert list to array and build the ArrayAdapter
								 */
								CharSequence[] cs_array = cs_list.toArray(new CharSequence[0]);
								ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getActivity()), R.layout.video_list_row, cs_array);
								
								/**
								 * Check if font scale is set to greater than 1x to possibly accommodate Accessibility settings text size
								 */
								if (getResources().getConfiguration().fontScale > 1) {
									
									// A fontScale above 1 means the system text size is enlarged,
									// so the larger row layout replaces the normal one.
									arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.video_list_row_lg, cs_array);
								}
								
								/**
								 * Build the dialog
								 */
								if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
									
									// The dialog is shown only while the activity is alive and not
									// finishing; otherwise the tap does nothing.
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Select a Video");

									// -1 starts with no row checked, and choosing a row launches
									// the player at once, with no confirm button.
									builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											
											// Both launch paths send the same extras; the title
											// extra joins story title, video title and video id
											// for tracking.
											Intent i = new Intent(context, ViewVideoPlayer.class);
											i.putExtra("container", activeContainer);
											i.putExtra("title", values.get(pageNum).getTitle() + "/" + videos.get(which).getTitle() + " (video_" + videos.get(which).getVideoID() + "_story)");
											i.putExtra("adzone", wnszNum);
											i.putExtra("video_title", videos.get(which).getTitle());
											i.putExtra("video_url_hd", videos.get(which).getHdURL());
											i.putExtra("video_url_sd", videos.get(which).getSdURL());
											i.putExtra("caption_url", videos.get(which).getCaptionURL());
											i.putExtra("upload_id", videos.get(which).getVideoID());
											i.putExtra("category", videos.get(which).getCategory());
											i.putExtra("duration", videos.get(which).getDuration());
											i.putExtra("publish_date", videos.get(which).getPublishDate());
											i.putExtra("trackerString", pagePath);
											startActivity(i);
										}
									});

									/**
									 * Show the dialog
									 */
									AlertDialog dialog = builder.create();
									dialog.show();
								}
								
								
							} else {

								// A single video skips the dialog and opens the player directly
								// with the first video's data.
								Intent i = new Intent(context, ViewVideoPlayer.class);
								i.putExtra("container", activeContainer);
								i.putExtra("title", values.get(pageNum).getTitle() + "/" + videos.get(0).getTitle() + " (video_" + videos.get(0).getVideoID() + "_story)");
								i.putExtra("adzone", wnszNum);
								i.putExtra("video_title", videos.get(0).getTitle());
								i.putExtra("video_url_hd", videos.get(0).getHdURL());
								i.putExtra("video_url_sd", videos.get(0).getSdURL());
								i.putExtra("caption_url", videos.get(0).getCaptionURL());
								i.putExtra("upload_id", videos.get(0).getVideoID());
								i.putExtra("category", videos.get(0).getCategory());
								i.putExtra("duration", videos.get(0).getDuration());
								i.putExtra("publish_date", videos.get(0).getPublishDate());
								i.putExtra("trackerString", pagePath);
								startActivity(i);
								
							}
						} // end: check if amazon device
					}

				});
			}

			/**
			 * Add the image container to the page
			 */
			pageLayout.addView(imgCon);

			/**
			 * If have a caption, then show it
			 */
			if (!shortCaption.equals("")) {
				
				// The caption sits inside the image block, so it appears only when the page has an
				// image or thumbnail.
				TextView caption = new TextView(context);
				RelativeLayout.LayoutParams captionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				caption.setTextColor(Color.parseColor("#a2a2a2"));
				caption.setText(shortCaption);
				caption.setPadding(textPadding, 12, textPadding, 0);
				captionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, imgCon.getId());
				caption.setLayoutParams(captionLayoutParams);
				
				pageLayout.addView(caption);
			}
		}

		/**
		 * Title text
		 */
		TextView pageTitleText = new TextView(context);
		pageTitleText.setLayoutParams(matchParentOnAllParams);
		// The title is parsed as HTML so entities and inline tags in the stored title render as
		// text and styles.
		pageTitleText.setText(Html.fromHtml(values.get(pageNum).getTitle()));
		pageTitleText.setTypeface(null, Typeface.BOLD);
		pageTitleText.setTextSize(22.0f);
		pageTitleText.setPadding(textPadding, 36, textPadding, 36);

		/**
		 * Add title to the page
		 */
		pageLayout.addView(pageTitleText);

		/**
		 * Horizontal Line that is 100% wide
		 */
		RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1); // Height = 1
		// A 1-pixel dark grey view inside a parent padded by textPadding draws a rule indented to
		// line up with the text.
		RelativeLayout.LayoutParams lineChildLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);

		/**
		 * Build the line
		 */
		LinearLayout lineBreakParent = new LinearLayout(context);
		lineBreakParent.setLayoutParams(lineLayoutParams);
		lineBreakParent.setPadding(textPadding, 0, textPadding, 0);

		View lineBreakChild = new View(context);
		lineBreakChild.setLayoutParams(lineChildLayoutParams);
		lineBreakChild.setBackgroundColor(Color.DKGRAY);
		lineBreakParent.addView(lineBreakChild);

		/**
		 * Add the line to the page
		 */
		pageLayout.addView(lineBreakParent);

		/**
		 * Get & store the Author and Date
		 */
		String author = values.get(pageNum).getAuthor();
		String date = values.get(pageNum).getDate();

		/**
		 * Check if the native ad, then hide the author/creator text
		 */
		String authorDateText;
		
		if (values.get(pageNum).checkNativeAd()) {
			
			// Native ad pages show Sponsored in place of the author; the same check later removes
			// the ad slot between body parts.
			authorDateText = "Sponsored";
		} else {
			
			// Square brackets are stripped from the author, e.g. "[Staff]" becomes "Staff".
			authorDateText = author.replace("[","").replace("]","");
		}

		/**
		 * Add the author and date text to the page
		 */
		TextView authorDateView = new TextView(context);
		authorDateView.setLayoutParams(matchParentOnAllParams);
		// The date is wrapped in a grey font tag and the whole line parsed as HTML, so author and
		// grey date share one TextView.
		authorDateView.setText(Html.fromHtml(authorDateText + " <font color='#a2a2a2'>" + date + "</font>"), TextView.BufferType.SPANNABLE);
		authorDateView.setTextSize(14.0f);
		authorDateView.setPadding(textPadding, 12, textPadding, 12);

		pageLayout.addView(authorDateView);

		/**
		 * Store the layout parent and child parameters for the second horizontal line
		 */
		RelativeLayout.LayoutParams lineLayoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1); // Height = 1
		RelativeLayout.LayoutParams line2ChildLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);

		/**
		 * Build the second line
		 */
		LinearLayout lineBreakParent2 = new LinearLayout(context);
		lineBreakParent2.setLayoutParams(lineLayoutParams2);
		lineBreakParent2.setPadding(textPadding, 0, textPadding, 0);

		View lineBreakChild2 = new View(context);
		lineBreakChild2.setLayoutParams(line2ChildLayoutParams);
		lineBreakChild2.setBackgroundColor(Color.DKGRAY);
		lineBreakParent2.addView(lineBreakChild2);

		/**
		 * Add the second line to the page
		 */
		pageLayout.addView(lineBreakParent2);

		// Collects HTML appended after the story text: placeholder divs for slide show and map,
		// and lists of related documents, links and stories.
		StringBuilder generateHeaderHTML = new StringBuilder();

		/**
		 * Check if there is a slide show and display it
		 */
		if (values.get(pageNum).checkSlideShow()) {

			// These placeholders carry class gdm_split, not the id used as the split keyword
			// below, so they never add extra body parts.
			String slideShowHTML = "<div class=\"gdm_split\"></div><div id=\"gdm_slide_show\"></div>";

			generateHeaderHTML.append(slideShowHTML);
		}
		
		/**
		 * Check if there is a google address and display it
		 */
		if (!values.get(pageNum).getGAddress().equals("")) {

			String mapphoneHTML = "<div class=\"gdm_split\"></div><div id=\"gdm_map\"></div>";

			generateHeaderHTML.append(mapphoneHTML);
		}
		
		/**
		 * Documents
		 */
		if (values.get(pageNum).checkDocs()) {

			// Documents are fetched only when the story flags them, and an empty result adds no
			// heading.
			List<Document> docs = MainAppDelegate.getDataSource().getDocuments(values.get(pageNum).getStoryID());
			if (docs.size() > 0) {

				String relDocsHTML = "<h3>Related Documents</h3><p>";
				generateHeaderHTML.append(relDocsHTML);

				for (int i = 0; i < docs.size(); i++) {

					// Each entry becomes an anchor followed by a line break, all inside one
					// paragraph under the heading.
					String docHTML = "<a href=\"" + docs.get(i).getURL() + "\">" + docs.get(i).getTitle() + "</a><br />";
					generateHeaderHTML.append(docHTML);
				}

				String relDocsCloseHTML = "</p>";
				generateHeaderHTML.append(relDocsCloseHTML);
			}
		}
		
		/**
		 * Links
		 */
		if (values.get(pageNum).checkLinks()) {

			// Same pattern as the documents: fetched only when flagged, heading only when the list
			// is non-empty.
			List<Link> links = MainAppDelegate.getDataSource().getLinks(values.get(pageNum).getStoryID());
			if (links.size() > 0) {

				String relLinksHTML = "<h3>Related Links</h3><p>";
				generateHeaderHTML.append(relLinksHTML);

				for (int i = 0; i < links.size(); i++) {

					String linkHTML = "<a href=\"" + links.get(i).getURL() + "\">" + links.get(i).getTitle() + "</a><br />";
					generateHeaderHTML.append(linkHTML);
				}

				String relLinksCloseHTML = "</p>";
				generateHeaderHTML.append(relLinksCloseHTML);
			}
		}

/**
 * Related Stories
 */
		if (values.get(pageNum).checkRelated()) {
			
			// Same pattern again for related stories, each rendered as an anchor with a line
			// break.
			List<RelatedStory> relStories = MainAppDelegate.getDataSource().getRelatedStories(values.get(pageNum).getStoryID());
			if (relStories.size() > 0) {
				
				String relStoriesHTML = "<h3>Related Stories</h3><p>";
				generateHeaderHTML.append(relStoriesHTML);

				for (int i = 0; i < relStories.size(); i++) {

					String relStoryHTML = "<a href=\"" + relStories.get(i).getURL() + "\">" + relStories.get(i).getTitle() + "</a><br />";
					generateHeaderHTML.append(relStoryHTML);
				}

				String relStoriesCloseHTML = "</p>";
				generateHeaderHTML.append(relStoriesCloseHTML);
			}
		}

		// With nothing collected, two line breaks still pad the end of the body text.
		if (generateHeaderHTML.toString().equals("")) {
			generateHeaderHTML = new StringBuilder("<br /><br />");
		}
		
		/**
		 * Handle story text
		 */
		String story_html = values.get(pageNum).getText();
		
		/**
		 * Concatenate the story's body text with the generated HTML
		 */
		story_html = story_html + generateHeaderHTML;

		/**
		 * Strings to check for and replace, then split the text
		 */
		String htmlDecodedCode = story_html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");

		/**
		 * Adjust the margins
		 */
		LinearLayout.LayoutParams params_webview = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are zero in portrait; the ad holder below reuses this object after setting its
		// margins back to zero.
		params_webview.setMargins(margin, 0, margin, 0);

		/**
		 * Keyword to split the text
		 */
		String keyword = "<div id=\"gdm_split\"></div>";
		
		/**
		 * Split text on key word
		 */
		String[] parts = htmlDecodedCode.split(keyword);	
		// The text is decoded before the split, so an encoded marker in the stored text still
		// matches. split takes the keyword as a regular expression, but it holds no special
		// characters and matches literally. With one marker, "A" marker "B" gives parts [A, B] and
		// count 2; with none, count is 1; an empty text gives [""]. Only parts[0] and parts[1] are
		// shown below.
		int count = parts.length;
		
		/**
		 * Check if the first part has any text
		 */
		if (parts[0].trim().length() > 0) {
			
			/**
			 * The first view is a normal TextView
			 */
			TextView part1a = new TextView(context);
			part1a.setLayoutParams(matchParentOnAllParams);
			part1a.setPadding(textPadding, 36, textPadding, 36);
			// makeLinkClickable swaps each URL span for one that reports native-ad clicks and
			// resolves relative links; LinkMovementMethod makes those spans react to taps.
			part1a.setText(makeLinkClickable(Html.fromHtml(parts[0])));
			part1a.setMovementMethod(LinkMovementMethod.getInstance());
			part1a.setTextSize(bodyTextSize);

			pageLayout.addView(part1a);
		}
		
		/***
		 * Build the sidebar
		 */
		if (!values.get(pageNum).getSidebar().equals("")) {
		
			// The sidebar is decoded the same way as the body and shown as a grey box after the
			// first part; it does not go through makeLinkClickable, so its links keep their plain
			// URL spans.
			LinearLayout.LayoutParams sideBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			sideBarParams.setMargins(textPadding, 36, textPadding, 36);

			String sidebar = values.get(pageNum).getSidebar();
			sidebar = sidebar.replace("&lt;", "<");
			sidebar = sidebar.replace("&gt;", ">");
			sidebar = sidebar.replace("&quot;", "\"");

			TextView sidebar_span = new TextView(context);
			sidebar_span.setLayoutParams(sideBarParams);
			sidebar_span.setPadding(36, 36, 36, 36);
			sidebar_span.setText(Html.fromHtml(sidebar));
			sidebar_span.setMovementMethod(LinkMovementMethod.getInstance());
			sidebar_span.setBackgroundColor(0xfff5f5f5);
			sidebar_span.setTextSize(bodyTextSize);

			pageLayout.addView(sidebar_span);
		}

		/**
		 * Create yieldmo ad view in-between the parts if more than 1 part
		 */
		if (count > 1 && !values.get(pageNum).checkNativeAd()) {

			// The ad slot appears between the two body parts, only when the text held a split
			// marker and the page is not a native ad.
			RelativeLayout adViewHolder = new RelativeLayout(context);
			params_webview.setMargins(0, 0, 0, 0);
			adViewHolder.setBackgroundColor(Color.WHITE);
			adViewHolder.setLayoutParams(params_webview);
			adViewHolder.setPadding(textPadding, 0, textPadding, 0);

			// The ad zone is the adzone_prefix preference with a fixed suffix appended.
			String adZone = sharedPrefs.getString("adzone_prefix", "") +  "/yieldmo/ic";
			
			AdViewHelper adViewHelper = new AdViewHelper();
			adViewHelper.setupAdView(adViewHolder, adZone, context, mActivity, false);

			pageLayout.addView(adViewHolder);
		}

		if (count > 1) {
			
			// The second part follows the ad slot and gets the same padding, link handling and
			// text size as the first.
			TextView part1b = new TextView(context);
			part1b.setLayoutParams(matchParentOnAllParams);
			part1b.setPadding(textPadding, 36, textPadding, 36);

			part1b.setText(makeLinkClickable(Html.fromHtml(parts[1])));
			part1b.setMovementMethod(LinkMovementMethod.getInstance());
			part1b.setTextSize(bodyTextSize);

			pageLayout.addView(part1b);
		}

		/**
		 * Check if there is embedded html and display it
		 */
		if (!values.get(pageNum).getEmbeddedHTML().equals("")) {
			
			// Html.fromHtml(...).toString() turns encoded markup into its plain characters, so the
			// iframe tag and its attributes become searchable text.
			String embeddedHTML = Html.fromHtml(values.get(pageNum).getEmbeddedHTML()).toString();
			
			if (embeddedHTML.contains("iframe")) {

				// Only the first width and height attributes are read; if either is missing,
				// nothing is embedded.
				int widthHalfIndex = embeddedHTML.indexOf("width=\"");
				int heightHalfIndex = embeddedHTML.indexOf("height=\"");

				/**
				 * iFrame html found
				 */
				if (widthHalfIndex > - 1 && heightHalfIndex > - 1) {
		
					// 7 and 8 are the lengths of width=" and height=", so these indexes point at
					// the first character of each value; width="640" yields "640".
					int widthIndex = widthHalfIndex + 7;
					int heightIndex = heightHalfIndex + 8;
					
					String width = embeddedHTML.substring(widthIndex, embeddedHTML.indexOf("\"", widthIndex + 1));
					String height = embeddedHTML.substring(heightIndex, embeddedHTML.indexOf("\"", heightIndex + 1));

					/**
					 * Calculate new height for view
					 */
					Display display = mActivity.getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics();
					display.getMetrics(outMetrics);
					
					float density = getResources().getDisplayMetrics().density;
					// Screen width in dp: 1080 pixels at density 2.625 gives about 411.4.
					float dpiWidth = outMetrics.widthPixels / density;
					
					float dpiHeight;
					if (width.contains("%")) {
						
						// A percentage width becomes that share of the screen width in dp: "100%"
						// on a 411.4 dp screen becomes "411".
						int percent = Integer.parseInt(width.replace("%", ""));
						
						width = String.valueOf(Math.round(percent * 0.01f * dpiWidth));
					}
					
					// Height is scaled to keep the iframe's aspect ratio at full screen width: 640
					// by 360 on a 411.4 dp screen gives 360 * 411.4 / 640, about 231.4. parseInt
					// throws on values such as "640px", ending view creation.
					dpiHeight = Integer.parseInt(height) * dpiWidth / Integer.parseInt(width);

					/**
					 * Adjust height and width
					 */
					embeddedHTML = embeddedHTML.replace("width=\"" + width + "\"", "width=\"" + dpiWidth + "\"");
					embeddedHTML = embeddedHTML.replace("height=\"" + height + "\"", "height=\"" + dpiHeight + "\"");

					LinearLayout.LayoutParams params_webview_video = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					StringBuilder theHeader = new StringBuilder();
					theHeader.append("<html><head><title>Embed</title><style type=\"text/css\">body { margin:0px; }</style></head><body>");

					StringBuilder theFooter = new StringBuilder();
					theFooter.append("</body></html>");

					StringBuilder theBody = new StringBuilder();
					theBody.append(embeddedHTML);

					// Wraps the markup in a minimal page with zero body margin so the iframe
					// starts at the web view's edge.
					String completeHTML = theHeader + theBody.toString() + theFooter;

					WebView wv_embedded_video = new WebView(context);
					wv_embedded_video.setLayoutParams(params_webview_video);
					wv_embedded_video.setPadding(textPadding, 36, textPadding, 36);

					wv_embedded_video.getSettings().setJavaScriptEnabled(true);
					
					wv_embedded_video.setWebViewClient(new WebViewClient() {
						public void onPageFinished(WebView view, String url) {

							// Once loading finishes, the wrap-content params are set again so the
							// web view lays itself out with its loaded content.
							view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));  
						}
					});

					pageLayout.addView(wv_embedded_video);

					// An empty base URL and null history URL load the markup directly; JavaScript
					// enabled above lets the embedded content run its scripts.
					wv_embedded_video.loadDataWithBaseURL("", completeHTML, "text/html", "UTF-8", null);
				}
			}
		}

		/**
		 * Check if there is a slide show
		 */
		if (values.get(pageNum).checkFeatureImages() || values.get(pageNum).checkSlideShow()) {
			
			/**
			 * Dynamically create a web view to hold the slide show
			 */
			LinearLayout.LayoutParams params_webview2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// Shown when the story has feature images or a slide show, even though the slide show
			// placeholder div added earlier is dropped by Html.fromHtml.
			WebView wv_slide_show = new WebView(context);
			wv_slide_show.setLayoutParams(params_webview2);
			wv_slide_show.setPadding(textPadding, 36, textPadding, 36);

			wv_slide_show.getSettings().setJavaScriptEnabled(true);

			wv_slide_show.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				  // A click asks every parent up the chain not to intercept touch events, so later
				  // gestures reach the web view rather than the page swipe.
				  v.getParent().requestDisallowInterceptTouchEvent(true);
				}
			});

			wv_slide_show.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String url) {

					// Height is set to 16:9 of the rendered width once the page loads: 1080 pixels
					// wide gives 1080 * 9 / 16 = 607 with integer division.
					int customWidth = view.getWidth();
					int updatedHeight = (customWidth * 9) / 16;
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.height = updatedHeight;
					view.setLayoutParams(lp);
				}
			});

			pageLayout.addView(wv_slide_show);

			// Loads the slide show template for this story id, with v=2, from the domainPrefix
			// host.
			wv_slide_show.loadUrl(sharedPrefs.getString("domainPrefix", "") + "/templates/App_Slide_Show?sid=" + values.get(pageNum).getStoryID() + "&v=2");
		}

		/**
		 * Button to view the map
		 */
		if (!values.get(pageNum).getGAddress().equals("")) {
			
			LinearLayout mapRow = new LinearLayout(context);
			mapRow.setLayoutParams(matchParentOnAllParams);

			mapRow.setGravity(Gravity.CENTER_VERTICAL);
			mapRow.setOrientation(LinearLayout.HORIZONTAL);
			mapRow.setPadding(textPadding, 36, textPadding, 36);
			mapRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The device and installer checks are repeated at tap time rather than read
					// from the fields set in onCreateView.
					boolean isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
					PackageManager packageManager = context.getPackageManager();
					String installer = packageManager.getInstallerPackageName(context.getPackageName());
					boolean fromAmazonStore = installer != null && installer.equalsIgnoreCase("com.amazon.venezia");

					if (isAmazonDevice || fromAmazonStore) {

						// On Amazon devices or installs the map opens as a web page for the story;
						// otherwise the address itself goes to ActionHandler as a map action.
						String mapUrl = sharedPrefs.getString("domainPrefix", "") + "/templates/respSubStoryMapApps?storyid=" + values.get(pageNum).getStoryID();

						/**
						 * Handle action
						 */
						ActionHandler actionHandler = new ActionHandler(context);
						// The tracking path is the page path plus the story title, e.g. pagePath
						// "/news" and title Storm give "/news/Storm".
						Intent singleActionIntent = actionHandler.getSingleIntent("action_get_url", "Map (map_" + values.get(pageNum).getStoryID() + ")", mapUrl, "false", activeContainer, wnszNum, pagePath + "/" + values.get(pageNum).getTitle());
						startActivity(singleActionIntent);

					} else {

						/**
						 * Handle action
						 */
						ActionHandler actionHandler = new ActionHandler(context);
						Intent singleActionIntent = actionHandler.getSingleIntent("action_get_map", "Map (map_" + values.get(pageNum).getStoryID() + ")", values.get(pageNum).getGAddress(), "", activeContainer, wnszNum, pagePath + "/" + values.get(pageNum).getTitle());
						startActivity(singleActionIntent);
					}
				}
			});
			
			// One wrap-content params object is shared by the icon and the label in this row.
			LinearLayout.LayoutParams rl_params_icon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			ImageView map_icon = new ImageView(context);
			Drawable map_drawable = ContextCompat.getDrawable(context, R.drawable.map_icon);
			map_icon.setImageDrawable(map_drawable);
			map_icon.setLayoutParams(rl_params_icon);		
			map_icon.setPadding(0, 0, 36, 0);
			
			mapRow.addView(map_icon);
			
			TextView view_map = new TextView(context);
			view_map.setLayoutParams(rl_params_icon);
			view_map.setText("View Map");
			view_map.setTextSize(20.0f);
			view_map.setTypeface(null, Typeface.BOLD);
			
			mapRow.addView(view_map);

			pageLayout.addView(mapRow);
		}
		
		/**
		 * Button to view the comments
		 */
		if (values.get(pageNum).checkShowComments()) {
					
			LinearLayout commentsRow = new LinearLayout(context);
			commentsRow.setLayoutParams(matchParentOnAllParams);
			
			commentsRow.setGravity(Gravity.CENTER_VERTICAL);
			commentsRow.setOrientation(LinearLayout.HORIZONTAL);
			commentsRow.setPadding(textPadding, 36, textPadding, 36);
			commentsRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String domainPrefix = sharedPrefs.getString("domainPrefix", "");  
					
					/**
					 * Handle action
					 */
					ActionHandler actionHandler = new ActionHandler(context);
					// Comments open as a web template keyed by story id, with the tracker path
					// built as for the map row.
					Intent singleActionIntent = actionHandler.getSingleIntent("action_get_url", "Comments (comments_" + values.get(pageNum).getStoryID() + ")", domainPrefix + "/templates/disqusCommentsDisplay?sid=" + values.get(pageNum).getStoryID(), "external", activeContainer, wnszNum, pagePath + "/" + values.get(pageNum).getTitle());
					startActivity(singleActionIntent);
				}
			});
			
			LinearLayout.LayoutParams rl_params_icon = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			ImageView comment_icon = new ImageView(context);
			Drawable comment_drawable = ContextCompat.getDrawable(context, R.drawable.comment_icon);
			comment_icon.setImageDrawable(comment_drawable);
			comment_icon.setLayoutParams(rl_params_icon);		
			comment_icon.setPadding(0, 0, 36, 0);
			
			commentsRow.addView(comment_icon);
			
			TextView view_comments = new TextView(context);
			view_comments.setLayoutParams(rl_params_icon);
			view_comments.setText("View Comments");
			view_comments.setTextSize(20.0f);
			view_comments.setTypeface(null, Typeface.BOLD);
			
			commentsRow.addView(view_comments);

			pageLayout.addView(commentsRow);
		}

		// The saved flag overrides the retained field, so a restored page reopens the viewer only
		// if it was open when state was saved.
		if (savedInstanceState != null) {
			fullscreenFlag = savedInstanceState.getBoolean("fullscreenFlag");
		}
		
		/**
		 * If they select to display an image full screen
		 */
		if (fullscreenFlag) {
			// Runs after every page view is built; it only changes the activity's pager and
			// viewer, not this page's layout.
			showImageFullscreen();
		}

		String storyText = values.get(pageNum).getText();
		// The raw story text is decoded first, so encoded anchors become real markup the pattern
		// can match.
		String decodedHtml = Html.fromHtml(storyText).toString();
		// Matches an attribute run in either order: a class containing nativeLink followed by an
		// href, or an href followed by such a class. Each match keeps the whole run, so class="btn
		// nativeLink" href="/go" is stored as that full text.
		Pattern pattern = Pattern.compile("class=\"[^\"]*nativeLink[^\"]*\"[^>]*href=\"([^\"]*)\"[^>]*|href=\"([^\"]*)\"[^>]*class=\"[^\"]*nativeLink[^\"]*\"[^>]*");

		Matcher matcher = pattern.matcher(decodedHtml);

		while (matcher.find()) {
			// Storing the full match lets shouldInteractWithUrl test whether a tapped URL occurs
			// anywhere inside it.
			if (!matcher.group().isEmpty() && matcher.group().contains("nativeLink")) {
				nativeLinkArray.add(matcher.group());
			}
		}

		return rootView;
	}
	/**
	 * Full Screen View
	 */
	private void showImageFullscreen() {

		// The pager and viewer belong to the activity's layout, so fullscreen mode hides the whole
		// pager, not just this page.
		final ViewPager vpPager = mActivity.findViewById(R.id.pager);
		final RelativeLayout touchViewHolder = mActivity.findViewById(R.id.touchviewholder);
		final TouchImageView touchImageView = mActivity.findViewById(R.id.fullscreen_view);

		// A long press in the viewer opens a share intent for this page's story; returning false
		// leaves the event unconsumed.
		touchImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				createShareIntent();
				return false;
			}
		});

		vpPager.setVisibility(View.GONE);
		touchViewHolder.setVisibility(View.VISIBLE);

		// Glide loads the bitmap scaled to fit, and the zoom is set just below 1 before the bitmap
		// is shown.
		Glide.with(this).asBitmap().load(imgUrl).apply(new RequestOptions().fitCenter()).into(new SimpleTarget<Bitmap>() {
		  @Override
		  public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
			touchImageView.setZoom(0.99f);
			touchImageView.setImageBitmap(resource);
		  }
		});


		/**
		 * imageViewClose
		 */
		ImageView imageViewClose = new ImageView(context);
		imageViewClose.setImageResource(R.drawable.ic_dialog_close_dark);

		// Left padding pushes the close icon toward the right edge: on a 1080-pixel-wide screen it
		// is 930, leaving 150 pixels for the icon.
		int close_margin_right = Resources.getSystem().getDisplayMetrics().widthPixels - 150;

		imageViewClose.setPadding(close_margin_right, 30, 0, 0);

		// Closing restores the pager and clears the flag, so a later rebuild does not reopen the
		// viewer.
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				/**
				 * Hide the full screen holder
				 */
				touchViewHolder.setVisibility(View.GONE);

				/**
				 * Make main ViewPager visible again
				 */
				vpPager.setVisibility(View.VISIBLE);

				/**
				 * Reset Flag
				 */
				fullscreenFlag = false;

			}
		});

		touchViewHolder.addView(imageViewClose);
	}
	
	/**
	 * Create a share intent to allow the user to share the story if they long press the image.
	 */
	private void createShareIntent() {
		
		Intent shareIntent = new Intent();
					
		shareIntent.setAction(Intent.ACTION_SEND);
		
		// The story title becomes the subject and its link the text of a plain-text send intent.
		String share_msg = values.get(pageNum).getTitle();
		String share_msg_link = values.get(pageNum).getLink();
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, share_msg);
		shareIntent.putExtra(Intent.EXTRA_TEXT, share_msg_link);
		shareIntent.setType("text/plain");	

		startActivity(shareIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the shared singleton holding this page's last response across the configuration
		// change.
		if (obResponse!=null) {
			OutbrainSingletonResponse.Instance().setResponse(obResponse);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
			// Clears the shared response when this fragment is destroyed, so it does not outlive
			// the page.
			if (OutbrainSingletonResponse.Instance().getResponse() != null) {
				OutbrainSingletonResponse.Instance().setResponse(null);
			}
			}

	void requestOB(){
		// Native ad pages never request recommendations; other pages ask for the story link using
		// the widget id from resources.
		if (!values.get(pageNum).checkNativeAd() ) {
			OBRequest request = new OBRequest();
			request.setUrl(values.get(pageNum).getLink());
			request.setWidgetId(getResources().getString(R.string.outbrain_sdk_article));
					Outbrain.fetchRecommendations(request,new RecommendationsListener() {
						@Override
						public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse response){
							// The response is stored before the grid is built so
							// onConfigurationChanged can republish it; a failure is only logged.
							obResponse = response;
							buildOB(response);
						}
						@Override
						public void onOutbrainRecommendationsFailure(Exception e){
							Log.e("HERE StoryPageFragment",
									("Outbrain failed to load. Exception: " + e.toString()));
						}
					});

		}
	}
	void buildOB(OBRecommendationsResponse obResponse){
		// Needs at least six recommendations and an attached activity; smaller responses change
		// nothing, the singleton included.
		if(obResponse.getAll().size()>=6 && mActivity!=null) {

		OutbrainPopulateGridView outbrainPopulateGridView = new OutbrainPopulateGridView();
			// The id lookup keeps a second grid from being added when one with that id is already
			// in the page.
			if ((outbrainPopulateGridView.populateGridView(mActivity, obResponse) != null)
					&& (pageLayout.findViewById(R.id.outbrain_gridview) == null))
				pageLayout.addView(outbrainPopulateGridView.populateGridView(mActivity, obResponse));

			OutbrainSingletonResponse.Instance().setResponse(obResponse);
			this.obResponse = obResponse;
		}
	}

	private SpannableStringBuilder makeLinkClickable(CharSequence text) {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);

		int stringLength = text.length();

		// Each URL span is replaced by a ClickableSpan over the same range with the same flags,
		// then removed, so only the new handler receives taps.
		for (final URLSpan span : strBuilder.getSpans(0, stringLength, URLSpan.class)) {
			int start = strBuilder.getSpanStart(span);
			int end = strBuilder.getSpanEnd(span);
			int flags = strBuilder.getSpanFlags(span);
			ClickableSpan clickable = new ClickableSpan() {

				public void onClick(@NonNull View view) {
					// The native-ad check runs before the link is resolved, so it compares the URL
					// as written in the story text.
					shouldInteractWithUrl(span);
					String gotoLink = span.getURL();
					// A link with its own scheme (mail, phone, web) opens as it is; a path is on the
					// station's site, and anything else is taken as a web address.
					if (Uri.parse(gotoLink).getScheme() == null)
						gotoLink = gotoLink.startsWith("/") ? sharedPrefs.getString("domainPrefix", "") + gotoLink : "http://" + gotoLink;
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoLink));
					startActivity(i);
				}

			};
			strBuilder.setSpan(clickable, start, end, flags);
			strBuilder.removeSpan(span);
		}


		return strBuilder;
	}

	private void shouldInteractWithUrl(final URLSpan span) {
		// A URL counts as native when it appears inside any stored nativeLink match; with an empty
		// list no event is sent, and an empty URL matches every entry.
		boolean contains = false;

		if (!nativeLinkArray.isEmpty()) {
			for (int i = 0; i < nativeLinkArray.size(); i++) {
				if (nativeLinkArray.get(i).contains(span.getURL())) {
					contains = true;
				}
			}
		}

		if (contains) {
			// Sends one analytics event with category native_ad, action client-click, the story id
			// as label and value 0.
			MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder()
					.setCategory("native_ad")
					.setAction("client-click")
					.setLabel(values.get(pageNum).getStoryID())
					.setValue(0)
					.build());
		}
	}
}
