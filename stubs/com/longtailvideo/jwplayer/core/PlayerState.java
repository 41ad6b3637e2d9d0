// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.core.PlayerState; not served
// by any registry here): the playback states, compared by ordinal by the callers.
package com.longtailvideo.jwplayer.core;

public enum PlayerState {
    IDLE, BUFFERING, PLAYING, PAUSED, COMPLETE, ERROR
}
