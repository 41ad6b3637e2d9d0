// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.ads.AdSource; not served
// by any registry here): the ad client kinds.
package com.longtailvideo.jwplayer.media.ads;

public enum AdSource {
    VAST, IMA
}
