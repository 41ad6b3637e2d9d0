// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.ads.Advertising; not
// served by any registry here): the ad schedule of a player configuration.
package com.longtailvideo.jwplayer.media.ads;

import java.util.List;

public class Advertising {
    private final AdSource aClient;
    private final List<AdBreak> aSchedule;
    private int aSkipOffset = -1;

    public Advertising(AdSource client, List<AdBreak> schedule) {
        aClient = client;
        aSchedule = schedule;
    }

    public void setSkipOffset(int skipOffset) {
        aSkipOffset = skipOffset;
    }
}
