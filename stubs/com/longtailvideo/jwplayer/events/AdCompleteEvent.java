// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.events.AdCompleteEvent; not
// served by any registry here): passed to OnAdCompleteListenerV2.
package com.longtailvideo.jwplayer.events;

public class AdCompleteEvent {
}
