// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.playlists.MediaType; not
// served by any registry here): stream formats.
package com.longtailvideo.jwplayer.media.playlists;

public enum MediaType {
    HLS, MP4, DASH
}
