/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.ErrorEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.SeekEvent;
import com.longtailvideo.jwplayer.events.TimeEvent;

/** Listeners for the content player's events. */
public interface VideoPlayerEvents {

    interface OnFullscreenListener {
        void onFullscreen(FullscreenEvent event);
    }

    interface OnTimeListener {
        void onTime(TimeEvent event);
    }

    interface OnPlayListener {
        void onPlay(PlayEvent event);
    }

    interface OnPauseListener {
        void onPause(PauseEvent event);
    }

    interface OnSeekListener {
        void onSeek(SeekEvent event);
    }

    interface OnCompleteListener {
        void onComplete(CompleteEvent event);
    }

    interface OnErrorListener {
        void onError(ErrorEvent event);
    }
}
