// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.configuration.PlayerConfig;
// not served by any registry here): playlist, ads and autostart of a player set-up.
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.ads.Advertising;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import java.util.List;

/**
 * Holds a playlist, an ad schedule and an autostart flag, but only autostart can be read back,
 * which is all that JWPlayerView.setup uses.
 */
public class PlayerConfig {
    private final List<PlaylistItem> aPlaylist;
    private final Advertising aAdvertising;
    private final boolean aAutostart;

    private PlayerConfig(Builder builder) {
        aPlaylist = builder.aPlaylist;
        aAdvertising = builder.aAdvertising;
        aAutostart = builder.aAutostart;
    }

    public boolean getAutostart() {
        return aAutostart;
    }

    public static class Builder {
        private List<PlaylistItem> aPlaylist;
        private Advertising aAdvertising;
        private boolean aAutostart;

        public Builder playlist(List<PlaylistItem> playlist) {
            aPlaylist = playlist;
            return this;
        }

        public Builder advertising(Advertising advertising) {
            aAdvertising = advertising;
            return this;
        }

        public Builder autostart(boolean autostart) {
            aAutostart = autostart;
            return this;
        }

        public PlayerConfig build() {
            return new PlayerConfig(this);
        }
    }
}
