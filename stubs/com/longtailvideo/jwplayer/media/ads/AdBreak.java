// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.ads.AdBreak; not served
// by any registry here): an ad at an offset ("pre" for a pre-roll).
package com.longtailvideo.jwplayer.media.ads;

public class AdBreak {
    private final String aOffset;
    private final Ad aAd;

    public AdBreak(String offset, Ad ad) {
        aOffset = offset;
        aAd = ad;
    }
}
