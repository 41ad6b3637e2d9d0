// Stand-in for the JW Player Android SDK (com.longtailvideo.jwplayer.JWPlayerView; not served by
// any registry here): the old generation's video views hold one. It plays nothing: it keeps the
// configuration, a playback state and a position, and tells its listeners about play and seek.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a playback state, a position and a fullscreen flag that change only through the calls made
 * to it; complete and ad listeners are stored but never called, whereas the SDK calls them when a
 * video or an ad ends.
 */
public class JWPlayerView extends FrameLayout {
    private static String sLicenseKey;

    private PlayerConfig aConfig;
    private PlayerState aState = PlayerState.IDLE;
    private long aPosition;
    private boolean aFullscreen;
    private FullscreenHandler aFullscreenHandler;
    private final List<AdvertisingEvents.OnAdCompleteListenerV2> aAdCompleteListeners = new ArrayList<>();
    private final List<AdvertisingEvents.OnAdPlayListenerV2> aAdPlayListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPlayListener> aPlayListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnCompleteListener> aCompleteListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnSeekedListener> aSeekedListeners = new ArrayList<>();

    public JWPlayerView(Context context) {
        this(context, (AttributeSet) null);
    }

    public JWPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public static void setLicenseKey(Context context, String licenseKey) {
        sLicenseKey = licenseKey;
    }

    public void setup(PlayerConfig config) {
        aConfig = config;
        aPosition = 0;
        aState = PlayerState.IDLE;
        if (config != null && config.getAutostart()) {
            pause(false);
        }
    }

    /** true pauses, false plays (as the SDK's pause(boolean) does). */
    public void pause(boolean pause) {
        if (pause) {
            if (aState == PlayerState.PLAYING || aState == PlayerState.BUFFERING) {
                aState = PlayerState.PAUSED;
            }
        } else if (aConfig != null && aState != PlayerState.PLAYING) {
            final PlayerState old = aState;
            aState = PlayerState.PLAYING;
            for (VideoPlayerEvents.OnPlayListener l : new ArrayList<>(aPlayListeners)) {
                l.onPlay(old);
            }
        }
    }

    public void stop() {
        aState = PlayerState.IDLE;
    }

    public void seek(long position) {
        aPosition = position;
        for (VideoPlayerEvents.OnSeekedListener l : new ArrayList<>(aSeekedListeners)) {
            l.onSeeked();
        }
    }

    /**
     * The SDK's position advances while a video plays; here it changes only through seek and
     * setup.
     */
    public long getPosition() {
        return aPosition;
    }

    public PlayerState getState() {
        return aState;
    }

    public void setFullscreenHandler(FullscreenHandler handler) {
        aFullscreenHandler = handler;
    }

    public void setFullscreen(boolean fullscreen, boolean allowRotation) {
        if (fullscreen == aFullscreen) {
            return;
        }
        aFullscreen = fullscreen;
        if (aFullscreenHandler != null) {
            if (fullscreen) {
                aFullscreenHandler.onFullscreenRequested();
            } else {
                aFullscreenHandler.onFullscreenExitRequested();
            }
        }
    }

    public boolean getFullscreen() {
        return aFullscreen;
    }

    public void onResume() {
    }

    public void onPause() {
        pause(true);
    }

    public void onDestroy() {
        stop();
        aPlayListeners.clear();
        aCompleteListeners.clear();
        aSeekedListeners.clear();
        aAdPlayListeners.clear();
        aAdCompleteListeners.clear();
    }

    public void addOnAdCompleteListener(AdvertisingEvents.OnAdCompleteListenerV2 listener) {
        aAdCompleteListeners.add(listener);
    }

    public void addOnAdPlayListener(AdvertisingEvents.OnAdPlayListenerV2 listener) {
        aAdPlayListeners.add(listener);
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        aPlayListeners.add(listener);
    }

    public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        aCompleteListeners.add(listener);
    }

    public void addOnSeekedListener(VideoPlayerEvents.OnSeekedListener listener) {
        aSeekedListeners.add(listener);
    }

    public void removeOnSeekedListener(VideoPlayerEvents.OnSeekedListener listener) {
        aSeekedListeners.remove(listener);
    }
}
