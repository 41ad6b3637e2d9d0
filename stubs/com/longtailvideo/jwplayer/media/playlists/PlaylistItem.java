// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
// not served by any registry here): one video with its streams, title and poster.
package com.longtailvideo.jwplayer.media.playlists;

import java.util.List;

public class PlaylistItem {
    private final List<MediaSource> aSources;
    private final String aTitle;
    private final String aImage;

    private PlaylistItem(Builder builder) {
        aSources = builder.aSources;
        aTitle = builder.aTitle;
        aImage = builder.aImage;
    }

    public static class Builder {
        private List<MediaSource> aSources;
        private String aTitle;
        private String aImage;

        public Builder sources(List<MediaSource> sources) {
            aSources = sources;
            return this;
        }

        public Builder title(String title) {
            aTitle = title;
            return this;
        }

        public Builder image(String image) {
            aImage = image;
            return this;
        }

        public PlaylistItem build() {
            return new PlaylistItem(this);
        }
    }
}
