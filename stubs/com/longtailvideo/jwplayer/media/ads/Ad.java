// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.ads.Ad; not served by
// any registry here): one ad tag.
package com.longtailvideo.jwplayer.media.ads;

public class Ad {
    private final AdSource aSource;
    private final String aTag;

    public Ad(AdSource source, String tag) {
        aSource = source;
        aTag = tag;
    }
}
