// Stand-in for the JW Player Android SDK
// (com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents; not served by any registry here):
// the ad listener interfaces the old player handler registers.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;

public interface AdvertisingEvents {
    interface OnAdCompleteListenerV2 {
        void onAdComplete(AdCompleteEvent adCompleteEvent);
    }

    interface OnAdPlayListenerV2 {
        void onAdPlay(AdPlayEvent adPlayEvent);
    }
}
