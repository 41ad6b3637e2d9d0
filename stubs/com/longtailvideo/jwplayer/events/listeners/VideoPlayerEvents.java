// Stand-in for the JW Player Android SDK
// (com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents; not served by any registry here):
// the playback listener interfaces the old player handler registers.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.core.PlayerState;

public interface VideoPlayerEvents {
    interface OnPlayListener {
        void onPlay(PlayerState oldState);
    }

    interface OnCompleteListener {
        void onComplete();
    }

    interface OnSeekedListener {
        void onSeeked();
    }
}
