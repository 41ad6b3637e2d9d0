/*
 * Builds a layered object graph for a media player: one player-wide scope, a scope per playlist, a
 * scope per source, and listener scopes made under each playlist. Each scope assigns Dagger
 * providers into fields, and child scopes reach the parent through its fields. A caller starts at
 * playerComponentFactory() and creates a PlayerComponent from a Context, PlayerConfig,
 * PlayerCallback and NetworkSettings. From that it gets playlist factories, whose components hand
 * out source factories and, through a provider, listener factories. Most bindings are wrapped in
 * DoubleCheck, so each object is built on its first get() and reused within that component
 * instance. A parent must be fully wired before a child is made, and within one component every
 * field must be assigned before a later statement reads it.
 */
package com.bitmovin.player.core.di;

import android.content.Context;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.live.SourceLiveConfig;
import com.bitmovin.player.api.playlist.PlaylistConfig;
import com.bitmovin.player.core.api.ListenerRegistry;
import com.bitmovin.player.core.context.SourceContext;
import com.bitmovin.player.core.module.ContextModule;
import com.bitmovin.player.core.module.CoreModule;
import com.bitmovin.player.core.module.PlaylistModule;
import com.bitmovin.player.core.network.NetworkSettings;
import com.bitmovin.player.core.playback.PlayerCallback;
import com.bitmovin.player.core.playback.PlaylistController;
import com.bitmovin.player.core.playback.PlaylistState;
import com.bitmovin.player.core.playback.SourceController;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Wires the player, playlist, source and listener dependency graphs.
 */
public abstract class PlayerComponents {

    /**
     * Entry point of the graph. It returns a new factory on every call, and PlayerComponentFactory
     * has no fields, so callers may keep or drop it freely. All state lives in the
     * PlayerComponentImpl that the factory's create() builds.
     */
    public static PlayerComponent.Factory playerComponentFactory() {
        return new PlayerComponentFactory();
    }

    /**
     * Holds the player and playlist components that a listener graph hangs under. Each create()
     * builds a new ListenerComponentImpl with its own cached bindings. The providers it borrows
     * from the two parents stay shared, so the player API, emitter and advertising API are the
     * same objects across listener graphs of one playlist.
     */
    private static final class ListenerComponentFactory implements ListenerComponent.Factory {
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        private ListenerComponentFactory(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
        }

        /**
         * Takes no arguments because every input the listener bindings read comes from the two
         * parent components captured in the constructor.
         */
        @Override
        public ListenerComponent create() {
            return new ListenerComponentImpl(playerComponent, playlistComponent);
        }
    }

    /**
     * Binds new playlist graphs to one player component. Each create() yields an independent
     * playlist scope whose cached objects are not shared with other playlists, while all of them
     * reuse this player's singletons. For example, two playlists created here get two playlist
     * stores but build both on the one player store.
     */
    private static final class PlaylistComponentFactory implements PlaylistComponent.Factory {
        private final PlayerComponentImpl playerComponent;

        private PlaylistComponentFactory(PlayerComponentImpl playerComponent) {
            this.playerComponent = playerComponent;
        }

        @Override
        public PlaylistComponent create(PlaylistConfig config) {
            // Preconditions.checkNotNull throws NullPointerException on a null config before any
            // provider is wired, so a half-built playlist component is never returned.
            Preconditions.checkNotNull(config);
            // A fresh PlaylistModule per playlist. Of the bindings wired below, only
            // adModuleConfigProvider reads it directly.
            return new PlaylistComponentImpl(playerComponent, new PlaylistModule(), config);
        }
    }

    private static final class PlayerComponentFactory implements PlayerComponent.Factory {
        @Override
        public PlayerComponent create(Context context, PlayerConfig config, PlayerCallback playerCallback,
                NetworkSettings networkSettings) {
            // All four inputs are null-checked before construction. After that, the Context,
            // PlayerConfig, PlayerCallback and NetworkSettings are held as instance bindings for
            // the life of the player component.
            Preconditions.checkNotNull(context);
            Preconditions.checkNotNull(config);
            Preconditions.checkNotNull(playerCallback);
            Preconditions.checkNotNull(networkSettings);
            // New ContextModule and CoreModule per player. The ContextModule feeds the app
            // context, main handler, audio manager and display manager bindings. The CoreModule
            // feeds only the device info binding.
            return new PlayerComponentImpl(new ContextModule(), new CoreModule(), context, config, playerCallback,
                    networkSettings);
        }
    }

    /**
     * Per-playlist scope. It keeps one provider per playlist-level binding, most wrapped in
     * DoubleCheck so that each object is created once per playlist on first use. It reads
     * player-wide providers through playerComponent. Source and listener components created from
     * it read these same fields, which is how every source of one playlist sees the same playlist
     * store, timeline scope and playlist event emitter.
     */
    private static final class PlaylistComponentImpl implements PlaylistComponent {
        /**
         * Self-reference used by the anonymous listener factory provider and by
         * sourceComponentFactory() to pass this component on. The field initializer assigns it
         * before the constructor body starts wiring.
         */
        private final PlaylistComponentImpl playlistComponent = this;
        private final PlayerComponentImpl playerComponent;
        /**
         * Package-private raw Provider fields, assigned in the four init methods and read both
         * here and by SourceComponentImpl and ListenerComponentImpl, so renaming one affects those
         * classes too. Because the type is raw, values come back as Object and are cast in the
         * accessor methods.
         */
        Provider playlistConfigProvider;
        Provider playlistOptionsProvider;
        Provider playlistStoreProvider;
        Provider playlistStateProvider;
        Provider playlistEventEmitterProvider;
        Provider playlistConfigServiceProvider;
        Provider configUpdaterProvider;
        Provider playbackConfiguratorProvider;
        Provider timelineScopeProvider;
        Provider sourceLoaderProvider;
        Provider mediaEventSourceProvider;
        Provider sourceEventTranslatorProvider;
        Provider sourceRequesterProvider;
        Provider sourceRegistryProvider;
        Provider sourceValidatorProvider;
        Provider sourceErrorHandlerProvider;
        Provider activeSourceProvider;
        Provider sourceSelectorProvider;
        Provider playlistTransitionerProvider;
        Provider transitionHandlerProvider;
        Provider subtitleLoaderProvider;
        Provider audioTrackLoaderProvider;
        Provider videoTrackLoaderProvider;
        Provider thumbnailCacheProvider;
        Provider outputConfigProvider;
        Provider outputControllerProvider;
        Provider outputServiceProvider;
        Provider surfaceControllerProvider;
        Provider listenerComponentFactoryProvider;
        Provider playerEventBridgeProvider;
        Provider eventForwarderProvider;
        Provider audioRendererProvider;
        Provider playbackRequesterProvider;
        Provider castingServiceProvider;
        Provider timeServiceProvider;
        Provider licenseServiceProvider;
        Provider metricsServiceProvider;
        Provider playbackCoordinatorProvider;
        Provider vrControllerProvider;
        Provider qualityControllerProvider;
        Provider playbackErrorHandlerProvider;
        Provider trackRendererProvider;
        Provider trackStoreProvider;
        Provider trackManagerProvider;
        Provider trackQualityObserverProvider;
        Provider trackStateMergerProvider;
        Provider trackEventHandlerProvider;
        Provider trackProcessorProvider;
        Provider playbackTrackBridgeProvider;
        Provider sourceTrackBridgeProvider;
        Provider trackBridgeProvider;
        Provider sourceTrackFilterProvider;
        Provider sourceFilterHandlerProvider;
        Provider playbackStateMachineProvider;
        Provider sourceEventHandlerProvider;
        Provider qualityManagerProvider;
        Provider mediaStateObserverProvider;
        Provider mediaDownloaderProvider;
        Provider liveControllerProvider;
        Provider captionControllerProvider;
        Provider drmControllerProvider;
        Provider subtitleControllerProvider;
        Provider activeSourceConfigProvider;
        Provider playbackSourceSwitcherProvider;
        Provider audioTrackObserverProvider;
        Provider videoTrackObserverProvider;
        Provider trackStateReporterProvider;
        Provider trackValidatorProvider;
        Provider metricsBufferProvider;
        Provider playbackTrackCoordinatorProvider;
        Provider trackCoordinatorProvider;
        Provider subtitleTrackObserverProvider;
        Provider manifestTrackObserverProvider;
        Provider playlistControllerProvider;
        Provider offlineManagerProvider;
        Provider adSchedulerProvider;
        Provider adCacheProvider;
        Provider adLoaderProvider;
        Provider adManagerProvider;
        Provider adModuleConfigProvider;
        Provider interstitialDeviceProvider;
        Provider interstitialManagerProvider;
        Provider advertisingApiProvider;
        Provider renderQueueProvider;
        Provider latencyClockProvider;
        Provider retryPolicyProvider;

        PlaylistComponentImpl(PlayerComponentImpl playerComponent, PlaylistModule playlistModule,
                PlaylistConfig config) {
            this.playerComponent = playerComponent;

            // Order matters. Each init method reads fields assigned by the ones before it:
            // initPlaylistSupport reads timelineScope, store and loaders from this first step. A
            // field read before its assignment would simply be passed on as null.
            initPlaylistCore(playlistModule, config);
            initPlaylistSupport(playlistModule, config);
            // Runs after the support step because its first statement merges
            // playbackTrackBridgeProvider and sourceTrackBridgeProvider, both assigned there, and
            // later lines take trackProcessorProvider, licenseServiceProvider and
            // playbackCoordinatorProvider from it too.
            initPlaylistServices(playlistModule, config);
            // Runs last because advertisingApiProvider takes offlineManagerProvider from the
            // services step, and adManagerProvider takes outputServiceProvider from the support
            // step.
            initPlaylistListeners(playlistModule, config);
        }

