/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A player view that decodes no video. It keeps the item it was given, its state and its
 * fullscreen flag, shows the state and the media file as text, and reports play, pause, ad and
 * fullscreen changes to the registered listeners. A tap plays or pauses.
 */
public class JWPlayerView extends FrameLayout {
    private final List<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnTimeListener> timeListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPlayListener> playListeners = new ArrayList<>();
    /**
     * Seek, complete, ad-pause and ad-error listeners are only stored in this stub: it never
     * seeks, never reaches the end of an item and never fails an ad, so they are never called,
     * unlike in the library's player, which reports those events.
     */
    private final List<VideoPlayerEvents.OnSeekListener> seekListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnCompleteListener> completeListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnErrorListener> errorListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdPlayListener> adPlayListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdCompleteListener> adCompleteListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdPauseListener> adPauseListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdErrorListener> adErrorListeners = new ArrayList<>();

    private final TextView screen;
    private PlaylistItem item;
    private PlayerState state = PlayerState.IDLE;
    private boolean fullscreen = false;

    public JWPlayerView(Context context) {
        this(context, null);
    }

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new TextView(context);
        screen.setBackgroundColor(Color.BLACK);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == PlayerState.PLAYING) {
                    pause();
                } else {
                    play();
                }
            }
        });
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showState();
    }

    public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        fullscreenListeners.add(listener);
    }

    public void addOnTimeListener(VideoPlayerEvents.OnTimeListener listener) {
        timeListeners.add(listener);
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        playListeners.add(listener);
    }

    public void addOnSeekListener(VideoPlayerEvents.OnSeekListener listener) {
        seekListeners.add(listener);
    }

    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        pauseListeners.add(listener);
    }

    public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        completeListeners.add(listener);
    }

    public void addOnErrorListener(VideoPlayerEvents.OnErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addOnAdPlayListener(AdvertisingEvents.OnAdPlayListener listener) {
        adPlayListeners.add(listener);
    }

    public void addOnAdCompleteListener(AdvertisingEvents.OnAdCompleteListener listener) {
        adCompleteListeners.add(listener);
    }

    public void addOnAdPauseListener(AdvertisingEvents.OnAdPauseListener listener) {
        adPauseListeners.add(listener);
    }

    public void addOnAdErrorListener(AdvertisingEvents.OnAdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    /** Takes the first item of the config's playlist and starts it when the config says autostart. */
    public void setup(PlayerConfig config) {
        List<PlaylistItem> playlist = config.getPlaylist();
        item = playlist.isEmpty() ? null : playlist.get(0);
        state = PlayerState.IDLE;
        showState();
        if (config.getAutostart()) {
            play();
        }
    }

    /** Replaces the current item; the player waits for play(). */
    public void load(PlaylistItem item) {
        this.item = item;
        state = PlayerState.IDLE;
        showState();
    }

    /**
     * Plays the current item. Starting from IDLE, a "pre" ad break is reported as an ad that played
     * to its end (no ad is fetched). An item with no media file is reported as an error.
     */
    public void play() {
        if (state == PlayerState.PLAYING) {
            return;
        }
        if (currentFile().isEmpty()) {
            state = PlayerState.IDLE;
            showState();
            for (VideoPlayerEvents.OnErrorListener listener : errorListeners) {
                listener.onError(new ErrorEvent());
            }
            return;
        }
        if (state == PlayerState.IDLE && hasPreRoll()) {
            for (AdvertisingEvents.OnAdPlayListener listener : adPlayListeners) {
                listener.onAdPlay(new AdPlayEvent(state));
            }
            for (AdvertisingEvents.OnAdCompleteListener listener : adCompleteListeners) {
                listener.onAdComplete(new AdCompleteEvent());
            }
        }
        state = PlayerState.PLAYING;
        showState();
        for (VideoPlayerEvents.OnPlayListener listener : playListeners) {
            listener.onPlay(new PlayEvent());
        }
        // Nothing is decoded: the position stays at 0 s and the length is not known (0).
        for (VideoPlayerEvents.OnTimeListener listener : timeListeners) {
            listener.onTime(new TimeEvent(0, 0));
        }
    }

    public void pause() {
        if (state != PlayerState.PLAYING) {
            return;
        }
        state = PlayerState.PAUSED;
        showState();
        for (VideoPlayerEvents.OnPauseListener listener : pauseListeners) {
            listener.onPause(new PauseEvent());
        }
    }

    /** Back to the start of the item; a later play() runs its pre-roll again. */
    public void stop() {
        state = PlayerState.IDLE;
        showState();
    }

    public PlayerState getState() {
        return state;
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    /**
     * In this stub, allowRotation is ignored and the layout stays the same. Only the flag changes
     * and listeners are told. The library's view actually enters fullscreen and can rotate the
     * screen.
     */
    public void setFullscreen(boolean state, boolean allowRotation) {
        if (fullscreen == state) {
            return;
        }
        fullscreen = state;
        for (VideoPlayerEvents.OnFullscreenListener listener : fullscreenListeners) {
            listener.onFullscreen(new FullscreenEvent(state));
        }
    }

    /**
     * onStart, onResume and onStop do nothing in this stub. The library's view uses these
     * lifecycle calls to manage its playback.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
        pause();
    }

    public void onStop() {
    }

    public void onDestroy() {
        stop();
    }

    private String currentFile() {
        if (item != null) {
            for (MediaSource source : item.getSources()) {
                if (source.getFile() != null && !source.getFile().isEmpty()) {
                    return source.getFile();
                }
            }
        }
        return "";
    }

    private boolean hasPreRoll() {
        for (AdBreak adBreak : item.getAdSchedule()) {
            if ("pre".equals(adBreak.getOffset())) {
                return true;
            }
        }
        return false;
    }

    private void showState() {
        screen.setText(state + "\n" + currentFile());
    }
}
