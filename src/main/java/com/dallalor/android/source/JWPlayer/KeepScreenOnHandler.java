package com.dallalor.android.source.JWPlayer;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

/**
 * Keeps the window's screen on while the player plays content or an ad, and lets it turn off
 * again when playback pauses, completes or fails.
 */
public class KeepScreenOnHandler
        implements
            VideoPlayerEvents.OnPlayListener,
            VideoPlayerEvents.OnPauseListener,
            VideoPlayerEvents.OnCompleteListener,
            VideoPlayerEvents.OnErrorListener,
            AdvertisingEvents.OnAdPlayListener,
            AdvertisingEvents.OnAdPauseListener,
            AdvertisingEvents.OnAdCompleteListener {

    private final Window mWindow;

    /**
     * Registers itself with the player; nothing else keeps a reference to it.
     * @param jwPlayerView the player whose events switch the flag
     * @param window the window that gets FLAG_KEEP_SCREEN_ON
     */
    public KeepScreenOnHandler(JWPlayerView jwPlayerView, Window window) {
        mWindow = window;
        jwPlayerView.addOnPlayListener(this);
        jwPlayerView.addOnPauseListener(this);
        jwPlayerView.addOnCompleteListener(this);
        jwPlayerView.addOnErrorListener(this);
        jwPlayerView.addOnAdPlayListener(this);
        jwPlayerView.addOnAdPauseListener(this);
        jwPlayerView.addOnAdCompleteListener(this);
    }

    private void keepScreenOn(boolean enable) {
        if (enable) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPlay(PlayEvent playEvent) {
        keepScreenOn(true);
    }

    @Override
    public void onPause(PauseEvent pauseEvent) {
        keepScreenOn(false);
    }

    @Override
    public void onComplete(CompleteEvent completeEvent) {
        keepScreenOn(false);
    }

    @Override
    public void onError(ErrorEvent errorEvent) {
        keepScreenOn(false);
    }

    @Override
    public void onAdPlay(AdPlayEvent adPlayEvent) {
        keepScreenOn(true);
    }

    @Override
    public void onAdPause(AdPauseEvent adPauseEvent) {
        keepScreenOn(false);
    }

    @Override
    public void onAdComplete(AdCompleteEvent adCompleteEvent) {
        keepScreenOn(false);
    }
}
