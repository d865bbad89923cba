/*
 * Plays one video in a JW Player view and reports playback to Google Analytics, comScore and
 * Quantcast. The video is either an on-demand item whose URLs, captions and VAST ad tag arrive as
 * intent extras, or a live stream whose URL is later passed to buildLivePlayer. On Amazon
 * hardware, or on installs from the Amazon store app, it instead forwards the video to an HTML5
 * player page through ActionHandler and closes itself. The activity registers itself as the
 * player's listener, so play, pause, seek, complete, time and ad callbacks drive a lazily created
 * comScore session and progress milestone events. For live streams they also drive a ten-minute
 * repeating ad-context call through SyncbakAPIHelper, which pause, completion and destruction all
 * cancel.
 */
package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.comscore.Analytics;
import com.comscore.streaming.ReducedRequirementsStreamingAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dallalor.android.source.JWPlayer.KeepScreenOnHandler;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.CaptionsConfig;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdErrorEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.SeekEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.captions.Caption;
import com.longtailvideo.jwplayer.media.captions.CaptionType;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import com.quantcast.measurement.service.QuantcastClient;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Implements the player and advertising listener interfaces itself, so one instance receives every
 * event it registers for and all of them share the analytics and timer state held in its fields.
 */
public class ViewVideoPlayer extends BaseActivity
        implements
            VideoPlayerEvents.OnFullscreenListener,
            VideoPlayerEvents.OnTimeListener,
            VideoPlayerEvents.OnPlayListener,
            VideoPlayerEvents.OnCompleteListener,
            VideoPlayerEvents.OnPauseListener,
            VideoPlayerEvents.OnSeekListener,
            AdvertisingEvents.OnAdPlayListener,
            AdvertisingEvents.OnAdCompleteListener,
            AdvertisingEvents.OnAdPauseListener,
            AdvertisingEvents.OnAdErrorListener {
    /**
     * Holds this activity, used for the package manager, SyncbakAPIHelper, ActionHandler and
     * Quantcast calls.
     */
    private Context context;

    /**
     * Each milestone flag is set when its Google Analytics progress event is sent and is never
     * cleared, so every milestone is reported at most once per activity instance.
     */
    private boolean trackedStart = false,
            trackedQuarter = false,
            trackedHalf = false,
            trackedThreeQuarters = false,
            trackedComplete = false;

    /**
     * Both are set in onCreate; if either is true the native player is skipped and the video is
     * redirected to the HTML5 player.
     */
    boolean isAmazonDevice = false,
            fromAmazonStore = false;

    /**
     * Selects live or on-demand behaviour for analytics codes, labels and ad-context timers; it
     * becomes true only when the is_livestream extra is the string "true".
     */
    private boolean isLivestream = false;

    private JWPlayerView mPlayerView;
    private CoordinatorLayout mCoordinatorLayout;
    private SharedPreferences sharedPrefs;

    private Bundle extras;
    /**
     * trackerString starts as the extra of that name and has "/" plus the title appended before it
     * becomes the Analytics screen name.
     */
    private String uploadID, title, videoTitle, trackerString;

    /**
     * Created lazily on the first play or ad play and reset to null on completion, so every
     * callback null-checks it before use.
     */
    private ReducedRequirementsStreamingAnalytics streamingAnalytics = null;
    /**
     * Content metadata filled by createCMObject and passed to every playVideoContentPart call; ad
     * plays build their own map instead.
     */
    private HashMap<String, String> labels;

    /**
     * Used by both ad-context runnables; it is created only for live streams, which is also the
     * only case in which onPlay starts the repeating timer.
     */
    private SyncbakAPIHelper syncbakAPIHelper = null;
    /**
     * A null value means no repeating timer is running, which is the condition onPlay checks
     * before starting one.
     */
    public Handler mAdContextHandler;
    private Runnable mAdContextRunnable;
    /**
     * Handler for the one-shot delayed ad-context call scheduled by manualAdContextCall;
     * stopAdContextTimers also clears it.
     */
    public Handler manualAdContextHandler;
    private Runnable manualAdContextRunnable;

    /**
     * Checked by onAdPlay before it reports an ad to comScore; it is set true in onCreate and
     * again at the end of onAdPlay.
     */
    private boolean appInForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video_player);

        WeakReference<ViewVideoPlayer> contextWeakRef = new WeakReference<>(this);
        context = contextWeakRef.get();

        mPlayerView = findViewById(R.id.playerView);
        mCoordinatorLayout = findViewById(R.id.activity_jwplayerview);
        new KeepScreenOnHandler(mPlayerView, getWindow());
        // Either an Amazon manufacturer or an install from the Amazon store app sends execution to
        // the HTML5 redirect in the else branch below.
        isAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("amazon");
        String source = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        fromAmazonStore = source != null && source.equalsIgnoreCase("com.amazon.venezia");

        extras = getIntent().getExtras();

        // requireNonNull makes a launch without any extras fail here with NullPointerException
        // rather than at a later lookup.
        title = Objects.requireNonNull(extras).getString("title", "");
        container = extras.getString("container");
        trackerString = extras.getString("trackerString", "");

        isLivestream = false;
        // For a live stream the helper is asked for the stream URL right away; the player is not
        // configured in onCreate in that case but in buildLivePlayer once a URL is supplied.
        if (extras.containsKey("is_livestream")) {
            if (extras.getString("is_livestream", "false").equals("true")) {
                isLivestream = true;

                String affiliation = "";
                if (extras.containsKey("channelAffiliation")) {
                    affiliation = extras.getString("channelAffiliation");
                }

                syncbakAPIHelper = new SyncbakAPIHelper(context, affiliation);
                syncbakAPIHelper.startGetStreamURLForNetwork();
            }
        }

        if (extras.containsKey("upload_id")) {
            uploadID = extras.getString("upload_id");
        }

        // labels must exist before any play event, because createCMObject writes into this map.
        labels = new HashMap<>();
        appInForeground = true;

        if (!isAmazonDevice && !fromAmazonStore) {
            sharedPrefs = getSharedPreferences("GDM", MODE_PRIVATE);

            String userAgent = System.getProperty("http.agent");

            // Only the first WebView child of the player view gets the system HTTP user agent,
            // because the loop breaks on the first match.
            for (int i = 0; i < mPlayerView.getChildCount(); i++) {
                View mMaybeWebView = mPlayerView.getChildAt(i);
                if (mMaybeWebView instanceof WebView) {
                    WebView mPlayerWebView = (WebView) mMaybeWebView;
                    mPlayerWebView.getSettings().setUserAgentString(userAgent);
                    break;
                }
            }

            if (!isLivestream) {
                String videoUrlHd = "";
                String videoUrlSd = "";
                String videoCaptionUrl = "";
                String vastUrl = "";

                if (extras.containsKey("video_title")) {
                    videoTitle = extras.getString("video_title");
                }

                if (extras.containsKey("video_url_hd")) {
                    videoUrlHd = extras.getString("video_url_hd");
                }

                if (extras.containsKey("video_url_sd")) {
                    videoUrlSd = extras.getString("video_url_sd");
                }

                if (extras.containsKey("caption_url")) {
                    if (extras.getString("caption_url") != null) {
                        videoCaptionUrl = extras.getString("caption_url");
                    }
                }

                if (extras.containsKey("category")) {
                    vastUrl = extras.getString("category");
                }

                // The screen name is the tracker path, or the container when that is empty,
                // followed by the title; a tracker "news" and title "Storm" give "news/Storm".
                if (!trackerString.equals("")) {
                    trackerString = trackerString + "/" + title;
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                } else {
                    trackerString = container + "/" + title;
                    MainAppDelegate.getGaTracker().setScreenName(trackerString);
                }

                Random mRand = new Random();
                // nextInt(888888) yields 0 to 888887, so the cache buster is always a six-digit
                // number from 111111 to 999998 that replaces the "[timestamp]" placeholder in the
                // ad tag.
                int cacheBuster = mRand.nextInt(888888) + 111111;

                // requireNonNull throws if the category extra exists but holds null.
                if (!Objects.requireNonNull(vastUrl).equals("")) {
                    vastUrl = vastUrl.replace("[timestamp]", Integer.toString(cacheBuster));
                }

                // The HD URL is always the first source; the SD URL is added as a second source
                // only when it is non-empty and differs from the HD URL, so an identical pair
                // yields one source.
                List<MediaSource> sources = new ArrayList<>();
                sources.add(new MediaSource.Builder().file(videoUrlHd).build());
                MediaSource mediaSourceHD = new MediaSource.Builder().file(videoUrlHd).build();

                if (!Objects.requireNonNull(videoUrlSd).equals("") && !Objects.requireNonNull(videoUrlHd).equals(videoUrlSd)) {
                    mediaSourceHD = new MediaSource.Builder().file(videoUrlSd).build();
                    sources.add(mediaSourceHD);
                }

                List<Caption> captions = new ArrayList<>();
                // A caption track is attached only when a caption URL was given, and it is not
                // marked default, so captions start off.
                if (!Objects.requireNonNull(videoCaptionUrl).equals("")) {
                    captions.add(new Caption.Builder().file(videoCaptionUrl).kind(CaptionType.CAPTIONS).isdefault(false).build());
                }

                CaptionsConfig.Builder captionsBuilder = new CaptionsConfig.Builder();
                Configuration configuration = getResources().getConfiguration();
                // Smaller caption text is requested only when the activity starts in portrait;
                // later rotations do not rebuild this config.
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    captionsBuilder.fontSize(8);
                }
                LinkedList<AdBreak> schedule = new LinkedList<>();

                if (!vastUrl.equals("")) {
                    AdBreak adBreak = new AdBreak("pre", AdSource.IMA, vastUrl);
                    schedule.add(adBreak);
                }

                // Both items share the same sources and captions; the one carrying the pre-roll
                // IMA ad break is used only when a VAST URL is present.
                PlaylistItem adPlaylistItem = new PlaylistItem.Builder()
                        .sources(sources)
                        .adSchedule(schedule)
                        .tracks(captions)
                        .mediaId("9u9u90sd")
                        .build();
                PlaylistItem nonAdPlaylistItem = new PlaylistItem.Builder()
                        .sources(sources)
                        .tracks(captions)
                        .build();

                PlaylistItem playlistItem = adPlaylistItem;
                if (vastUrl.equals("")) {
                    playlistItem = nonAdPlaylistItem;
                }

                List<PlaylistItem> playlist = new ArrayList<>();
                playlist.add(playlistItem);

                PlayerConfig mPlayerConfig = new PlayerConfig.Builder()
                        .playlist(playlist)
                        .captionsConfig(captionsBuilder.build())
                        .autostart(true)
                        .build();

                // Listeners are attached before setup and play, so callbacks from the autostarted
                // item reach this activity from the first event on.
                mPlayerView.addOnFullscreenListener(this);
                mPlayerView.addOnTimeListener(this);
                mPlayerView.addOnPlayListener(this);
                mPlayerView.addOnSeekListener(this);
                mPlayerView.addOnPauseListener(this);
                mPlayerView.addOnCompleteListener(this);
                mPlayerView.setKeepScreenOn(true);

                mPlayerView.addOnAdPlayListener(this);
                mPlayerView.addOnAdCompleteListener(this);
                mPlayerView.addOnAdPauseListener(this);
                mPlayerView.addOnAdErrorListener(this);

                mPlayerView.setup(mPlayerConfig);
                mPlayerView.play();
            }

        } else {
            String videoCaptionUrl = "";
            String videoUrlHd = "";

            if (extras.containsKey("caption_url")) {
                if (extras.getString("caption_url") != null) {
                    videoCaptionUrl = extras.getString("caption_url");
                }
            }

            if (extras.containsKey("video_url_hd")) {
                videoUrlHd = extras.getString("video_url_hd");
            }

            // The Amazon path builds no native player: it asks ActionHandler for an intent that
            // opens the HTML5 player template with the HD and caption URLs as query parameters,
            // starts it and finishes this activity.
            ActionHandler mActionHandler = new ActionHandler(context);
            Intent mAction = mActionHandler.getSingleIntent("action_get_url", extras.getString("title", "Unknown Video"), uploadID, "true", container, extras.getString("adzone", "homepage"), extras.getString("trackerString", ""));
            mAction.putExtra("url", "/templates/html5_video_player?vid=" + videoUrlHd + "&caption=" + videoCaptionUrl + "&auto=y");
            mAction.putExtra("isExternalVideo", "true");
            startActivity(mAction);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle event to the player view, which exposes matching onStart,
        // onResume, onPause, onStop and onDestroy methods for this.
        if (mPlayerView != null) {
            mPlayerView.onStart();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mPlayerView != null) {
            mPlayerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null) {
            // Only a player in the PLAYING state is stopped; a paused or idle one is left as it is
            // before the view gets its own onPause.
            if (mPlayerView.getState() == PlayerState.PLAYING) {
                mPlayerView.stop();
            }
            mPlayerView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlayerView != null) {
            mPlayerView.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPlayerView != null) {
            mPlayerView.onDestroy();
        }

        //stop ad context calls to streaming api
        if (isLivestream) {
            // Without this the repeating ad-context runnable, which reposts itself while its
            // handler field is set, would keep running on the main looper after the activity is
            // gone.
            stopAdContextTimers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In fullscreen, Back only leaves fullscreen and returns false; otherwise the activity
        // finishes and the key is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPlayerView.getFullscreen()) {
                mPlayerView.setFullscreen(false, true);
                return false;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass on the event to the player
        if (mPlayerView != null) {
            // Landscape turns the player's fullscreen on and any other orientation turns it off.
            mPlayerView.setFullscreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFullscreen(FullscreenEvent event) {
        // Fullscreen hides the action bar and stops the layout from fitting system windows so the
        // video can cover the screen; leaving fullscreen reverses both.
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            if (event.getFullscreen()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
        mCoordinatorLayout.setFitsSystemWindows(!event.getFullscreen());
    }

    @Override
    public void onPlay(PlayEvent playEvent) {
        // The comScore object is made on the first play and reused afterwards; createCMObject also
        // fills labels, which playVideoContentPart sends.
        if (streamingAnalytics == null) {
            streamingAnalytics = createCMObject();
        }

        // Starting the timer only when the handler is null keeps repeated play events from
        // stacking timers; a pause clears the handler, so resuming starts a fresh ten-minute
        // countdown.
        if (isLivestream && mAdContextHandler == null) {
            startAdContextTimer();
        }

        if (streamingAnalytics != null) {
            if (!isLivestream) {
                // The content-part code passed to comScore differs between on-demand and live
                // playback.
                streamingAnalytics.playVideoContentPart(labels, 111);
            } else {
                streamingAnalytics.playVideoContentPart(labels, 113);
            }
        }

        MainAppDelegate.getGaTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // Each play sends Quantcast a single label made of "Stations." and the station call
        // letters; Amazon cases are skipped.
        if (!isAmazonDevice && !fromAmazonStore) {
            String[] quantcastLabels = new String[1];
            quantcastLabels[0] = "Stations." + getString(R.string.call_letters);

            QuantcastClient.activityStart(context, getString(R.string.quantcast_api_key), null, quantcastLabels);
        }

        // When launched from a playlist, every direct child of the player view gets a long-click
        // listener that opens the share sheet; returning false leaves the long click unconsumed,
        // and the listeners are set again on each play.
        if (!extras.getString("fromViewPlaylist", "").equals("")) {
            for(int i = 0; i < mPlayerView.getChildCount(); i++) {
                View oView = mPlayerView.getChildAt(i);
                oView.setLongClickable(true);
                oView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        createShareIntent();
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onTime(TimeEvent event) {
        // A duration of -1 or less means the length is unknown and is reported once as a
        // livestream start; with a known duration, position 30 of 120 gives 0.25 and sends the 25%
        // event.
        if (event.getDuration() > -1) {
            if (event.getPosition() > 0) {
                double mPercentage = (float) event.getPosition() / (float) event.getDuration();
                // Only one branch can fire per time event, so a jump from 0.10 straight to 0.60
                // skips the 25% event, and positions from 0.05 up to 0.25 send nothing.
                if (mPercentage < 0.05 && !trackedStart) {
                    trackedStart = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_start").setLabel(videoTitle + "_" + uploadID).setValue(0).build());
                } else if (mPercentage >= 0.25 && mPercentage < 0.5 && !trackedQuarter) {
                    trackedQuarter = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_progress_25").setLabel(videoTitle + "_" + uploadID).setValue(25).build());
                } else if (mPercentage >= 0.5 && mPercentage < 0.75 && !trackedHalf) {
                    trackedHalf = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_progress_50").setLabel(videoTitle + "_" + uploadID).setValue(50).build());
                } else if (mPercentage >= 0.75 && mPercentage < 0.99 && !trackedThreeQuarters) {
                    trackedThreeQuarters = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_progress_75").setLabel(videoTitle + "_" + uploadID).setValue(75).build());
                } else if (mPercentage >= 0.99 && !trackedComplete) {
                    trackedComplete = true;
                    MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_complete").setLabel(videoTitle + "_" + uploadID).setValue(100).build());
                }
            } else {
                // At position zero with a known duration, the one start event is sent as
                // livestream or start according to isLivestream.
                if (!trackedStart) {
                    trackedStart = true;
                    if (isLivestream) {
                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_livestream").setLabel(videoTitle + "_" + uploadID).setValue(0).build());
                    } else {
                        MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_start").setLabel(videoTitle + "_" + uploadID).setValue(0).build());
                    }
                }
            }
        } else {
            if (!trackedStart) {
                trackedStart = true;
                MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("video_progress").setAction("video_livestream").setLabel(videoTitle + "_" + uploadID).setValue(0).build());
            }
        }
    }

    @Override
    public void onSeek(SeekEvent seekEvent) {
        // Seeking, pausing and ad completion or pause all stop the comScore session; the next
        // onPlay or onAdPlay plays on the same object again.
        if (streamingAnalytics != null) {
            streamingAnalytics.stop();
        }
    }

    @Override
    public void onPause(PauseEvent pauseEvent) {
        if (streamingAnalytics != null) {
            streamingAnalytics.stop();
        }

        //stop ad context calls to streaming api
        if (isLivestream) {
            stopAdContextTimers();
        }
    }

    @Override
    public void onComplete(CompleteEvent completeEvent) {
        if (streamingAnalytics != null) {
            streamingAnalytics.stop();
        }
        // Clearing the object means a later play would create a new one and send a new view event,
        // though the activity finishes right after.
        streamingAnalytics = null;

        //stop ad context calls to streaming api
        if (isLivestream) {
            stopAdContextTimers();
        }

        finish();
    }

    @Override
    public void onAdComplete(AdCompleteEvent adCompleteEvent) {
        if (streamingAnalytics != null) {
            streamingAnalytics.stop();
        }
    }

    @Override
    public void onAdPause(AdPauseEvent adPauseEvent) {
        if (streamingAnalytics != null) {
            streamingAnalytics.stop();
        }
    }

    @Override
    public void onAdPlay(AdPlayEvent adPlayEvent) {
        // An ad resuming from PAUSED is not reported again, so each ad reaches comScore once per
        // start; the map built here is local, shadows the content labels field and carries only a
        // zero length.
        if (!adPlayEvent.getOldState().toString().equals("PAUSED") && appInForeground) {
            if (streamingAnalytics == null) {
                streamingAnalytics = createCMObject();
            }

            if (streamingAnalytics != null) {
                HashMap<String, String> labels = new HashMap<>();
                labels.put("ns_st_cl", "0");

                if (!isLivestream) {
                    streamingAnalytics.playVideoAdvertisement(labels, 211);
                } else {
                    streamingAnalytics.playVideoAdvertisement(labels, 221);
                }
            }
        }

        appInForeground = true;
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        if (!adErrorEvent.getTag().isEmpty()) {
            String tag = adErrorEvent.getTag();
        }

        if (!adErrorEvent.getMessage().isEmpty()) {
            String stringMessage = adErrorEvent.getMessage();
        }
    }

    public void createShareIntent() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);

        // The share text is the stored domain prefix, "/video?vid=" and the upload ID, so a prefix
        // "P" and ID "42" give "P/video?vid=42".
        String domainPrefix = sharedPrefs.getString("domainPrefix", "");
        String shareSubject = videoTitle;
        String shareBody = domainPrefix + "/video?vid=" + uploadID;

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);
    }

    private ReducedRequirementsStreamingAnalytics createCMObject() {
        // The new object is stored in the field as well as returned, so the callers' assignment of
        // the result stores the same instance.
        streamingAnalytics = new ReducedRequirementsStreamingAnalytics();

        String strDate;
        String distributionDate;
        String tempDuration = "0";
        String categoryLabels = "*null";

        // A missing publish date leaves an empty string, which fails to parse below and so falls
        // back to the current date.
        if (extras.containsKey("publish_date")) {
            strDate = extras.getString("publish_date");
        } else {
            strDate = "";
        }

        if (extras.containsKey("duration")) {
            tempDuration = extras.getString("duration");
        }

        //CreateLabels
        Date dt = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EE, d LLLL yyyy HH:mm:ss Z", Locale.US);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String contentType;

        if (!isLivestream) {
            contentType = "vod";
            // The duration extra is whole seconds converted to milliseconds, so "90" becomes
            // "90000"; a missing extra stays "0", and a non-integer value throws
            // NumberFormatException.
            tempDuration = String.valueOf(Integer.parseInt(Objects.requireNonNull(tempDuration)) * 1000);
            try {
                // If the publish date does not match the pattern, dt keeps the current time, so
                // the distribution date becomes today; live streams always use today.
                dt = sdf.parse(strDate);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
            distributionDate = df.format(dt);
        } else {
            contentType = "live";
            distributionDate = df.format(dt);
        }

        // These labels go into the shared field map, so later playVideoContentPart calls carry
        // them; uploadID and videoTitle are still null here when their extras were absent.
        labels.put("ns_st_ci", uploadID);
        labels.put("ns_st_cl", tempDuration);
        labels.put("ns_st_pu", getString(R.string.call_letters));
        labels.put("ns_st_pr", "*null");
        labels.put("ns_st_ep", videoTitle);
        labels.put("ns_st_sn", "*null");
        labels.put("ns_st_en", "*null");
        labels.put("ns_st_ge", "News");
        labels.put("ns_st_ia", "0");
        labels.put("ns_st_ddt", distributionDate);
        labels.put("ns_st_tdt", "*null");
        labels.put("ns_st_st", getString(R.string.call_letters));
        labels.put("ns_st_ce", "0");
        labels.put("c3", getString(R.string.call_letters));
        labels.put("c4", contentType);
        labels.put("c6", categoryLabels);

        //End of labels creation

        Analytics.notifyViewEvent(labels);

        return streamingAnalytics;
    }

    void buildLivePlayer(String streamURL) {
        // An empty URL only logs an error and leaves the player unconfigured.
        if (!streamURL.isEmpty()) {
            String vastUrl = "";

            if (extras.containsKey("video_title")) {
                videoTitle = extras.getString("video_title");
            }

            // Uses the same screen-name rule as the on-demand path; since it appends to
            // trackerString, a second call would append the title again.
            if (!trackerString.equals("")) {
                trackerString = trackerString + "/" + title;
                MainAppDelegate.getGaTracker().setScreenName(trackerString);
            } else {
                trackerString = container + "/" + title;
                MainAppDelegate.getGaTracker().setScreenName(trackerString);
            }

            List<MediaSource> sources = new ArrayList<>();
            sources.add(new MediaSource(streamURL));

            //Build Ad Schedule
            Random mRand = new Random();
            int cacheBuster = mRand.nextInt(888888) + 111111;
            // The live ad tag comes from the stored vast_url_live preference rather than from an
            // extra, and gets the same six-digit cache buster in place of "[timestamp]".
            vastUrl = sharedPrefs.getString("vast_url_live", "");

            if (!vastUrl.equals("")) {
                vastUrl = vastUrl.replace("[timestamp]", Integer.toString(cacheBuster));
            }

            PlaylistItem item = new PlaylistItem.Builder().sources(sources).build();

            // The ad break is attached only when a tag exists, so without one the stream plays
            // with no pre-roll.
            if (!vastUrl.equals("")) {
                AdBreak adBreak = new AdBreak("pre", AdSource.IMA, vastUrl);
                LinkedList<AdBreak> schedule = new LinkedList<>();
                schedule.add(adBreak);
                item.setAdSchedule(schedule);
            }

            // Unlike the on-demand path, no seek listener is registered here, so onSeek does not
            // stop comScore during live playback.
            mPlayerView.addOnTimeListener(this);
            mPlayerView.addOnFullscreenListener(this);
            mPlayerView.addOnPlayListener(this);
            mPlayerView.addOnPauseListener(this);
            mPlayerView.addOnCompleteListener(this);

            mPlayerView.addOnAdPlayListener(this);
            mPlayerView.addOnAdCompleteListener(this);
            mPlayerView.addOnAdPauseListener(this);
            mPlayerView.addOnAdErrorListener(this);
            mPlayerView.setKeepScreenOn(true);

            // The item is loaded directly rather than through setup with a PlayerConfig, so no
            // captions config or autostart applies and play is called explicitly.
            mPlayerView.load(item);

            mPlayerView.play();

        } else {
            Log.e("GDM", "Stream URL Error");
        }
    }

    //start manual ContextCall
    public void manualAdContextCall(float delaySeconds) {
        manualAdContextHandler = null;
        // Any earlier handler in the field is replaced; the runnable sends only while
        // manualAdContextHandler is non-null, so once stopAdContextTimers has cleared it no
        // pending manual send goes out.
        manualAdContextHandler = new Handler(Looper.getMainLooper());

        // The cast applies to the sum before multiplying, e.g. a delay of 12.7 gives (int) 17.7 =
        // 17, so 17000 ms.
        int delayTimer = (int) (delaySeconds + 5) * 1000;
        manualAdContextRunnable = new Runnable() {
            public void run() {
                if (manualAdContextHandler != null) {
                    syncbakAPIHelper.startSendAdContext();
                }
            }
        };
        manualAdContextHandler.postDelayed(manualAdContextRunnable, delayTimer);
    }

    //start video ad context timer
    public void startAdContextTimer() {
        mAdContextHandler = null;
        mAdContextHandler = new Handler(Looper.getMainLooper());

        // The runnable sends an ad-context call and then reposts itself, so calls repeat every
        // 600000 ms (ten minutes) until the handler field is nulled; the first call comes ten
        // minutes after the start, not at once.
        mAdContextRunnable = new Runnable() {
            public void run() {
                syncbakAPIHelper.startSendAdContext();
                if (mAdContextHandler != null) {
                    mAdContextHandler.postDelayed(mAdContextRunnable, 600000);
                }
            }
        };

        mAdContextHandler.postDelayed(mAdContextRunnable, 600000);
    }

    //stop any active video ad context timers
    public void stopAdContextTimers() {
        // Callbacks are removed before the fields are nulled, because removeCallbacks needs the
        // handler that posted them; afterwards onPlay sees a null handler and can start a new
        // timer.
        if (mAdContextHandler != null) {
            mAdContextHandler.removeCallbacks(mAdContextRunnable);
        }

        if (manualAdContextHandler != null) {
            manualAdContextHandler.removeCallbacks(manualAdContextRunnable);
        }

        mAdContextHandler = null;
        manualAdContextHandler = null;
    }
}
