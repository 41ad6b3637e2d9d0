// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.events.AdPlayEvent; not served
// by any registry here): passed to OnAdPlayListenerV2.
package com.longtailvideo.jwplayer.events;

public class AdPlayEvent {
}
