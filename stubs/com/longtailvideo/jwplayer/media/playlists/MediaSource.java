// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.playlists.MediaSource;
// not served by any registry here): one stream of a playlist item.
package com.longtailvideo.jwplayer.media.playlists;

public class MediaSource {
    private String aFile;
    private MediaType aType;
    private boolean aDefault;

    public void setFile(String file) {
        aFile = file;
    }

    public void setType(MediaType type) {
        aType = type;
    }

    public void setDefault(boolean isDefault) {
        aDefault = isDefault;
    }
}
