// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
// not served by any registry here): told by JWPlayerView.setFullscreen when the player enters or
// leaves fullscreen.
package com.longtailvideo.jwplayer.fullscreen;

public interface FullscreenHandler {
    void onFullscreenRequested();

    void onFullscreenExitRequested();

    void onAllowRotationChanged(boolean allowRotation);

    void onDestroy();
}