        /**
         * Wires the higher-level playlist services. It ends with the playlist controller, which
         * takes most of the other services of this scope, and with the offline manager that the
         * advertising API needs.
         */
        private void initPlaylistServices(PlaylistModule playlistModule, PlaylistConfig config) {
            // Merges the playback-side and source-side track bridges into one. Both fields are set
            // near the end of initPlaylistSupport, so moving this method earlier would pass nulls.
            trackBridgeProvider = DoubleCheck.provider(com.bitmovin.player.core.module.TrackBridgeFactory.create(
                    playbackTrackBridgeProvider, sourceTrackBridgeProvider));
            sourceTrackFilterProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceTrackFilterFactory.create(
                    trackProcessorProvider));
            // The filter handler takes sourceTrackFilterProvider from the previous statement and
            // sourceValidatorProvider from initPlaylistCore.
            sourceFilterHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceFilterHandlerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, sourceValidatorProvider, sourceTrackFilterProvider));
            // The state machine takes the merged trackBridge and the filter handler built just
            // above, so these three statements must stay in this order.
            playbackStateMachineProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackStateMachineFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    transitionHandlerProvider, trackBridgeProvider, sourceFilterHandlerProvider));
            sourceEventHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceEventHandlerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playlistEventEmitterProvider, playerComponent.requestHandlerProvider, sourceFilterHandlerProvider));
            // The quality manager reads trackManagerProvider and transitionHandlerProvider from
            // earlier steps and the trackBridge from the top of this method. The track coordinator
            // and playlist controller below take it.
            qualityManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.quality.QualityManagerFactory.create(
                    playlistStoreProvider, playlistStateProvider, playlistEventEmitterProvider,
                    playerComponent.eventEmitterProvider, playbackConfiguratorProvider, trackManagerProvider,
                    transitionHandlerProvider, trackBridgeProvider));
            mediaStateObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaStateObserverFactory.create(
                    playlistEventEmitterProvider, playerComponent.mediaStateProvider));
            mediaDownloaderProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaDownloaderFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.httpClientProvider));
            liveControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.live.LiveControllerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playlistEventEmitterProvider, playerComponent.requestHandlerProvider,
                    playerComponent.networkServiceProvider));
            captionControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.caption.CaptionControllerFactory.create(
                    playlistStoreProvider, playlistEventEmitterProvider, playerComponent.requestHandlerProvider));
            drmControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmControllerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playlistEventEmitterProvider,
                    playerComponent.eventEmitterProvider, playerComponent.requestHandlerProvider));
            subtitleControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleControllerFactory.create(
                    playlistStoreProvider, timelineScopeProvider, subtitleLoaderProvider));
            // Combines the active source with the player config. The source switcher on the next
            // statement depends on it.
            activeSourceConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.ActiveSourceConfigFactory.create(
                    activeSourceProvider, playerComponent.configProvider));
            // The switcher needs the loader, registry and active source from initPlaylistCore,
            // plus activeSourceConfigProvider from the line above.
            playbackSourceSwitcherProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackSourceSwitcherFactory.create(
                    playlistStoreProvider, playlistEventEmitterProvider, timelineScopeProvider, activeSourceProvider,
                    sourceLoaderProvider, sourceRegistryProvider, activeSourceConfigProvider));
            audioTrackObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioTrackObserverFactory.create(
                    trackProcessorProvider, playerComponent.eventEmitterProvider, playlistEventEmitterProvider));
            videoTrackObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.video.VideoTrackObserverFactory.create(
                    trackProcessorProvider, playerComponent.eventEmitterProvider, playlistEventEmitterProvider));
            trackStateReporterProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackStateReporterFactory.create(
                    playlistStoreProvider, trackProcessorProvider));
            trackValidatorProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackValidatorFactory.create(
                    playlistStoreProvider, trackProcessorProvider));
            // Has no inputs, so DoubleCheck alone makes it one instance per playlist. The track
            // coordinator on the next statement takes it.
            metricsBufferProvider = DoubleCheck.provider(com.bitmovin.player.core.metrics.MetricsBufferFactory.create());
            // The widest track-level binding. It takes both bridges, the merged bridge, filter,
            // audio and video observers, reporter, validator, license service, metrics buffer,
            // quality observer, track store and event handler. Every one of these must be assigned
            // above or in initPlaylistSupport before this line runs.
            playbackTrackCoordinatorProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackTrackCoordinatorFactory.create(
                    playlistStoreProvider, playerComponent.rendererProvider, trackProcessorProvider,
                    playerComponent.eventEmitterProvider, playerComponent.playerInfoProvider, sourceTrackBridgeProvider,
                    sourceTrackFilterProvider, trackBridgeProvider, audioTrackObserverProvider,
                    videoTrackObserverProvider, trackStateReporterProvider, trackValidatorProvider,
                    licenseServiceProvider, metricsBufferProvider, trackQualityObserverProvider, trackStoreProvider,
                    trackEventHandlerProvider));
            // Depends on playbackTrackCoordinatorProvider from the previous statement and on
            // playbackCoordinatorProvider and trackManagerProvider from initPlaylistSupport.
            trackCoordinatorProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackCoordinatorFactory.create(
                    playlistStoreProvider, playerComponent.eventEmitterProvider, playlistEventEmitterProvider,
                    qualityManagerProvider, transitionHandlerProvider, playbackCoordinatorProvider,
                    trackManagerProvider, playbackTrackCoordinatorProvider, playerComponent.contextHandlerProvider));
            subtitleTrackObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleTrackObserverFactory.create(
                    timelineScopeProvider, playlistStoreProvider, trackProcessorProvider));
            manifestTrackObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestTrackObserverFactory.create(
                    timelineScopeProvider, playlistStoreProvider, trackProcessorProvider));
            // Top of the playlist graph, returned by playlistController(). Wiring here only passes
            // providers. The controller itself is built on the first get(), and DoubleCheck then
            // keeps that one instance for this playlist.
            playlistControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaylistControllerFactory.create(
                    playlistConfigProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playlistStateProvider, playlistEventEmitterProvider, playbackConfiguratorProvider,
                    playbackCoordinatorProvider, vrControllerProvider, qualityControllerProvider,
                    playbackErrorHandlerProvider, playbackStateMachineProvider, sourceEventHandlerProvider,
                    qualityManagerProvider, mediaStateObserverProvider, mediaDownloaderProvider,
                    liveControllerProvider, captionControllerProvider, drmControllerProvider,
                    subtitleControllerProvider, sourceFilterHandlerProvider, playbackSourceSwitcherProvider,
                    playerComponent.trackObserverProvider, trackManagerProvider, playbackTrackCoordinatorProvider,
                    trackCoordinatorProvider, subtitleTrackObserverProvider, manifestTrackObserverProvider));
            // The offline manager reads the registry, validator, store, timeline scope and
            // transition handler of this playlist. It is assigned here because
            // advertisingApiProvider in initPlaylistListeners consumes it.
            offlineManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.offline.OfflineManagerFactory.create(
                    playerComponent.eventEmitterProvider, sourceRegistryProvider, sourceValidatorProvider,
                    playlistStoreProvider, timelineScopeProvider, transitionHandlerProvider,
                    playerComponent.mainHandlerProvider, playerComponent.configProvider));
        }

        private void initPlaylistListeners(PlaylistModule playlistModule, PlaylistConfig config) {
            // Wires the ad, interstitial, render-queue and retry bindings. The scheduler takes the
            // playlist store, player emitter, source validator and transition handler from earlier
            // steps.
            adSchedulerProvider = DoubleCheck.provider(com.bitmovin.player.core.advertising.AdSchedulerFactory.create(
                    playlistStoreProvider, playerComponent.eventEmitterProvider, sourceValidatorProvider,
                    transitionHandlerProvider));
            // The ad cache reuses this playlist's single thumbnail cache. The ad manager, surface
            // controller, event bridge and thumbnail listener receive that same cache.
            adCacheProvider = DoubleCheck.provider(com.bitmovin.player.core.advertising.AdCacheFactory.create(
                    thumbnailCacheProvider, playerComponent.eventEmitterProvider));
            adLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.advertising.AdLoaderFactory.create(
                    adCacheProvider, playerComponent.userAgentProvider));
            // The ad manager takes the scheduler and loader built in the two statements above, and
            // outputServiceProvider from initPlaylistSupport.
            adManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.advertising.AdManagerFactory.create(
                    timelineScopeProvider, sourceRegistryProvider, playerComponent.eventEmitterProvider,
                    adSchedulerProvider, playlistStoreProvider, outputServiceProvider, thumbnailCacheProvider,
                    playerComponent.configProvider, adLoaderProvider));
            // Not wrapped in DoubleCheck, so this class adds no caching. Whether repeated get()
            // calls return the same object is up to the factory and the PlaylistModule it reads.
            adModuleConfigProvider = com.bitmovin.player.core.module.AdModuleConfigFactory.create(playlistModule);
            // The interstitial device sits on the player's device service, and the interstitial
            // manager on the next statement is built over it.
            interstitialDeviceProvider = DoubleCheck.provider(com.bitmovin.player.core.interstitial.InterstitialDeviceFactory.create(
                    playerComponent.deviceServiceProvider, playerComponent.eventEmitterProvider));
            interstitialManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.interstitial.InterstitialManagerFactory.create(
                    timelineScopeProvider, sourceRegistryProvider, playerComponent.eventEmitterProvider,
                    interstitialDeviceProvider));
            // Aggregates the offline, ad and interstitial managers with the ad module config.
            // ListenerComponentImpl reads this field for its ad listener, player listener and
            // listener registry, so it must be assigned before any listener graph is created.
            advertisingApiProvider = DoubleCheck.provider(com.bitmovin.player.core.api.AdvertisingApiFactory.create(
                    playerComponent.eventEmitterProvider, offlineManagerProvider, adManagerProvider,
                    adModuleConfigProvider, interstitialManagerProvider));
            // The render queue takes no inputs. Every source of this playlist shares it for
            // bandwidth estimation, download queueing and latency control.
            renderQueueProvider = DoubleCheck.provider(com.bitmovin.player.core.render.RenderQueueFactory.create());
            // The latency clock takes no inputs. It is used here only as the basis of the retry
            // policy on the next statement.
            latencyClockProvider = DoubleCheck.provider(com.bitmovin.player.core.latency.LatencyClockFactory.create());
            // The retry policy is built over the latency clock above. The latency controller of
            // every source in this playlist reuses this one per-playlist policy.
            retryPolicyProvider = DoubleCheck.provider(com.bitmovin.player.core.retry.RetryPolicyFactory.create(
                    latencyClockProvider));
        }

        private void initPlaylistCore(PlaylistModule playlistModule, PlaylistConfig config) {
            // Runs first because everything else here builds on these bindings. InstanceFactory
            // wraps the config as given, and since the factory already rejected null, every get()
            // returns that same object.
            playlistConfigProvider = InstanceFactory.create(config);
            // Options combine the player-wide config with this playlist's config. The playlist
            // store on the next statement is built from them on top of the player store.
            playlistOptionsProvider = DoubleCheck.provider(com.bitmovin.player.core.module.PlaylistOptionsFactory.create(
                    playerComponent.configProvider, playlistConfigProvider));
            playlistStoreProvider = DoubleCheck.provider(com.bitmovin.player.core.store.PlaylistStoreFactory.create(
                    playerComponent.storeProvider, playlistOptionsProvider));
            // Playlist state reads the player emitter, the playlist store and both configs.
            // playlistState() returns this single cached object.
            playlistStateProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaylistStateFactory.create(
                    playerComponent.eventEmitterProvider, playlistStoreProvider, playlistConfigProvider,
                    playerComponent.configProvider));
            // The playlist event emitter depends on the state, so the state must be assigned
            // first. Most playlist and source bindings after this line take this emitter.
            playlistEventEmitterProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaylistEventEmitterFactory.create(
                    playlistStoreProvider, playlistStateProvider));
            // The config service works on the player store rather than the playlist store, and
            // publishes through the playlist emitter.
            playlistConfigServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.config.PlaylistConfigServiceFactory.create(
                    playerComponent.storeProvider, playlistEventEmitterProvider));
            configUpdaterProvider = DoubleCheck.provider(com.bitmovin.player.core.config.ConfigUpdaterFactory.create(
                    playlistEventEmitterProvider));
            // The configurator needs the config service and config updater from the two statements
            // above, plus the player's config, repository, validator, request handler and cache
            // manager providers.
            playbackConfiguratorProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackConfiguratorFactory.create(
                    playerComponent.eventEmitterProvider, playerComponent.configProvider, playlistEventEmitterProvider,
                    playerComponent.configRepositoryProvider, playlistConfigServiceProvider,
                    playerComponent.configValidatorProvider, configUpdaterProvider,
                    playerComponent.requestHandlerProvider, playerComponent.cacheManagerProvider));
            // The timeline scope derives from the player scope. Each source scope is in turn
            // created from this one in SourceComponentImpl.
            timelineScopeProvider = DoubleCheck.provider(com.bitmovin.player.core.timeline.TimelineScopeFactory.create(
                    playerComponent.scopeProvider));
            // The source loader reads the player's renderSchedulerProvider, which is assigned in
            // the player's last init step. It therefore relies on the player constructor having
            // completed.
            sourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceLoaderFactory.create(
                    playlistStoreProvider, playerComponent.requestHandlerProvider,
                    playerComponent.renderSchedulerProvider, timelineScopeProvider, playerComponent.configProvider,
                    playlistEventEmitterProvider));
            // The media event source and the translator on the next statement form a chain from
            // the playlist emitter into the source registry.
            mediaEventSourceProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaEventSourceFactory.create(
                    playlistEventEmitterProvider));
            sourceEventTranslatorProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceEventTranslatorFactory.create(
                    mediaEventSourceProvider));
            sourceRequesterProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceRequesterFactory.create(
                    playerComponent.requestHandlerProvider));
            // The registry takes the loader, translator and requester assigned just above. The
            // active source, transition handler, offline manager, ad and interstitial managers and
            // license service all read it.
            sourceRegistryProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceRegistryFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playerComponent.playerInfoProvider, playerComponent.requestHandlerProvider, sourceLoaderProvider,
                    sourceEventTranslatorProvider, sourceRequesterProvider, playlistEventEmitterProvider));
            sourceValidatorProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceValidatorFactory.create(
                    playlistStoreProvider, playlistEventEmitterProvider, playerComponent.requestHandlerProvider));
            sourceErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceErrorHandlerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.configProvider,
                    playerComponent.eventEmitterProvider));
            // The active source depends on the registry from the previous statement. The
            // transitioner and the source switcher take it.
            activeSourceProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.ActiveSourceFactory.create(
                    playlistStoreProvider, playlistEventEmitterProvider, sourceRegistryProvider));
            sourceSelectorProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceSelectorFactory.create(
                    playlistStoreProvider));
            // The transitioner needs both activeSource and sourceSelector, so these two must
            // precede it.
            playlistTransitionerProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaylistTransitionerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playerComponent.playerInfoProvider, playerComponent.requestHandlerProvider,
                    playlistEventEmitterProvider, activeSourceProvider, sourceSelectorProvider));
            // Combines the transitioner and the registry. Several services in later steps take it,
            // among them the state machine, ad scheduler and offline manager.
            transitionHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.TransitionHandlerFactory.create(
                    playlistTransitionerProvider, sourceRegistryProvider));
            subtitleLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleLoaderFactory.create(
                    playlistStoreProvider, playerComponent.eventEmitterProvider, playerComponent.requestHandlerProvider));
            // The audio and video track loaders are built from player-level providers and the
            // playlist emitter only. The playback coordinator in initPlaylistSupport takes them.
            audioTrackLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioTrackLoaderFactory.create(
                    playerComponent.eventEmitterProvider, playerComponent.renderContextProvider,
                    playlistEventEmitterProvider, playerComponent.playerInfoProvider,
                    playerComponent.requestHandlerProvider, playerComponent.configRepositoryProvider,
                    playerComponent.mainHandlerProvider));
            videoTrackLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.video.VideoTrackLoaderFactory.create(
                    playerComponent.eventEmitterProvider, playlistEventEmitterProvider,
                    playerComponent.playerInfoProvider, playerComponent.requestHandlerProvider,
                    playerComponent.configRepositoryProvider, playerComponent.mainHandlerProvider));
            // No inputs, so there is one thumbnail cache per playlist, shared by the surface
            // controller, event bridge, ad cache, ad manager and thumbnail listener.
            thumbnailCacheProvider = DoubleCheck.provider(com.bitmovin.player.core.thumbnail.ThumbnailCacheFactory.create());
            // The output config is derived from the player config alone. initPlaylistSupport
            // builds the output controller on it, so this line must run before that method.
            outputConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.module.OutputConfigFactory.create(
                    playerComponent.configProvider));
        }

        private void initPlaylistSupport(PlaylistModule playlistModule, PlaylistConfig config) {
            // Second step: output and surface control, the event bridge and forwarder, playback
            // coordination and the track pipeline. The output chain runs config, then controller
            // over config, then service over controller.
            outputControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.output.OutputControllerFactory.create(
                    outputConfigProvider));
            outputServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.module.OutputServiceFactory.create(
                    outputControllerProvider));
            surfaceControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.surface.SurfaceControllerFactory.create(
                    timelineScopeProvider, outputServiceProvider, thumbnailCacheProvider));
            // A plain provider, not DoubleCheck, so every get() returns a new
            // ListenerComponentFactory, and each create() on it builds a separate listener graph.
            // It reads playlistComponent only inside get(), after the field has been set.
            listenerComponentFactoryProvider = new Provider<ListenerComponent.Factory>() {
                @Override
                public ListenerComponent.Factory get() {
                    return new ListenerComponentFactory(playerComponent, playlistComponent);
                }
            };
            // The event bridge receives the listener factory provider itself rather than a
            // factory, so a listener graph comes into being only when get() is called on it.
            // Source lifecycle event sources later read this same bridge.
            playerEventBridgeProvider = DoubleCheck.provider(com.bitmovin.player.core.api.PlayerEventBridgeFactory.create(
                    playerComponent.eventEmitterProvider, playerComponent.configProvider,
                    playerComponent.mainSchedulerProvider, thumbnailCacheProvider, surfaceControllerProvider,
                    listenerComponentFactoryProvider, playerComponent.deviceInfoProvider));
            // The forwarder links the timeline scope and playlist store to the event bridge from
            // the previous statement.
            eventForwarderProvider = DoubleCheck.provider(com.bitmovin.player.core.api.EventForwarderFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerEventBridgeProvider));
            audioRendererProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioRendererFactory.create(
                    playerComponent.networkServiceProvider, playerComponent.renderSchedulerProvider));
            // The playback requester takes sourceRequesterProvider from initPlaylistCore. The
            // casting service on the next statement takes the requester.
            playbackRequesterProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackRequesterFactory.create(
                    timelineScopeProvider, playerComponent.requestHandlerProvider, playerComponent.eventEmitterProvider,
                    playlistEventEmitterProvider, sourceRequesterProvider));
            castingServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.casting.CastingServiceFactory.create(
                    playlistEventEmitterProvider, playerComponent.cacheServiceProvider,
                    playerComponent.requestHandlerProvider, playbackRequesterProvider,
                    playerComponent.playbackCacheProvider));
            // The time service reads the player's clock, store and playback cache together with
            // the playlist emitter.
            timeServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.time.TimeServiceFactory.create(
                    playerComponent.configProvider, playerComponent.storeProvider, playerComponent.playbackCacheProvider,
                    playlistEventEmitterProvider, playerComponent.clockProvider));
            licenseServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.license.LicenseServiceFactory.create(
                    sourceRegistryProvider));
            metricsServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.metrics.MetricsServiceFactory.create(
                    playerComponent.eventEmitterProvider, playlistEventEmitterProvider,
                    playerComponent.bufferMonitorProvider, playerComponent.metricsReporterProvider,
                    playerComponent.metricsCollectorProvider));
            // The playback coordinator gathers the loaders, bridge, forwarder, audio renderer,
            // casting, time, license and metrics services built above in this method. Those
            // statements must stay before it.
            playbackCoordinatorProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackCoordinatorFactory.create(
                    playlistStoreProvider, playerComponent.eventEmitterProvider, playerComponent.playerInfoProvider,
                    sourceRegistryProvider, sourceValidatorProvider, sourceErrorHandlerProvider,
                    transitionHandlerProvider, subtitleLoaderProvider, audioTrackLoaderProvider,
                    videoTrackLoaderProvider, playerEventBridgeProvider, eventForwarderProvider, audioRendererProvider,
                    castingServiceProvider, timeServiceProvider, licenseServiceProvider, metricsServiceProvider,
                    playerComponent.metricsReporterProvider, playerComponent.configRepositoryProvider,
                    playerComponent.requestHandlerProvider));
            // The VR controller reads the caller's PlayerCallback through playerCallbackProvider,
            // along with audio manager, playback timer and render scheduler from the player.
            vrControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.vr.VrControllerFactory.create(
                    timelineScopeProvider, playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playerComponent.playerCallbackProvider, playerComponent.playerInfoProvider,
                    playerComponent.audioManagerProvider, playerComponent.playbackTimerProvider,
                    playerComponent.renderSchedulerProvider));
            qualityControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.quality.QualityControllerFactory.create(
                    playlistStoreProvider, playerComponent.requestHandlerProvider, playerComponent.eventEmitterProvider,
                    playlistEventEmitterProvider));
            playbackErrorHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackErrorHandlerFactory.create(
                    playlistStoreProvider, playerComponent.eventEmitterProvider, playerComponent.requestHandlerProvider));
            // Track pipeline order: renderer, store, manager, quality observer, state merger,
            // event handler, processor, then the two bridges. Each statement takes providers from
            // the ones before it.
            trackRendererProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackRendererFactory.create(
                    playerComponent.renderTargetProvider, timelineScopeProvider, playerComponent.eventEmitterProvider));
            trackStoreProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackStoreFactory.create(
                    playerComponent.rendererProvider, playlistEventEmitterProvider, playerComponent.storeProvider,
                    timelineScopeProvider));
            trackManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackManagerFactory.create(
                    playerComponent.configProvider, playerComponent.renderTargetProvider, playlistEventEmitterProvider,
                    playerComponent.rendererProvider, trackRendererProvider, trackStoreProvider));
            // The quality observer is built over qualityControllerProvider, assigned a few
            // statements earlier. Source controllers also read this field.
            trackQualityObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackQualityObserverFactory.create(
                    playerComponent.eventEmitterProvider, qualityControllerProvider));
            trackStateMergerProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackStateMergerFactory.create(
                    trackStoreProvider, trackQualityObserverProvider));
            trackEventHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackEventHandlerFactory.create(
                    playerComponent.rendererProvider, trackStateMergerProvider, playerComponent.contextHandlerProvider,
                    playerComponent.eventEmitterProvider, playerComponent.mainHandlerProvider));
            // The processor needs the event handler and track store. Both bridges then take it,
            // and in initPlaylistServices so do the filter and the audio, video, subtitle and
            // manifest observers.
            trackProcessorProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackProcessorFactory.create(
                    playerComponent.rendererProvider, playerComponent.mainHandlerProvider,
                    playerComponent.eventEmitterProvider, playlistEventEmitterProvider, trackEventHandlerProvider,
                    trackStoreProvider));
            // The playback bridge also takes the track manager. Together with the source bridge on
            // the next statement, it is merged into trackBridgeProvider in initPlaylistServices.
            playbackTrackBridgeProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackTrackBridgeFactory.create(
                    playlistStoreProvider, playlistEventEmitterProvider, trackManagerProvider,
                    playerComponent.rendererProvider, trackProcessorProvider, playerComponent.mainHandlerProvider,
                    playerComponent.eventEmitterProvider, playerComponent.playerInfoProvider));
            sourceTrackBridgeProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceTrackBridgeFactory.create(
                    trackProcessorProvider, playerComponent.eventEmitterProvider, playerComponent.playerInfoProvider));
        }

        /**
         * The cast is needed because the fields are raw Provider. The first call builds the
         * controller and its dependency tree, and later calls return the cached one.
         */
        @Override
        public PlaylistController playlistController() {
            return (PlaylistController) playlistControllerProvider.get();
        }

        /**
         * Returns a new factory on each call. All such factories share this playlist and its
         * player, so sources created through any of them share the playlist-level singletons.
         */
        @Override
        public SourceComponent.Factory sourceComponentFactory() {
            return new SourceComponentFactory(playerComponent, playlistComponent);
        }

        /**
         * The same cached object that the playlist emitter, controller and configurator were built
         * with.
         */
        @Override
        public PlaylistState playlistState() {
            return (PlaylistState) playlistStateProvider.get();
        }
    }

    /**
     * Player-wide scope. It holds the bindings shared by every playlist, source and listener graph
     * created under this player. Apart from the instance bindings for the constructor arguments,
     * each binding is cached once on first use through DoubleCheck.
     */
    private static final class PlayerComponentImpl implements PlayerComponent {
        /**
         * Lets playlistComponentFactory() hand this component to child factories.
         */
        private final PlayerComponentImpl playerComponent = this;
        /**
         * Raw, package-private provider fields read directly by the three child component classes.
         * Child scopes therefore depend on these exact names and on their being assigned by the
         * end of the constructor.
         */
        Provider configProvider;
        Provider contextProvider;
        Provider appContextProvider;
        Provider mainHandlerProvider;
        Provider eventEmitterProvider;
        Provider storeReducerProvider;
        Provider initialStateProvider;
        Provider storeProvider;
        Provider playerInfoProvider;
        Provider cacheDirectoryProvider;
        Provider cacheManagerProvider;
        Provider cacheServiceProvider;
        Provider dispatcherSetProvider;
        Provider scopeProvider;
        Provider playerCallbackProvider;
        Provider playbackTimerProvider;
        Provider sessionManagerProvider;
        Provider mediaStateProvider;
        Provider configValidatorProvider;
        Provider configRepositoryProvider;
        Provider httpClientProvider;
        Provider connectionPoolProvider;
        Provider connectionManagerProvider;
        Provider networkServiceProvider;
        Provider userAgentProvider;
        Provider clockProvider;
        Provider networkSettingsProvider;
        Provider requestHandlerProvider;
        Provider dispatchQueueProvider;
        Provider dispatcherProvider;
        Provider playbackServiceProvider;
        Provider adsRegistryProvider;
        Provider bufferMonitorProvider;
        Provider metricsClockProvider;
        Provider metricsCollectorProvider;
        Provider metricsReporterProvider;
        Provider qualityObserverProvider;
        Provider licenseObserverProvider;
        Provider mainSchedulerProvider;
        Provider apiEventBridgeProvider;
        Provider playerApiProvider;
        Provider deviceInfoProvider;
        Provider renderTargetProvider;
        Provider rendererProvider;
        Provider trackServiceProvider;
        Provider trackObserverProvider;
        Provider contextHandlerProvider;
        Provider trackSelectorProvider;
        Provider trackControllerProvider;
        Provider overlayRegistryProvider;
        Provider adsManagerProvider;
        Provider seekServiceProvider;
        Provider playerProvider;
        Provider renderSchedulerProvider;
        Provider renderContextProvider;
        Provider playbackCacheProvider;
        Provider audioManagerProvider;
        Provider deviceServiceProvider;
        Provider displayManagerProvider;
        Provider analyticsDispatcherProvider;

        PlayerComponentImpl(ContextModule contextModule, CoreModule coreModule, Context context, PlayerConfig config,
                PlayerCallback playerCallback, NetworkSettings networkSettings) {
            // initCoreBindings must run first because the later steps read its context, store,
            // scope, emitter, config repository and network providers. initExtraBindings in turn
            // reads the ads registry, dispatcher, metrics and track providers from
            // initPlaybackBindings.
            initCoreBindings(contextModule, coreModule, context, config, playerCallback, networkSettings);
            initPlaybackBindings(contextModule, coreModule, context, config, playerCallback, networkSettings);
            initExtraBindings(contextModule, coreModule, context, config, playerCallback, networkSettings);
        }

        private void initPlaybackBindings(ContextModule contextModule, CoreModule coreModule, Context context,
                PlayerConfig config, PlayerCallback playerCallback, NetworkSettings networkSettings) {
            clockProvider = DoubleCheck.provider(com.bitmovin.player.core.time.ClockFactory.create());
            // Wraps the caller's network settings. It is read only by the request handler on the
            // next statement.
            networkSettingsProvider = InstanceFactory.create(networkSettings);
            // The request handler combines context, store, scope, emitter, config repository, HTTP
            // client, connection manager, network service, user agent, clock and settings. All of
            // these come from initCoreBindings except the clock and settings assigned just above.
            requestHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.network.RequestHandlerFactory.create(
                    contextProvider, storeProvider, scopeProvider, eventEmitterProvider, configRepositoryProvider,
                    httpClientProvider, connectionManagerProvider, networkServiceProvider, userAgentProvider,
                    clockProvider, networkSettingsProvider));
            dispatchQueueProvider = DoubleCheck.provider(com.bitmovin.player.core.dispatch.DispatchQueueFactory.create());
            // The dispatcher needs the dispatch queue from the previous line. The analytics
            // dispatcher and the Player object later take it.
            dispatcherProvider = DoubleCheck.provider(com.bitmovin.player.core.dispatch.DispatcherFactory.create(
                    eventEmitterProvider, playerInfoProvider, dispatchQueueProvider));
            playbackServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackServiceFactory.create(
                    scopeProvider, storeProvider, eventEmitterProvider, requestHandlerProvider));
            adsRegistryProvider = DoubleCheck.provider(com.bitmovin.player.core.ads.AdsRegistryFactory.create());
            bufferMonitorProvider = DoubleCheck.provider(com.bitmovin.player.core.buffer.BufferMonitorFactory.create(
                    contextProvider, eventEmitterProvider));
            metricsClockProvider = DoubleCheck.provider(com.bitmovin.player.core.module.MetricsClockFactory.create());
            // Metrics chain: clock, then a collector over the clock, then a reporter over the
            // emitter, buffer monitor and collector. This order must be kept because each
            // statement reads the previous ones.
            metricsCollectorProvider = DoubleCheck.provider(com.bitmovin.player.core.metrics.MetricsCollectorFactory.create(
                    metricsClockProvider));
            metricsReporterProvider = DoubleCheck.provider(com.bitmovin.player.core.metrics.MetricsReporterFactory.create(
                    eventEmitterProvider, bufferMonitorProvider, metricsCollectorProvider));
            qualityObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.quality.QualityObserverFactory.create(
                    eventEmitterProvider));
            licenseObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.license.LicenseObserverFactory.create(
                    eventEmitterProvider));
            mainSchedulerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.MainSchedulerFactory.create());
            apiEventBridgeProvider = DoubleCheck.provider(com.bitmovin.player.core.api.ApiEventBridgeFactory.create(
                    eventEmitterProvider));
            // The player API combines context, config and store with the API event bridge from the
            // statement above. Listener graphs read this field for most of their bindings.
            playerApiProvider = DoubleCheck.provider(com.bitmovin.player.core.module.PlayerApiFactory.create(
                    contextProvider, configProvider, storeProvider, apiEventBridgeProvider));
            // Device info comes from the CoreModule passed to the constructor.
            deviceInfoProvider = DoubleCheck.provider(com.bitmovin.player.core.module.DeviceInfoFactory.create(coreModule));
            renderTargetProvider = DoubleCheck.provider(com.bitmovin.player.core.render.RenderTargetFactory.create());
            // The renderer needs the render target from the line above. The track service, track
            // controller and playlist track bindings read it.
            rendererProvider = DoubleCheck.provider(com.bitmovin.player.core.module.RendererFactory.create(
                    renderTargetProvider, contextProvider));
            trackServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackServiceFactory.create(
                    scopeProvider, storeProvider, eventEmitterProvider, rendererProvider));
            trackObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackObserverFactory.create(
                    mainHandlerProvider, eventEmitterProvider));
            // The context handler depends only on the main handler. The track selector below and
            // the playlist track coordinator and event handler take it.
            contextHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.context.ContextHandlerFactory.create(
                    mainHandlerProvider));
            trackSelectorProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackSelectorFactory.create(
                    storeProvider, eventEmitterProvider, contextHandlerProvider));
            // The track controller sits on the renderer and selector. Both are assigned above, so
            // this statement must stay after them.
            trackControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.track.TrackControllerFactory.create(
                    rendererProvider, trackSelectorProvider));
            overlayRegistryProvider = DoubleCheck.provider(com.bitmovin.player.core.overlay.OverlayRegistryFactory.create());
        }

        private void initExtraBindings(ContextModule contextModule, CoreModule coreModule, Context context,
                PlayerConfig config, PlayerCallback playerCallback, NetworkSettings networkSettings) {
            // Last step: ads, seek, the Player object itself, render scheduling and context,
            // playback cache, audio and display managers, and analytics dispatch. The ads manager
            // uses the overlay registry from the end of the previous step.
            adsManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.ads.AdsManagerFactory.create(
                    adsRegistryProvider, contextProvider, playerInfoProvider, eventEmitterProvider,
                    overlayRegistryProvider));
            // The seek service depends on adsManagerProvider from the statement above.
            seekServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.seek.SeekServiceFactory.create(
                    scopeProvider, eventEmitterProvider, adsManagerProvider, requestHandlerProvider,
                    renderTargetProvider));
            // The Player object returned by getPlayer(). Its factory receives providers from all
            // three steps, so this statement must run after both earlier init methods.
            playerProvider = DoubleCheck.provider(com.bitmovin.player.core.player.PlayerFactory.create(
                    configProvider, mainHandlerProvider, eventEmitterProvider, storeProvider, playerInfoProvider,
                    cacheServiceProvider, sessionManagerProvider, mediaStateProvider, requestHandlerProvider,
                    dispatcherProvider, playbackServiceProvider, adsRegistryProvider, metricsReporterProvider,
                    qualityObserverProvider, licenseObserverProvider, mainSchedulerProvider, playerApiProvider,
                    deviceInfoProvider, trackServiceProvider, trackObserverProvider, trackControllerProvider,
                    seekServiceProvider, dispatcherSetProvider));
            // Render scheduler and render context are player-wide, yet playlist loaders, the audio
            // renderer and the VR controller read them, as do source bandwidth and latency
            // bindings.
            renderSchedulerProvider = DoubleCheck.provider(com.bitmovin.player.core.render.RenderSchedulerFactory.create());
            renderContextProvider = DoubleCheck.provider(com.bitmovin.player.core.render.RenderContextFactory.create(
                    contextProvider));
            // The playback cache is built over the shared cache manager. The casting and time
            // services of each playlist read it.
            playbackCacheProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackCacheFactory.create(
                    cacheManagerProvider));
            // Audio and display managers come from the ContextModule and the raw context. The
            // display manager feeds each source's latency monitor.
            audioManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.AudioManagerFactory.create(
                    contextModule, contextProvider));
            deviceServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.device.DeviceServiceFactory.create(
                    contextProvider, configProvider, userAgentProvider));
            displayManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.DisplayManagerFactory.create(
                    contextModule, contextProvider));
            analyticsDispatcherProvider = DoubleCheck.provider(com.bitmovin.player.core.analytics.AnalyticsDispatcherFactory.create(
                    dispatcherProvider));
        }

        /**
         * The first call builds the Player and everything it reaches through DoubleCheck. Later
         * calls return the same instance for this component.
         */
        @Override
        public Player getPlayer() {
            return (Player) playerProvider.get();
        }

        private void initCoreBindings(ContextModule contextModule, CoreModule coreModule, Context context,
                PlayerConfig config, PlayerCallback playerCallback, NetworkSettings networkSettings) {
            // First step: instance bindings for the four constructor arguments, then the context,
            // store, cache, scope, session, config and network bindings that all later steps rely
            // on. Instance bindings hand back the exact objects given to create().
            configProvider = InstanceFactory.create(config);
            contextProvider = InstanceFactory.create(context);
            appContextProvider = DoubleCheck.provider(com.bitmovin.player.core.module.AppContextFactory.create(
                    contextModule, contextProvider));
            // The main handler is built from the application context, which the ContextModule
            // derives from the raw context. The event emitter on the next statement takes the main
            // handler.
            mainHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.MainHandlerFactory.create(
                    contextModule, appContextProvider));
            eventEmitterProvider = DoubleCheck.provider(com.bitmovin.player.core.context.EventEmitterFactory.create(
                    mainHandlerProvider));
            storeReducerProvider = DoubleCheck.provider(com.bitmovin.player.core.store.StoreReducerFactory.create());
            initialStateProvider = DoubleCheck.provider(com.bitmovin.player.core.module.InitialStateFactory.create(
                    configProvider));
            // The store needs its reducer and an initial state derived from config, so both are
            // assigned first. Each playlist store is built on top of this one.
            storeProvider = DoubleCheck.provider(com.bitmovin.player.core.store.StoreFactory.create(
                    storeReducerProvider, initialStateProvider));
            playerInfoProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlayerInfoFactory.create(
                    contextProvider, configProvider));
            cacheDirectoryProvider = DoubleCheck.provider(com.bitmovin.player.core.cache.CacheDirectoryFactory.create(
                    contextProvider));
            // Cache chain: directory from context, manager over directory, then service over
            // manager and emitter. Source caches and the playback cache reuse this same manager.
            cacheManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.cache.CacheManagerFactory.create(
                    cacheDirectoryProvider));
            cacheServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.cache.CacheServiceFactory.create(
                    cacheManagerProvider, eventEmitterProvider));
            dispatcherSetProvider = DoubleCheck.provider(com.bitmovin.player.core.module.DispatcherSetFactory.create());
            // The scope is built from the dispatcher set. The playlist timeline scope, playback
            // timer, session manager and several services derive from it.
            scopeProvider = DoubleCheck.provider(com.bitmovin.player.core.module.ScopeFactory.create(
                    dispatcherSetProvider));
            playerCallbackProvider = InstanceFactory.create(playerCallback);
            playbackTimerProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.PlaybackTimerFactory.create(
                    scopeProvider));
            // The session manager reads playerCallbackProvider and playbackTimerProvider, both
            // assigned in the two preceding statements.
            sessionManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.session.SessionManagerFactory.create(
                    scopeProvider, eventEmitterProvider, playerCallbackProvider, playerInfoProvider,
                    cacheServiceProvider, playbackTimerProvider));
            mediaStateProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaStateFactory.create(
                    storeProvider));
            configValidatorProvider = DoubleCheck.provider(com.bitmovin.player.core.config.ConfigValidatorFactory.create(
                    configProvider));
            // The config repository takes the validator from the line above. The playlist
            // configurator, track loaders and source config handlers read it.
            configRepositoryProvider = DoubleCheck.provider(com.bitmovin.player.core.config.ConfigRepositoryFactory.create(
                    contextProvider, configValidatorProvider, configProvider));
            httpClientProvider = DoubleCheck.provider(com.bitmovin.player.core.network.HttpClientFactory.create());
            connectionPoolProvider = DoubleCheck.provider(com.bitmovin.player.core.connection.ConnectionPoolFactory.create());
            // Connection manager over the pool. The network service on the next statement takes it
            // along with the cache service.
            connectionManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.connection.ConnectionManagerFactory.create(
                    connectionPoolProvider));
            networkServiceProvider = DoubleCheck.provider(com.bitmovin.player.core.network.NetworkServiceFactory.create(
                    scopeProvider, connectionManagerProvider, cacheServiceProvider));
            // The user agent is derived from context and config. The request handler, ad loader
            // and device service read it.
            userAgentProvider = DoubleCheck.provider(com.bitmovin.player.core.module.UserAgentFactory.create(
                    contextProvider, configProvider));
        }

        /**
         * Returns a new factory per call, each bound to this player. Playlists created through
         * different factories still share all player-level singletons.
         */
        @Override
        public PlaylistComponent.Factory playlistComponentFactory() {
            return new PlaylistComponentFactory(playerComponent);
        }
    }

    /**
     * Per-listener-graph scope, created by the factory whose provider the playlist event bridge
     * receives. Its bindings are cached per instance. They combine player API, emitter, scheduler
     * and context providers with the playlist's advertising API, store, timeline scope and
     * thumbnail cache.
     */
    private static final class ListenerComponentImpl implements ListenerComponent {
        private final ListenerComponentImpl listenerComponent = this;
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;
        /**
         * Fields are assigned only in initListenerBindings. The registry, the last of them, is the
         * one exposed to callers.
         */
        Provider eventListenerStoreProvider;
        Provider adEventListenerProvider;
        Provider apiEventSourceProvider;
        Provider apiEventMapperProvider;
        Provider playerEventListenerProvider;
        Provider sourceEventListenerProvider;
        Provider sourceEventRelayProvider;
        Provider playlistEventListenerProvider;
        Provider thumbnailEventListenerProvider;
        Provider listenerRegistryProvider;

        /**
         * Cached registry for this listener graph. Another ListenerComponentImpl, even from the
         * same playlist, builds its own registry.
         */
        @Override
        public ListenerRegistry listenerRegistry() {
            return (ListenerRegistry) listenerRegistryProvider.get();
        }

        ListenerComponentImpl(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;

            // The parents are stored before wiring because every binding below reads their
            // provider fields.
            initListenerBindings();
        }

        private void initListenerBindings() {
            // The listener store uses the player's context, API and main scheduler. Only the
            // listener registry at the end of this method takes it.
            eventListenerStoreProvider = DoubleCheck.provider(com.bitmovin.player.core.module.EventListenerStoreFactory.create(
                    playerComponent.contextProvider, playerComponent.playerApiProvider,
                    playerComponent.mainSchedulerProvider));
            // Reads playlistComponent.advertisingApiProvider, which the playlist assigns in its
            // last init step. That field must therefore already be set when this component is
            // built.
            adEventListenerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.AdEventListenerFactory.create(
                    playerComponent.playerApiProvider, playerComponent.eventEmitterProvider,
                    playlistComponent.advertisingApiProvider));
            apiEventSourceProvider = DoubleCheck.provider(com.bitmovin.player.core.api.ApiEventSourceFactory.create(
                    playerComponent.eventEmitterProvider));
            // One mapper per listener graph, shared by the player, source, relay and playlist
            // listeners below.
            apiEventMapperProvider = DoubleCheck.provider(com.bitmovin.player.core.api.ApiEventMapperFactory.create(
                    playerComponent.eventEmitterProvider));
            playerEventListenerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.PlayerEventListenerFactory.create(
                    playerComponent.playerApiProvider, playerComponent.eventEmitterProvider,
                    playlistComponent.advertisingApiProvider, apiEventSourceProvider, apiEventMapperProvider));
            sourceEventListenerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.SourceEventListenerFactory.create(
                    apiEventMapperProvider));
            // The relay takes the mapper and the source listener from the two statements above.
            // The playlist listener needs both the relay and the source listener.
            sourceEventRelayProvider = DoubleCheck.provider(com.bitmovin.player.core.module.SourceEventRelayFactory.create(
                    apiEventMapperProvider, sourceEventListenerProvider));
            // The playlist listener needs the player and ad listeners, mapper, source listener and
            // relay from the lines above, plus the playlist's store and timeline scope.
            playlistEventListenerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.PlaylistEventListenerFactory.create(
                    playlistComponent.playlistStoreProvider, playerComponent.eventEmitterProvider,
                    playlistComponent.timelineScopeProvider, playerComponent.configProvider,
                    playerEventListenerProvider, adEventListenerProvider, playerComponent.mainSchedulerProvider,
                    apiEventMapperProvider, sourceEventListenerProvider, sourceEventRelayProvider));
            // The thumbnail listener reads the playlist's single thumbnail cache, the same one the
            // ad and surface bindings use.
            thumbnailEventListenerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.ThumbnailEventListenerFactory.create(
                    playerComponent.playerApiProvider, playlistComponent.thumbnailCacheProvider,
                    playerComponent.mainSchedulerProvider));
            // Gathers every listener built above plus the advertising API, so it must stay last in
            // this method.
            listenerRegistryProvider = DoubleCheck.provider(com.bitmovin.player.core.api.ListenerRegistryFactory.create(
                    playerComponent.playerApiProvider, eventListenerStoreProvider, adEventListenerProvider,
                    playerEventListenerProvider, playlistEventListenerProvider, thumbnailEventListenerProvider,
                    playlistComponent.advertisingApiProvider));
        }
    }

    /**
     * Per-source scope, created through a SourceComponentFactory from a source id, SourceContext
     * and live config. Its bindings are cached per source. They are layered on the playlist's
     * store, timeline scope, emitter, render queue and retry policy, and on the player's request
     * handler, config and caches.
     */
    private static final class SourceComponentImpl implements SourceComponent {
        private final SourceComponentImpl sourceComponent = this;
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;
        /**
         * Raw provider fields, assigned across the three init methods. sourceControllerProvider,
         * the root that callers reach, is assigned last.
         */
        Provider sourceIdProvider;
        Provider sourceStoreKeyProvider;
        Provider sourceStoreProvider;
        Provider sourceScopeProvider;
        Provider sourceContextProvider;
        Provider sourceConfigProvider;
        Provider sourceInitializerProvider;
        Provider sourceEventEmitterProvider;
        Provider drmInfoProvider;
        Provider sourceCacheProvider;
        Provider audioSourceLoaderProvider;
        Provider drmSessionPoolProvider;
        Provider subtitleSourceLoaderProvider;
        Provider videoSourceLoaderProvider;
        Provider manifestParserProvider;
        Provider manifestLoaderProvider;
        Provider drmLoaderProvider;
        Provider captionConfigProvider;
        Provider mediaSourceStateProvider;
        Provider mediaSourceControllerProvider;
        Provider drmManifestHandlerProvider;
        Provider captionLoaderProvider;
        Provider latencyConfigProvider;
        Provider latencyMonitorProvider;
        Provider segmentTimerProvider;
        Provider segmentSchedulerProvider;
        Provider segmentLoaderProvider;
        Provider bandwidthEstimatorProvider;
        Provider analyticsConfigProvider;
        Provider analyticsCollectorProvider;
        Provider latencyControllerProvider;
        Provider bufferThresholdsProvider;
        Provider bufferTargetsProvider;
        Provider bufferDurationsProvider;
        Provider bufferConfigProvider;
        Provider requestHeadersProvider;
        Provider liveConfigProvider;
        Provider requestConfigProvider;
        Provider requestInterceptorProvider;
        Provider requestExecutorProvider;
        Provider drmRequestHandlerProvider;
        Provider networkConfigProvider;
        Provider requestManagerProvider;
        Provider audioControllerProvider;
        Provider liveEdgeTrackerProvider;
        Provider liveBufferControllerProvider;
        Provider downloadQueueProvider;
        Provider downloadSchedulerProvider;
        Provider downloadExecutorProvider;
        Provider downloadManagerProvider;
        Provider sourceRequestHandlerProvider;
        Provider adsControllerProvider;
        Provider captionManagerProvider;
        Provider mediaFetcherProvider;
        Provider mediaLoaderProvider;
        Provider drmStateObserverProvider;
        Provider drmSessionManagerProvider;
        Provider audioConfigHandlerProvider;
        Provider subtitleSelectorProvider;
        Provider subtitleConfigHandlerProvider;
        Provider subtitleStateObserverProvider;
        Provider manifestSelectorProvider;
        Provider manifestUpdaterProvider;
        Provider manifestConfigHandlerProvider;
        Provider videoStateObserverProvider;
        Provider drmCoordinatorProvider;
        Provider lifecycleEventSourceProvider;
        Provider lifecycleObserverProvider;
        Provider sourceControllerProvider;

        SourceComponentImpl(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent,
                String sourceId, SourceContext sourceContext, SourceLiveConfig liveConfig) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;

            // initSourceCore must run first because the later steps read its id, store, scope,
            // config, cache, caption and latency providers. initSourceExtras then reads
            // liveConfigProvider, the request manager, buffer config and other bindings from
            // initSourceServices.
            initSourceCore(sourceId, sourceContext, liveConfig);
            initSourceServices(sourceId, sourceContext, liveConfig);
            initSourceExtras(sourceId, sourceContext, liveConfig);
        }

        private void initSourceServices(String sourceId, SourceContext sourceContext, SourceLiveConfig liveConfig) {
            // Second step: segment, bandwidth, analytics, latency, buffer, request, audio, live
            // and download bindings. The segment scheduler needs segmentTimerProvider from the
            // last line of initSourceCore.
            segmentSchedulerProvider = DoubleCheck.provider(com.bitmovin.player.core.segment.SegmentSchedulerFactory.create(
                    segmentTimerProvider));
            segmentLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.segment.SegmentLoaderFactory.create(
                    latencyMonitorProvider, segmentSchedulerProvider, sourceCacheProvider));
            // The bandwidth estimator takes the latency monitor and cache from initSourceCore and
            // the playlist render queue, so the playlist must be fully wired first.
            bandwidthEstimatorProvider = DoubleCheck.provider(com.bitmovin.player.core.bandwidth.BandwidthEstimatorFactory.create(
                    sourceScopeProvider, latencyMonitorProvider, sourceCacheProvider,
                    playlistComponent.renderQueueProvider, playerComponent.renderContextProvider));
            analyticsConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.module.AnalyticsConfigFactory.create());
            analyticsCollectorProvider = DoubleCheck.provider(com.bitmovin.player.core.analytics.AnalyticsCollectorFactory.create(
                    analyticsConfigProvider));
            // The latency controller takes the segment loader and bandwidth estimator from above,
            // plus the playlist's retry policy and render queue. Every source of a playlist
            // therefore shares one retry policy.
            latencyControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.latency.LatencyControllerFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, sourceConfigProvider,
                    playlistComponent.playlistEventEmitterProvider, playerComponent.configProvider,
                    playerComponent.requestHandlerProvider, playerComponent.renderContextProvider, sourceCacheProvider,
                    latencyConfigProvider, segmentLoaderProvider, bandwidthEstimatorProvider,
                    playlistComponent.retryPolicyProvider, playlistComponent.renderQueueProvider,
                    analyticsCollectorProvider));
            // Thresholds, targets and durations take no inputs. Besides the combined buffer
            // config, they feed the live buffer controller, download manager and live edge tracker
            // separately.
            bufferThresholdsProvider = DoubleCheck.provider(com.bitmovin.player.core.module.BufferThresholdsFactory.create());
            bufferTargetsProvider = DoubleCheck.provider(com.bitmovin.player.core.module.BufferTargetsFactory.create());
            bufferDurationsProvider = DoubleCheck.provider(com.bitmovin.player.core.module.BufferDurationsFactory.create());
            bufferConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.module.BufferConfigFactory.create(
                    bufferThresholdsProvider, bufferTargetsProvider, bufferDurationsProvider));
            requestHeadersProvider = DoubleCheck.provider(com.bitmovin.player.core.request.RequestHeadersFactory.create(
                    playerComponent.contextProvider, playerComponent.configProvider,
                    playerComponent.deviceServiceProvider));
            // The live config is wrapped here, not in initSourceCore. The request config on the
            // next statement is its first reader, so moving it below that line would pass null.
            liveConfigProvider = InstanceFactory.create(liveConfig);
            requestConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.request.RequestConfigFactory.create(
                    playerComponent.playerInfoProvider, liveConfigProvider, playerComponent.analyticsDispatcherProvider,
                    captionConfigProvider, analyticsConfigProvider, sourceConfigProvider));
            requestInterceptorProvider = DoubleCheck.provider(com.bitmovin.player.core.request.RequestInterceptorFactory.create());
            // The executor runs through the source cache, the player request handler and the
            // interceptor from the previous statement.
            requestExecutorProvider = DoubleCheck.provider(com.bitmovin.player.core.request.RequestExecutorFactory.create(
                    sourceCacheProvider, playerComponent.requestHandlerProvider, requestInterceptorProvider));
            drmRequestHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmRequestHandlerFactory.create(
                    sourceIdProvider, sourceStoreProvider, sourceConfigProvider));
            networkConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.network.NetworkConfigFactory.create(
                    playerComponent.configProvider));
            // The request manager takes the caption loader from initSourceCore and every request
            // binding above. The request timer factory is passed directly without DoubleCheck, so
            // this component adds no caching to it.
            requestManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.request.RequestManagerFactory.create(
                    sourceIdProvider, playerComponent.configProvider, playerComponent.mainHandlerProvider,
                    playlistComponent.playlistEventEmitterProvider, captionLoaderProvider, requestHeadersProvider,
                    requestConfigProvider, requestExecutorProvider, drmRequestHandlerProvider, networkConfigProvider,
                    com.bitmovin.player.core.util.RequestTimerFactory.create(), sourceStoreProvider));
            audioControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioControllerFactory.create(
                    sourceScopeProvider, sourceStoreProvider, sourceConfigProvider));
            // The live edge tracker and the live buffer controller on the next statement each take
            // a separate piece of the buffer settings built above.
            liveEdgeTrackerProvider = DoubleCheck.provider(com.bitmovin.player.core.live.LiveEdgeTrackerFactory.create(
                    sourceScopeProvider, sourceIdProvider, sourceStoreProvider, sourceConfigProvider,
                    playerComponent.requestHandlerProvider, bufferDurationsProvider));
            liveBufferControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.live.LiveBufferControllerFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, sourceConfigProvider,
                    playerComponent.requestHandlerProvider, bufferThresholdsProvider));
            // Download chain: queue over the playlist render queue, then scheduler, then executor
            // over both, then manager, which also takes bufferTargets and sourceCache.
            downloadQueueProvider = DoubleCheck.provider(com.bitmovin.player.core.download.DownloadQueueFactory.create(
                    playlistComponent.renderQueueProvider));
            downloadSchedulerProvider = DoubleCheck.provider(com.bitmovin.player.core.download.DownloadSchedulerFactory.create());
            downloadExecutorProvider = DoubleCheck.provider(com.bitmovin.player.core.download.DownloadExecutorFactory.create(
                    downloadQueueProvider, downloadSchedulerProvider));
            downloadManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.download.DownloadManagerFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, sourceConfigProvider,
                    playerComponent.requestHandlerProvider, bufferTargetsProvider, downloadExecutorProvider,
                    sourceCacheProvider));
        }

        private void initSourceExtras(String sourceId, SourceContext sourceContext, SourceLiveConfig liveConfig) {
            // Last step: request, ads, caption, media, DRM, audio, subtitle, manifest, video and
            // lifecycle bindings, ending with the source controller.
            sourceRequestHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceRequestHandlerFactory.create(
                    sourceIdProvider, sourceStoreProvider, sourceConfigProvider, playerComponent.requestHandlerProvider));
            adsControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.ads.AdsControllerFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, sourceConfigProvider,
                    playerComponent.requestHandlerProvider));
            // The caption manager reads the player-wide ads manager and the playlist store as well
            // as this source's id and config.
            captionManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.caption.CaptionManagerFactory.create(
                    sourceIdProvider, playerComponent.configProvider, playlistComponent.playlistStoreProvider,
                    playlistComponent.playlistEventEmitterProvider, playerComponent.adsManagerProvider,
                    sourceConfigProvider));
            mediaFetcherProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaFetcherFactory.create(
                    sourceIdProvider, sourceStoreProvider, playerComponent.httpClientProvider));
            // The media loader takes the fetcher from the previous statement, which reads the
            // player's shared HTTP client.
            mediaLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaLoaderFactory.create(
                    sourceStoreProvider, mediaFetcherProvider));
            drmStateObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmStateObserverFactory.create(
                    sourceIdProvider, sourceStoreProvider));
            // The DRM session manager depends on drmLoaderProvider from initSourceCore.
            drmSessionManagerProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmSessionManagerFactory.create(
                    sourceIdProvider, sourceStoreProvider, drmLoaderProvider, playerComponent.requestHandlerProvider));
            audioConfigHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioConfigHandlerFactory.create(
                    sourceStoreProvider, sourceConfigProvider, playerComponent.configRepositoryProvider,
                    sourceScopeProvider));
            subtitleSelectorProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleSelectorFactory.create(
                    sourceScopeProvider, sourceStoreProvider, sourceConfigProvider));
            subtitleConfigHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleConfigHandlerFactory.create(
                    sourceStoreProvider, sourceConfigProvider, playerComponent.configRepositoryProvider,
                    sourceScopeProvider));
            subtitleStateObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleStateObserverFactory.create(
                    sourceIdProvider, sourceStoreProvider, sourceScopeProvider));
            manifestSelectorProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestSelectorFactory.create(
                    sourceScopeProvider, sourceStoreProvider, sourceConfigProvider));
            manifestUpdaterProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestUpdaterFactory.create(
                    sourceScopeProvider, sourceStoreProvider, sourceConfigProvider));
            manifestConfigHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestConfigHandlerFactory.create(
                    sourceStoreProvider, playerComponent.configRepositoryProvider, sourceScopeProvider));
            videoStateObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.video.VideoStateObserverFactory.create(
                    sourceIdProvider, sourceStoreProvider, sourceScopeProvider));
            drmCoordinatorProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmCoordinatorFactory.create(
                    sourceIdProvider, sourceScopeProvider, playlistComponent.playlistEventEmitterProvider,
                    sourceStoreProvider, sourceConfigProvider, playerComponent.requestHandlerProvider));
            // Lifecycle events come from the playlist event bridge, so every source of a playlist
            // observes the same bridge.
            lifecycleEventSourceProvider = DoubleCheck.provider(com.bitmovin.player.core.lifecycle.LifecycleEventSourceFactory.create(
                    playlistComponent.playerEventBridgeProvider));
            // The lifecycle observer takes the event source from the previous statement. The
            // source controller is its only reader here.
            lifecycleObserverProvider = DoubleCheck.provider(com.bitmovin.player.core.lifecycle.LifecycleObserverFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, playerComponent.requestHandlerProvider,
                    playerComponent.configProvider, lifecycleEventSourceProvider));
            // Root of this scope, returned by sourceController(). It takes providers from all
            // three steps and the playlist's track quality observer, so it must remain the final
            // assignment.
            sourceControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.SourceControllerFactory.create(
                    playerComponent.requestHandlerProvider, sourceStoreProvider,
                    playlistComponent.trackQualityObserverProvider, sourceInitializerProvider, captionLoaderProvider,
                    latencyControllerProvider, bufferConfigProvider, requestManagerProvider, audioControllerProvider,
                    liveEdgeTrackerProvider, liveBufferControllerProvider, downloadManagerProvider,
                    sourceRequestHandlerProvider, adsControllerProvider, captionManagerProvider, captionConfigProvider,
                    mediaLoaderProvider, drmRequestHandlerProvider, drmStateObserverProvider,
                    drmSessionManagerProvider, audioConfigHandlerProvider, subtitleSelectorProvider,
                    subtitleConfigHandlerProvider, subtitleStateObserverProvider, manifestParserProvider,
                    manifestSelectorProvider, manifestUpdaterProvider, manifestConfigHandlerProvider,
                    videoStateObserverProvider, sourceCacheProvider, drmCoordinatorProvider, liveConfigProvider,
                    lifecycleObserverProvider));
        }

        private void initSourceCore(String sourceId, SourceContext sourceContext, SourceLiveConfig liveConfig) {
            // First step: id, store, scope, context, config, and the loader, manifest, DRM,
            // caption and latency bindings that later steps build on. The id was already
            // null-checked by the factory.
            sourceIdProvider = InstanceFactory.create(sourceId);
            sourceStoreKeyProvider = DoubleCheck.provider(com.bitmovin.player.core.store.SourceStoreKeyFactory.create(
                    sourceIdProvider));
            // The source store is built from the playlist store and the key derived from the
            // source id. Every source of one playlist therefore starts from the same playlist
            // store.
            sourceStoreProvider = DoubleCheck.provider(com.bitmovin.player.core.store.SourceStoreFactory.create(
                    playlistComponent.playlistStoreProvider, sourceStoreKeyProvider));
            // The source scope derives from the playlist timeline scope, which itself comes from
            // the player scope.
            sourceScopeProvider = DoubleCheck.provider(com.bitmovin.player.core.timeline.SourceScopeFactory.create(
                    playlistComponent.timelineScopeProvider));
            sourceContextProvider = InstanceFactory.create(sourceContext);
            // The source config is derived from the given SourceContext and the player emitter.
            // Nearly every later source binding takes it.
            sourceConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.module.SourceConfigFactory.create(
                    sourceContextProvider, playerComponent.eventEmitterProvider));
            sourceInitializerProvider = DoubleCheck.provider(com.bitmovin.player.core.source.SourceInitializerFactory.create(
                    sourceScopeProvider, sourceStoreProvider, sourceConfigProvider));
            sourceEventEmitterProvider = DoubleCheck.provider(com.bitmovin.player.core.playback.SourceEventEmitterFactory.create(
                    sourceIdProvider, sourceConfigProvider, sourceStoreProvider,
                    playlistComponent.playlistEventEmitterProvider));
            drmInfoProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmInfoFactory.create(
                    playerComponent.playerInfoProvider));
            // The source cache sits on the player cache manager, so sources in every playlist of
            // the player share that manager.
            sourceCacheProvider = DoubleCheck.provider(com.bitmovin.player.core.cache.SourceCacheFactory.create(
                    playerComponent.cacheManagerProvider, sourceConfigProvider));
            audioSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.audio.AudioSourceLoaderFactory.create(
                    sourceIdProvider, playlistComponent.playlistEventEmitterProvider, drmInfoProvider,
                    sourceCacheProvider));
            // The DRM session pool takes no inputs, giving one pool per source. Here it is read
            // only by the subtitle source loader.
            drmSessionPoolProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmSessionPoolFactory.create());
            subtitleSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.subtitle.SubtitleSourceLoaderFactory.create(
                    playerComponent.configProvider, sourceIdProvider, playlistComponent.playlistEventEmitterProvider,
                    drmSessionPoolProvider));
            videoSourceLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.video.VideoSourceLoaderFactory.create(
                    sourceIdProvider, playlistComponent.playlistEventEmitterProvider, drmInfoProvider,
                    sourceCacheProvider));
            manifestParserProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestParserFactory.create());
            // The manifest loader needs the video source loader and parser assigned above.
            manifestLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.manifest.ManifestLoaderFactory.create(
                    sourceIdProvider, playlistComponent.playlistEventEmitterProvider, videoSourceLoaderProvider,
                    sourceCacheProvider, manifestParserProvider));
            // The DRM loader takes the audio, subtitle and manifest loaders, so all three must
            // precede it.
            drmLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmLoaderFactory.create(
                    sourceIdProvider, sourceStoreProvider, audioSourceLoaderProvider, subtitleSourceLoaderProvider,
                    manifestLoaderProvider, sourceConfigProvider));
            captionConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.caption.CaptionConfigFactory.create(
                    playerComponent.playerInfoProvider));
            mediaSourceStateProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaSourceStateFactory.create(
                    sourceIdProvider, sourceStoreProvider, captionConfigProvider));
            mediaSourceControllerProvider = DoubleCheck.provider(com.bitmovin.player.core.media.MediaSourceControllerFactory.create(
                    sourceIdProvider, sourceStoreProvider, sourceScopeProvider, mediaSourceStateProvider,
                    playerComponent.requestHandlerProvider, sourceConfigProvider, playerComponent.renderTargetProvider));
            drmManifestHandlerProvider = DoubleCheck.provider(com.bitmovin.player.core.drm.DrmManifestHandlerFactory.create(
                    sourceIdProvider, sourceStoreProvider, manifestParserProvider));
            // The caption loader comes near the end of this chain. It takes the source emitter,
            // DRM loader, media source controller and DRM manifest handler, so it must follow all
            // of them.
            captionLoaderProvider = DoubleCheck.provider(com.bitmovin.player.core.caption.CaptionLoaderFactory.create(
                    sourceIdProvider, sourceScopeProvider, sourceStoreProvider, playerComponent.requestHandlerProvider,
                    sourceEventEmitterProvider, drmLoaderProvider, mediaSourceControllerProvider,
                    drmManifestHandlerProvider, playerComponent.configRepositoryProvider, sourceConfigProvider));
            latencyConfigProvider = DoubleCheck.provider(com.bitmovin.player.core.latency.LatencyConfigFactory.create());
            // The latency monitor reads the player's display manager, assigned in the player's
            // last init step.
            latencyMonitorProvider = DoubleCheck.provider(com.bitmovin.player.core.latency.LatencyMonitorFactory.create(
                    playerComponent.displayManagerProvider, sourceScopeProvider));
            segmentTimerProvider = DoubleCheck.provider(com.bitmovin.player.core.module.SegmentTimerFactory.create());
        }

        /**
         * The first call builds the source controller and its dependency tree. Later calls return
         * the cached object for this source.
         */
        @Override
        public SourceController sourceController() {
            return (SourceController) sourceControllerProvider.get();
        }
    }

    /**
     * Binds source graphs to one playlist and its player. Each create() yields an independent
     * source scope that reads shared playlist and player providers.
     */
    private static final class SourceComponentFactory implements SourceComponent.Factory {
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        @Override
        public SourceComponent create(String sourceId, SourceContext sourceContext, SourceLiveConfig liveConfig) {
            // The id, context and live config must all be non-null. A null one throws
            // NullPointerException before any source binding is wired.
            Preconditions.checkNotNull(sourceId);
            Preconditions.checkNotNull(sourceContext);
            Preconditions.checkNotNull(liveConfig);
            return new SourceComponentImpl(playerComponent, playlistComponent, sourceId, sourceContext, liveConfig);
        }

        private SourceComponentFactory(PlayerComponentImpl playerComponent, PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
        }
    }
}
