// Stand-in for the JW Player Android SDK
// (com.longtailvideo.jwplayer.fullscreen.DefaultFullscreenHandler; not served by any registry
// here): the base of the old generation's player handler, which overrides every step.
package com.longtailvideo.jwplayer.fullscreen;

import android.app.Activity;
import android.view.View;

public class DefaultFullscreenHandler implements FullscreenHandler {
    public DefaultFullscreenHandler(Activity activity, View playerView) {
    }

    @Override
    public void onFullscreenRequested() {
        doRotation(true);
        doLayoutChanges(true);
    }

    @Override
    public void onFullscreenExitRequested() {
        doRotation(false);
        doLayoutChanges(false);
    }

    @Override
    public void onAllowRotationChanged(boolean allowRotation) {
    }

    @Override
    public void onDestroy() {
    }

    protected void doRotation(boolean fullscreen) {
    }

    protected void doRotationListener() {
    }

    protected void doLayoutChanges(boolean fullscreen) {
    }
}
