/*
 * Builds JW Player configurations for a video id and keeps per-activity player handlers that move
 * one player view between an inline and a fullscreen container. initialize must run first: it
 * stores the license key and four URL format strings in static fields, which
 * getPlayerConfigForVideoId reads to build a single playlist item with HLS and/or MP4 sources, an
 * optional poster and an optional VAST pre-roll. getHandlerInstance registers each
 * MyJWPlayerHandler under its activity's local class name, so onDestroyHandlers can tear them all
 * down together. A handler tracks whether an ad or the main video is playing, and refreshVideo,
 * onDetach and moveChildren use that to rebuild the config and restore the position and the play
 * or pause state.
 */
package de.evlator.gong.model;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.AdCompleteEvent;
import com.longtailvideo.jwplayer.events.AdPlayEvent;
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.DefaultFullscreenHandler;
import com.longtailvideo.jwplayer.media.ads.Ad;
import com.longtailvideo.jwplayer.media.ads.AdBreak;
import com.longtailvideo.jwplayer.media.ads.AdSource;
import com.longtailvideo.jwplayer.media.ads.Advertising;
import com.longtailvideo.jwplayer.media.playlists.MediaSource;
import com.longtailvideo.jwplayer.media.playlists.MediaType;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.teleepg.base.R;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JWPlayerConfigurationAssistance {

    /**
     * The two flags are separate bits in sFlags, so a failed initialize can be told apart from one
     * that was never called.
     */
    private final static String TAG = "JWPlayerConfigurationAssistance";
    private final static int FLAG_INITIALIZED = 0x01;
    private final static int FLAG_INITIALIZING_FAILED = 0x02;

    /**
     * Read from resources in initialize. The stream and poster formats get the video id through
     * String.format; the ad format is filled by placeholder replacement instead.
     */
    private static String sUrlHLSStream;
    private static String sUrlMp4Stream;
    private static String sUrlPoster;
    private static String sUrlAdPreRollFmt;
    private static int sFlags = 0;
    /**
     * Handlers are keyed by Activity.getLocalClassName, so two live activities of the same class
     * share one list. The map is static and keeps its entries until onDestroyHandlers removes
     * them.
     */
    private static Map<String, ArrayList<MyJWPlayerHandler>> aHandlerMap = new HashMap<>();

    /**
     * Returns at once once FLAG_INITIALIZED is set. After a failure caused by an empty license key
     * it can be called again, because only the success bit short-circuits. FLAG_INITIALIZED is set
     * only after the key and all four formats are stored.
     */
    public static void initialize(@NonNull Context context) {
        if (isReadyToAssist()) return;

        final String jwKey = context.getString(R.string.jw_player_license_key);
        if(TextUtils.isEmpty(jwKey)) {
            Log.e(TAG, "ERROR initializing JWPlayer, missing license key");
            sFlags |= FLAG_INITIALIZING_FAILED;
            return;
        }
        JWPlayerView.setLicenseKey(context, jwKey);
        sUrlHLSStream = context.getString(R.string.user_agent_apa_stream_url_format);
        sUrlMp4Stream = context.getString(R.string.user_agent_apa_stream_mp4_url_format);
        sUrlPoster = context.getString(R.string.user_agent_apa_poster_url_format);
        sUrlAdPreRollFmt = context.getString(R.string.user_agent_video_ad_pre_roll_url);

        sFlags |= FLAG_INITIALIZED;
    }

    private static boolean isReadyToAssist(){
        return (sFlags & FLAG_INITIALIZED) == FLAG_INITIALIZED;
    }

    private static boolean isInitializingFailed(){
        return (sFlags & FLAG_INITIALIZING_FAILED) == FLAG_INITIALIZING_FAILED;
    }

    /**
     * Returns null when initialize failed, when neither stream format is configured, or when no
     * source was built. Ads are added only when adsAllowed is true, the application reports no
     * subscription, and a pre-roll format exists.
     */
    @Nullable
    private static PlayerConfig getPlayerConfigForVideoId(@NonNull Context context, @Size(min = 1) String apaVideoId, @Nullable String assetTitle, boolean adsAllowed, @Size(min = 1) String pageName, @Nullable String pagePackagePath, boolean loadPoster) {

        // If initialize was never called, this throws. A failed initialize is only logged, and the
        // method returns null.
        if (!isReadyToAssist()){
            if(isInitializingFailed()) {
                Log.e(TAG, "Initializing failed, fix it");
                return null;
            } else {
                throw new IllegalStateException("Need to be initialized first");
            }
        }

        // With both formats empty, no MediaSource could be made, so the method stops before
        // building anything.
        if(TextUtils.isEmpty(sUrlHLSStream) && TextUtils.isEmpty(sUrlMp4Stream)) {
            Log.e(TAG, "Error, no stream urls found");
            return null;
        }

        List<PlaylistItem> playlist = null;
        String posterUrl = null;
        List<MediaSource> sources = new ArrayList<>();

        // Pull the video stream path for the specified asset into a MediaSource object
        boolean isHLSDefault = false;
        // HLS becomes the default when both formats exist. With both set, HLS gets
        // setDefault(true) and MP4 gets setDefault(false); with only MP4 configured, MP4 is the
        // default.
        if(!TextUtils.isEmpty(sUrlHLSStream)) {
            // Locale.ENGLISH keeps any numeric conversions in the format independent of the device
            // locale.
            String urlHLS = String.format(Locale.ENGLISH, sUrlHLSStream, apaVideoId);
            MediaSource mediaSource_HLS = new MediaSource();
            sources.add(mediaSource_HLS);
            mediaSource_HLS.setDefault(true);
            mediaSource_HLS.setType(MediaType.HLS);
            mediaSource_HLS.setFile(urlHLS);
            isHLSDefault = true;
        }

        if(!TextUtils.isEmpty(sUrlMp4Stream)) {
            String urlMP4 = String.format(Locale.ENGLISH, sUrlMp4Stream, apaVideoId);
            MediaSource mediaSource_MP4 = new MediaSource();
            sources.add(mediaSource_MP4);
            mediaSource_MP4.setDefault(!isHLSDefault);
            mediaSource_MP4.setType(MediaType.MP4);
            mediaSource_MP4.setFile(urlMP4);
        }

        // The poster is skipped when loadPoster is false. moveChildren and getPlayerConfig pass
        // false when a playback position is known.
        if (loadPoster && !TextUtils.isEmpty(sUrlPoster)) {
            posterUrl = String.format(Locale.ENGLISH, sUrlPoster, apaVideoId);
        }

        // Build a playlist item from the MediaSource(s)
        if (!sources.isEmpty()) {
            // One item carries all sources, with exactly one of them marked as default.
            PlaylistItem.Builder playlistItemBuilder = new PlaylistItem.Builder();
            playlistItemBuilder.sources(sources);
            if(!TextUtils.isEmpty(assetTitle)) {
                playlistItemBuilder.title(assetTitle);
            }
            if (!TextUtils.isEmpty(posterUrl)) {
                playlistItemBuilder.image(posterUrl);
            }
            PlaylistItem item = playlistItemBuilder.build();
            playlist = new ArrayList<>();
            playlist.add(item);
        } else {
            Log.e(TAG, "Error create Playlist for item with id: "+apaVideoId);
            return null;
        }

        Advertising advertising = null;
        // A subscription is only detected when the application object is an AbstractApplication.
        // Any other application counts as having no subscription, so ads stay enabled.
        boolean hasSubscription = context.getApplicationContext() instanceof AbstractApplication && ((AbstractApplication) context.getApplicationContext()).hasSubscription();
        if (adsAllowed && !hasSubscription && !TextUtils.isEmpty(sUrlAdPreRollFmt)) {
            List<AdBreak> adBreaks = new ArrayList<>();

            // Placeholders are replaced literally, not through String.format. [referrer_url] gets
            // the page name, and [description_url] gets the package path or, if that is empty, the
            // video id. [timestamp] gets the current millis, so each request URL differs.
            String adTagUrl = sUrlAdPreRollFmt.replace("[referrer_url]", pageName);
            if(!TextUtils.isEmpty(pagePackagePath)) {
                adTagUrl = adTagUrl.replace("[description_url]", pagePackagePath);
            } else {
                adTagUrl = adTagUrl.replace("[description_url]", apaVideoId);
            }
            adTagUrl = adTagUrl.replace("[timestamp]", String.valueOf(System.currentTimeMillis()));
            Ad ad = new Ad(AdSource.VAST, adTagUrl);
            // A break with the offset "pre" plays before the content.
            AdBreak adBreakPreRoll = new AdBreak("pre", ad);
            adBreaks.add(adBreakPreRoll);

            advertising = new Advertising(AdSource.VAST, adBreaks);
            // Ads become skippable after 3 seconds.
            advertising.setSkipOffset(3);
        }

        // Build a player configuration with the playlist
        PlayerConfig.Builder playerConfigBuilder = new PlayerConfig.Builder();
        if (advertising != null) {
            playerConfigBuilder.advertising(advertising);
        }

        // Autostart is off. Playback resumes only through explicit calls, such as pause(false)
        // after setup in moveChildren.
        playerConfigBuilder.autostart(false);
        return playerConfigBuilder.playlist(playlist).build();
    }

    /**
     * Destroys every handler registered for this activity's local class name and then drops the
     * list, so handlers created later start a fresh list. Does nothing when nothing was
     * registered.
     */
    public static void onDestroyHandlers(@NonNull Activity activity) {
        if(aHandlerMap.containsKey(activity.getLocalClassName())) {
            ArrayList<MyJWPlayerHandler> aList = aHandlerMap.get(activity.getLocalClassName());
            if(aList != null && aList.size() > 0) {
                for (MyJWPlayerHandler handler : aList) {
                    handler.destroyVideoView();
                }
            }
            aHandlerMap.remove(activity.getLocalClassName());
        }
    }

    /**
     * Always creates a new handler, even for a player view that already has one, and appends it to
     * the activity's list. pageName becomes this handler's referrer in ad URLs.
     */
    public static MyJWPlayerHandler getHandlerInstance(@NonNull Activity activity, @NonNull JWPlayerView playerView, @Size(min = 1) String pageName) {
        MyJWPlayerHandler handler = new MyJWPlayerHandler(activity, playerView);
        handler.aReferrer = pageName;
        ArrayList<MyJWPlayerHandler> aList = null;
        if(aHandlerMap.containsKey(activity.getLocalClassName())) {
            aList = aHandlerMap.get(activity.getLocalClassName());
        }

        if(aList == null) {
            aList = new ArrayList<>();
        }
        aList.add(handler);
        aHandlerMap.put(activity.getLocalClassName(), aList);
        return handler;
    }

    /**
     * Copies the bundled asset into the cache directory on the first call and returns its path;
     * later calls reuse the existing file. Any exception during the copy returns null.
     */
    @Nullable
    private static String getDebugVideoPath(@NonNull Context context) {
        // Prepare video file access
        File file = new File(context.getCacheDir()+"/video_test.mp4");
        if(!file.exists()) {
            try {
                InputStream stream = context.getAssets().open("video_test.mp4");
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                return null;
            }
        }

        return file.getPath();
    }

    /**
     * Fullscreen handler whose rotation and layout hooks are empty. Fullscreen is done by
     * reparenting the player's container children between the original parent and the activity's
     * fullscreen container. It also remembers the loaded id, what kind of content is playing and a
     * snapshot taken at detach, so the player can be set up again after a move or reattachment.
     */
    public static class MyJWPlayerHandler extends DefaultFullscreenHandler {
        private JWPlayerView aPlayerView = null;
        private ViewGroup aVideoContainer = null;
        private ViewGroup aVideoContainerFullscreen = null;
        private Activity aActivity = null;
        private String aPinApaId = null;
        private String aReferrer = null;
        private String aTitle = null;
        /**
         * True only after refreshVideo has set up a config for aPinApaId. destroyVideoView, flush
         * and onDetach clear it, so the next refreshVideo runs setup again even for the same id.
         */
        private boolean aApaIdSet = false;
        private boolean aFullscreen = false;
        /**
         * -1 means nothing is playing, 1 means an ad and 2 means the main video. A value of 2
         * disables ads in rebuilt configs, so the pre-roll is not played again mid-video.
         */
        private int aVideoTypePlayed = -1;
        /**
         * Snapshot written by onDetach and read by refreshVideo to seek back and restore play or
         * pause when the same id is loaded again. The value -1 means there is none.
         */
        private long aSeekPositionOnDetach;
        private String aApaIdOnDetach;
        private int aPlayerStateOnDetach = -1;

        MyJWPlayerHandler(Activity activity, JWPlayerView playerView) {
            super(activity, playerView);
            aActivity = activity;
            aPlayerView = playerView;

            // The parent at construction time becomes the inline container, so the player view
            // must already be attached when the handler is created.
            aVideoContainer = (ViewGroup) aPlayerView.getParent();
            // Only an AbstractKlackActivity supplies a fullscreen container. For any other
            // activity it stays null, and doVideoScreen never moves views.
            if(aActivity instanceof AbstractKlackActivity) {
                aVideoContainerFullscreen = ((AbstractKlackActivity) aActivity).getVideoFullscreenContainer();
            }

            // These listeners keep aVideoTypePlayed current: an ad play sets 1 and a content play
            // sets 2. Each completion resets it to -1 only if its own type is still current, so a
            // late ad completion does not clear a main-video state.
            aPlayerView.addOnAdCompleteListener(new AdvertisingEvents.OnAdCompleteListenerV2() {
                @Override
                public void onAdComplete(AdCompleteEvent adCompleteEvent) {
                    if(aVideoTypePlayed == 1) aVideoTypePlayed = -1;
                }
            });

            aPlayerView.addOnAdPlayListener(new AdvertisingEvents.OnAdPlayListenerV2() {
                @Override
                public void onAdPlay(AdPlayEvent adPlayEvent) {
                    aVideoTypePlayed = 1;
                }
            });

            aPlayerView.addOnPlayListener(new VideoPlayerEvents.OnPlayListener() {
                @Override
                public void onPlay(PlayerState playerState) {
                    aVideoTypePlayed = 2;
                }
            });

            aPlayerView.addOnCompleteListener(new VideoPlayerEvents.OnCompleteListener() {
                @Override
                public void onComplete() {
                    if(aVideoTypePlayed == 2) aVideoTypePlayed = -1;
                }
            });

            // Stores the handler on the view under a tag, so code that holds only the view can
            // reach it.
            aPlayerView.setTag(R.id.tag_jw_player_handler, this);
        }

        /**
         * Emptied so that the base handler changes neither orientation nor layout; fullscreen
         * happens only through doVideoScreen.
         */
        @Override
        protected void doRotation(boolean enable) {

        }

        @Override
        public void onAllowRotationChanged(boolean allowRotation) {

        }

        @Override
        protected void doRotationListener() {

        }

        @Override
        protected void doLayoutChanges(boolean fullscreen) {

        }

        /**
         * The flag is set before doVideoScreen, so it reflects the request even when the move is
         * skipped.
         */
        @Override
        public void onFullscreenExitRequested() {
            aFullscreen = false;
            doVideoScreen(false);
        }

        @Override
        public void onFullscreenRequested() {
            aFullscreen = true;
            doVideoScreen(true);
        }

        /**
         * Stops playback, runs the player's pause and destroy lifecycle, then forgets the loaded
         * id so a later refreshVideo would run setup again.
         */
        public void destroyVideoView() {
            if(aPlayerView != null) {
                aPlayerView.pause(true);
                aPlayerView.stop();
                aPlayerView.onPause();
                aPlayerView.onDestroy();
            }

            aPinApaId = null;
            aApaIdSet = false;
        }

        public void pauseVideoView() {
            if(aPlayerView != null) {
                aPlayerView.onPause();
            }
        }

        public void resumeVideoView() {
            if(aPlayerView != null) {
                aPlayerView.onResume();
            }
        }

        /**
         * Toggles only the player's own fullscreen flag; containers are not moved here.
         */
        public void changeScreenTo(boolean fullscreen) {
            if(aPlayerView != null) {
                aPlayerView.setFullscreen(fullscreen, false);
            }
        }

        /**
         * Moves views only when both containers and the player exist and a video is set up,
         * meaning aApaIdSet is true and the id is non-empty. Otherwise only the caller's
         * aFullscreen change takes effect.
         */
        private void doVideoScreen(boolean fullscreen) {
            if(aVideoContainer != null && aVideoContainerFullscreen != null && aPlayerView != null && aApaIdSet && !TextUtils.isEmpty(aPinApaId)) {
                if(fullscreen) {
                    moveChildren(aVideoContainer, aVideoContainerFullscreen);
                } else {
                    moveChildren(aVideoContainerFullscreen, aVideoContainer);
                }
                aFullscreen = fullscreen;
                aPlayerView.setFullscreen(fullscreen, false);
            }
        }

        /**
         * Moves every child from goneContainer to visibleContainer in order. A JWPlayerView child
         * is stopped before removal. If an ad or the video was playing, it is set up again with a
         * fresh config and returned to its earlier position and paused or playing state.
         */
        private void moveChildren(ViewGroup goneContainer, ViewGroup visibleContainer) {
            if(goneContainer != null && goneContainer.getChildCount() > 0 && visibleContainer != null) {
                int count = goneContainer.getChildCount();
                for(int i=0; i<count; i++) {
                    JWPlayerView stateView = null;
                    int viewState = -1;
                    long position = -1;
                    // The loop always takes index 0, because removing the first child shifts the
                    // others forward; count was captured before the loop.
                    View view = goneContainer.getChildAt(0);
                    if (view instanceof JWPlayerView) {
                        stateView = (JWPlayerView) view;
                        // State and position are captured before stop(), so they describe the
                        // playback being moved.
                        viewState = stateView.getState().ordinal();
                        // The position is captured only while an ad or the video is playing;
                        // otherwise it stays -1.
                        if(aVideoTypePlayed != -1) position = stateView.getPosition();
                        stateView.pause(true);
                        stateView.stop();
                    }
                    // removeViewsInLayout skips an immediate layout pass; the requestLayout call
                    // after the loop triggers one for the emptied container.
                    goneContainer.removeViewsInLayout(0, 1);
                    visibleContainer.addView(view, view.getLayoutParams());
                    if(stateView != null && aVideoTypePlayed != -1) {
                        // The poster is requested only if no position was captured. adsAllowed is
                        // true for type 1, so an interrupted ad is rebuilt, and false for type 2,
                        // so the pre-roll is not shown again.
                        boolean loadPoster = position == -1;
                        boolean adsAllowed = aVideoTypePlayed < 2;
                        PlayerConfig playerConfig = getPlayerConfigForVideoId(aActivity, aPinApaId, aTitle, adsAllowed, aReferrer, null, loadPoster);
                        if(playerConfig != null) {
                            stateView.setup(playerConfig);
                            // Pause or resume is applied right after setup; the seek listener
                            // below applies the same state again once seeking finishes.
                            if(viewState == PlayerState.PAUSED.ordinal()) {
                                stateView.pause(true);
                            } else if(viewState == PlayerState.PLAYING.ordinal() || viewState == PlayerState.BUFFERING.ordinal()) {
                                stateView.pause(false);
                            }

                            // A position of 0 or less does not trigger a seek.
                            if(position > 0) {
                                stateView.seek(position);
                            }
                            final int state = viewState;
                            final JWPlayerView player = stateView;
                            // A one-shot listener that restores the pre-move state after the seek
                            // lands, then removes itself so later seeks are unaffected.
                            stateView.addOnSeekedListener(new VideoPlayerEvents.OnSeekedListener() {
                                @Override
                                public void onSeeked() {
                                    if(state == PlayerState.PAUSED.ordinal()) {
                                        player.pause(true);
                                    } else if(state == PlayerState.PLAYING.ordinal() || state == PlayerState.BUFFERING.ordinal()) {
                                        player.pause(false);
                                    }
                                    player.removeOnSeekedListener(this);
                                }
                            });
                        }
                    }
                }

                // The target takes the source's visibility, so a VISIBLE inline container hands
                // VISIBLE to the fullscreen one; the source is then hidden.
                visibleContainer.setVisibility(goneContainer.getVisibility());
                goneContainer.setVisibility(View.GONE);
                goneContainer.requestLayout();
            }
        }

        /**
         * Calls refreshVideo with the current id and title. Since the id is unchanged, it only
         * does work when aApaIdSet was cleared, for example after onDetach.
         */
        public void refreshVideoSelf() {
            refreshVideo(aPinApaId, aTitle);
        }

        /**
         * Runs setup when the id changes, or when the same non-null id is no longer set up. An
         * empty id or a null config calls flush instead. The new id and title are stored in every
         * case where the condition holds.
         */
        public void refreshVideo(@Nullable String pinApaId, @Nullable String title) {
            // && binds tighter than ||, so the condition reads: the id changed, or an id is loaded
            // but not set up.
            if(!Helper.equals(aPinApaId, pinApaId) || aPinApaId != null && !aApaIdSet) {
                if(!TextUtils.isEmpty(pinApaId)) {
                    boolean adsAllowed = aVideoTypePlayed < 2;
                    PlayerConfig playerConfig = getPlayerConfigForVideoId(aActivity, pinApaId, title, adsAllowed, aReferrer, null, true);
                    if(playerConfig != null) {
                        aPlayerView.setup(playerConfig);
                        // The detach position is restored only for the same id and only if it is
                        // positive. A different id starts from the beginning, and the snapshot
                        // stays in place until flush or onDetach.
                        if(!TextUtils.isEmpty(aApaIdOnDetach) && aApaIdOnDetach.equals(pinApaId) && aSeekPositionOnDetach > 0) {
                            aPlayerView.seek(aSeekPositionOnDetach);

                            if(aPlayerStateOnDetach != -1) {
                                final int state = aPlayerStateOnDetach;
                                final JWPlayerView player = aPlayerView;
                                aPlayerView.addOnSeekedListener(new VideoPlayerEvents.OnSeekedListener() {
                                    @Override
                                    public void onSeeked() {
                                        if(state == PlayerState.PAUSED.ordinal()) {
                                            player.pause(true);
                                        } else if(state == PlayerState.PLAYING.ordinal() || state == PlayerState.BUFFERING.ordinal()) {
                                            player.pause(false);
                                        }
                                        player.removeOnSeekedListener(this);
                                    }
                                });
                            }
                        }

                        aVideoContainer.setVisibility(aFullscreen ? View.GONE : View.VISIBLE);
                        if(aVideoContainerFullscreen != null) aVideoContainerFullscreen.setVisibility(aFullscreen ? View.VISIBLE : View.GONE);
                        aPlayerView.setFullscreen(aFullscreen, false);
                        aApaIdSet = true;
                    } else {
                        flush();
                    }
                } else {
                    flush();
                }
                // Stored after the branch. A null config for a non-empty id therefore leaves
                // aPinApaId set with aApaIdSet false, and the next refreshVideoSelf tries setup
                // again.
                aPinApaId = pinApaId;
                aTitle = title;
            }
        }

        /**
         * Pauses the player, hides the inline container and clears the id, the detach snapshot and
         * the content type, so the next refreshVideo neither seeks nor restores a state. It needs
         * aPlayerView and aVideoContainer to be non-null.
         */
        public void flush() {
            aPlayerView.onPause();
            aVideoContainer.setVisibility(View.GONE);
            aPinApaId = null;
            aApaIdSet = false;
            aSeekPositionOnDetach = -1;
            aApaIdOnDetach = null;
            aVideoTypePlayed = -1;
            aPlayerStateOnDetach = -1;
        }

        /**
         * Resumes the player lifecycle and reapplies fullscreen if the handler was fullscreen;
         * loading content is left to refreshVideo.
         */
        public void onAttach() {
            if(aPlayerView != null) {
                aPlayerView.onResume();
                if(aFullscreen) aPlayerView.setFullscreen(true, false);
            }
        }

        /**
         * Captures the state and position before stop(), then clears aApaIdSet so the next
         * refreshVideo with the same id runs setup and uses this snapshot. With no id loaded, the
         * snapshot and the content type are reset instead.
         */
        public void onDetach() {
            if(aPlayerView != null) {
                aPlayerStateOnDetach = aPlayerView.getState().ordinal();
                long position = aPlayerView.getPosition();
                aPlayerView.stop();
                aPlayerView.onPause();
                aApaIdSet = false;
                if(!TextUtils.isEmpty(aPinApaId)) {
                    aSeekPositionOnDetach = position;
                    aApaIdOnDetach = aPinApaId;
                } else {
                    aSeekPositionOnDetach = -1;
                    aApaIdOnDetach = null;
                    aVideoTypePlayed = -1;
                    aPlayerStateOnDetach = -1;
                }
            }
        }

        public boolean isFullScreen() {
            return aPlayerView != null && aPlayerView.getFullscreen();
        }

        /**
         * Returns -1, 1 (ad) or 2 (main video), as tracked by the listeners in the constructor.
         */
        public int getCurrentVideoType() {
            return aVideoTypePlayed;
        }

        /**
         * Pass -1 to request the poster; any other value skips it. Ads are included only while the
         * main video has not started. Returns null, or throws, under the same conditions as
         * getPlayerConfigForVideoId.
         */
        public PlayerConfig getPlayerConfig(long seekPostion) {
            boolean loadPoster = seekPostion == -1;
            boolean adsAllowed = aVideoTypePlayed < 2;
            return getPlayerConfigForVideoId(aActivity, aPinApaId, aTitle, adsAllowed, aReferrer, null, loadPoster);
        }
    }
}
