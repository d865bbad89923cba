/* Stand-in for JW Player 3.x (com.longtailvideo.jwplayer): only what this app calls, written from its callers. */
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdErrorEvent;
import com.longtailvideo.jwplayer.events.AdPauseEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;

/** Listeners for the ad events of the player. */
public interface AdvertisingEvents {

    interface OnAdPlayListener {
        void onAdPlay(AdPlayEvent event);
    }

    interface OnAdPauseListener {
        void onAdPause(AdPauseEvent event);
    }

    interface OnAdCompleteListener {
        void onAdComplete(AdCompleteEvent event);
    }

    interface OnAdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
