/*
 * Builds a three-level object graph for the player from Dagger provider classes: one player-wide
 * component, playlist components made from it, and source and ad-event components made from a
 * playlist. Each constructor fills raw Provider fields in dependency order, mostly wrapping
 * factories in DoubleCheck so each object is built at most once per component instance, and only
 * on its first get(). Children keep references to their parents and feed the parents' provider
 * fields into their own factories, so player-level objects are shared downward while lower-level
 * ones stay private to their component. Callers go createFactory, create,
 * playlistFactory().create, sourceFactory().create, then a root accessor such as getPlayer.
 */
package com.bitmovin.player.core.di;

import android.content.Context;

import com.bitmovin.player.api.Player;
import com.bitmovin.player.api.PlayerConfig;
import com.bitmovin.player.api.live.SourceLiveConfig;
import com.bitmovin.player.api.playlist.PlaylistConfig;
import com.bitmovin.player.core.ads.AdEventHandler;
import com.bitmovin.player.core.dispatch.SourceEventSink;
import com.bitmovin.player.core.inject.PlayerModule;
import com.bitmovin.player.core.network.InitParams;
import com.bitmovin.player.core.playback.PlayerDependencies;
import com.bitmovin.player.core.playback.PlaylistController;
import com.bitmovin.player.core.playback.PlaylistPlayer;
import com.bitmovin.player.core.playback.SourcePlayer;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

/**
 * Factory for creating Dagger-backed player component hierarchies.
 */
public abstract class PlayerComponentFactories {

    /**
     * Returns a new factory object on each call; the factory holds no state, so repeated calls
     * only cost an allocation, and no provider or component exists until its create method runs.
     */
    public static PlayerComponents.Factory createFactory() {
        return new PlayerFactoryImpl();
    }

    /**
     * Top-level factory: it validates the four caller-supplied values and hands them, with a fresh
     * module instance, to a new player component. Every create call yields an independent graph,
     * so two calls produce two players that share no memoized objects, not even the event bus or
     * the cache manager.
     */
    @SuppressWarnings({"javadoc", "unchecked", "rawtypes"})
    private static final class PlayerFactoryImpl implements PlayerComponents.Factory {

        // Builds and returns the whole player-level provider graph synchronously but constructs
        // none of the provided objects themselves; the first real instance appears only when
        // getPlayer or a child component pulls a provider.
        @Override
        public PlayerComponents create(Context appContext,
                                       PlayerConfig playerConfig,
                                       PlayerDependencies deps,
                                       InitParams sessionInit) {
            // Each argument is checked before anything is wired: Preconditions.checkNotNull throws
            // NullPointerException on null, so a null context, config, dependency set or init
            // parameters fails at this call instead of later inside some lazily built object far
            // from it.
            Preconditions.checkNotNull(appContext);
            Preconditions.checkNotNull(playerConfig);
            Preconditions.checkNotNull(deps);
            Preconditions.checkNotNull(sessionInit);
            // A fresh PlayerModule is passed in for each component, and the module-backed
            // factories for storage, event bus, connectivity and resources are bound to that
            // instance.
            return new PlayerComponentImpl(
                    new PlayerModule(),
                    appContext,
                    playerConfig,
                    deps,
                    sessionInit);
        }
    }

    /**
     * Player-level component. It owns the providers that every playlist, source and ad-event
     * component under it reuses; its constructor only wires providers, and getPlayer is the call
     * that first instantiates the player and the part of the graph its factory reaches.
     */
    @SuppressWarnings({"javadoc", "unchecked", "rawtypes"})
    private static final class PlayerComponentImpl implements PlayerComponents {

        // Each field is a raw provider, so get() returns Object and callers must cast. The fields
        // are package-private because the nested child components read them directly through their
        // parent reference (m.eventEmitter and so on), so renaming or removing one affects those
        // readers too. Each is assigned once during construction and never reassigned.
        Provider playerConfig;
        Provider contextProvider;
        Provider storage;
        Provider eventBus;
        Provider eventEmitter;
        Provider tickerProvider;
        Provider configProvider;
        Provider scheduleProvider;
        Provider sourceProvider;
        Provider cacheDirectoryProvider;
        Provider cacheStore;
        Provider cacheManager;
        Provider timestampProvider;
        Provider eventSource;
        Provider dependenciesProvider;
        Provider hostProvider;
        Provider sessionManager;
        Provider eventStore;
        Provider mediaSession;
        Provider mediaPlayback;
        Provider statsProvider;
        Provider requestQueueProvider;
        Provider idProvider;
        Provider connectionProvider;
        Provider networkStateProvider;
        Provider configAdapter;
        Provider initParamsProvider;
        Provider playerCore;
        Provider eventDispatcher;
        Provider timeProvider;
        Provider playlistHolder;
        Provider timerProvider;
        Provider requestManager;
        Provider audioProvider;
        Provider textProvider;
        Provider renderer;
        Provider networkProvider;
        Provider metadataProvider;
        Provider clockProvider;
        Provider errorHandler;
        Provider drmProvider;
        Provider configStore;
        Provider loggerProvider;
        Provider analyticsProvider;
        Provider scheduler;
        Provider threadProvider;
        Provider playbackSessionProvider;
        Provider surfaceProvider;
        Provider mediaProvider;
        Provider eventProvider;
        Provider playerProvider;
        Provider pluginRegistry;
        Provider sourceLoader;
        Provider adProvider;
        Provider playerImpl;
        Provider logProvider;
        Provider dataProvider;
        Provider sessionProvider;
        Provider connectivity;
        Provider downloadProvider;
        Provider resourceProvider;
        Provider viewProvider;
        // Self reference handed to PlaylistComponentFactory; it is the same object as this, kept
        // as a final field so every playlist receives the exact component whose memoized providers
        // they must share.
        private final PlayerComponentImpl playerComponent = this;

        PlayerComponentImpl(PlayerModule module,
                            Context context,
                            PlayerConfig config,
                            PlayerDependencies deps,
                            InitParams init) {
            // The three init steps must run in this order: a factory's create call captures the
            // provider object it is given at that moment, so a field read before it is assigned
            // would be captured as null. For example, initializeMediaProviders passes
            // this.scheduleProvider and this.eventEmitter, which only initializeCoreProviders
            // sets; swapping the calls would wire null into playerCore and others.
            initializeCoreProviders(module, context, config, deps, init);
            initializeMediaProviders(module, context, config, deps, init);
            // Runs last because playerImpl needs providers from both earlier steps, for instance
            // playlistHolder, renderer and drmProvider from the media step and cacheManager and
            // sessionManager from the core step.
            initializePlayerProviders(module, context, config, deps, init);
        }

        // Sets up the base layer: caller-supplied values, storage, the event bus and emitter, time
        // scheduling, cache, session, media session and network-state providers. Most later
        // providers, in this component and in the children, take eventEmitter, eventSource,
        // scheduleProvider or playerConfig from here.
        private void initializeCoreProviders(PlayerModule module,
                                             Context context,
                                             PlayerConfig config,
                                             PlayerDependencies deps,
                                             InitParams init) {
            // InstanceFactory wraps an already existing object; its get() returns that same object
            // every time. Dagger's InstanceFactory.create rejects null, which the checks in
            // PlayerFactoryImpl have already ruled out.
            this.playerConfig = InstanceFactory.create(config);
            this.contextProvider = InstanceFactory.create(context);
            // DoubleCheck.provider caches the first object the wrapped factory returns and hands
            // that same object back on every later get(), using a lock so concurrent first calls
            // still yield one instance. The module-built storage needs contextProvider, so that
            // line has to come first.
            this.storage = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlayerModule_ProvideStorageFactory.create(module,
                            this.contextProvider));
            // The event bus is built from storage, so storage has to be assigned first; the
            // emitter below depends on the bus in turn, forming a chain context, storage, bus,
            // emitter that is resolved lazily from the emitter's first get().
            this.eventBus = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlayerModule_ProvideEventBusFactory.create(module, this.storage));
            // eventEmitter is handed to player, playlist, source and ad-event factories alike, and
            // because it is memoized here every one of them gets the same emitter instance per
            // player.
            this.eventEmitter = DoubleCheck.provider(
                    com.bitmovin.player.core.dispatch.EventEmitter_Factory.create(this.eventBus));
            this.tickerProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.time.TickerProvider_Factory.create());
            this.configProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.ConfigProvider_Factory.create(this.playerConfig));
            // The schedule provider combines the ticker and the config wrapper set on the two
            // lines above; event storage, playerCore, the playlist store, license renewer and
            // other time-driven parts all receive it, so they share one schedule per player.
            this.scheduleProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.time.ScheduleProvider_Factory.create(this.tickerProvider,
                            this.configProvider));
            // Built from context and the raw config; playlist, source, loading and ad factories
            // further down all read it through this one shared instance.
            this.sourceProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.SourceProvider_Factory.create(this.contextProvider,
                            this.playerConfig));
            // The cache chain runs directory, store, manager: the store needs the directory
            // provider and the manager needs the store plus the emitter, so these three lines must
            // stay in this order and after eventEmitter.
            this.cacheDirectoryProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.cache.CacheDirectoryProvider_Factory.create(this.contextProvider));
            this.cacheStore = DoubleCheck.provider(
                    com.bitmovin.player.core.cache.CacheStore_Factory.create(this.cacheDirectoryProvider));
            this.cacheManager = DoubleCheck.provider(
                    com.bitmovin.player.core.cache.CacheManager_Factory.create(this.cacheStore, this.eventEmitter));
            this.timestampProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.TimestampProvider_Factory.create());
            // Timestamp first, then event source; eventSource is handed to the host, session,
            // connection, player-core, playlist-holder, ad and playlist-repository providers, so
            // it must be set before any of them.
            this.eventSource = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventSource_Factory.create(this.timestampProvider));
            // The caller's dependency set is exposed as a provider so the session manager and the
            // playlist's renderer manager can take it like any other binding.
            this.dependenciesProvider = InstanceFactory.create(deps);
            this.hostProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.HostProvider_Factory.create(this.eventSource));
            // The session manager collects six earlier providers; all six are assigned above,
            // which is what keeps this create call from capturing a null provider.
            this.sessionManager = DoubleCheck.provider(
                    com.bitmovin.player.core.session.SessionManager_Factory.create(
                            this.eventSource, this.eventEmitter,
                            this.dependenciesProvider, this.sourceProvider,
                            this.cacheManager, this.hostProvider));
            this.eventStore = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.EventStore_Factory.create(this.scheduleProvider));
            this.mediaSession = DoubleCheck.provider(
                    com.bitmovin.player.core.buffering.MediaSession_Factory.create(this.playerConfig));
            // mediaPlayback takes mediaSession, so the session line precedes it; playlist and
            // source components later reuse both through their parent reference.
            this.mediaPlayback = DoubleCheck.provider(
                    com.bitmovin.player.core.buffering.MediaPlayback_Factory.create(
                            this.contextProvider, this.mediaSession,
                            this.playerConfig));
            this.statsProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.network.StatsProvider_Factory.create());
            this.requestQueueProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.request.RequestQueueProvider_Factory.create());
            // idProvider wraps the request queue provider and is later fed to both
            // connectionProvider and playerCore.
            this.idProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.request.IdProvider_Factory.create(this.requestQueueProvider));
            this.connectionProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.network.ConnectionProvider_Factory.create(this.eventSource,
                            this.idProvider, this.cacheManager));
            // Reads context and config; it is later passed to playerCore, downloadProvider and the
            // playlist's ad request builder.
            this.networkStateProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.NetworkStateProvider_Factory.create(this.contextProvider,
                            this.playerConfig));
        }

        // Second wiring step, relying on everything from initializeCoreProviders. It builds player
        // core, time and playlist holders, rendering, DRM, analytics, threading and surface
        // providers; several of them are also referenced by child components, so their place here
        // matters for the children as well.
        private void initializeMediaProviders(PlayerModule module,
                                              Context context,
                                              PlayerConfig config,
                                              PlayerDependencies deps,
                                              InitParams init) {
            this.configAdapter = DoubleCheck.provider(
                    com.bitmovin.player.core.licensing.ConfigAdapter_Factory.create());
            // The init parameters are wrapped here rather than in the core step because
            // playerCore, the next line, is their only consumer.
            this.initParamsProvider = InstanceFactory.create(init);
            // playerCore gathers many base providers and becomes one of the most reused inputs
            // below: playlistHolder, adProvider, playerImpl and many playlist and source factories
            // take it, so all of them share this one core instance per player.
            this.playerCore = DoubleCheck.provider(
                    com.bitmovin.player.core.network.PlayerCore_Factory.create(
                            this.contextProvider, this.scheduleProvider,
                            this.eventSource, this.eventEmitter,
                            this.mediaPlayback, this.statsProvider,
                            this.idProvider, this.connectionProvider,
                            this.networkStateProvider, this.configAdapter,
                            this.initParamsProvider));
            // This player-level eventDispatcher is distinct from the eventDispatcher field of
            // EventComponentImpl; the names match but they are different providers built by
            // different factories, and only this one reaches timeProvider.
            this.eventDispatcher = DoubleCheck.provider(
                    com.bitmovin.player.core.event.EventDispatcher_Factory.create());
            // timeProvider needs the dispatcher just above; the player's viewProvider, set in the
            // last step, depends on timeProvider in turn.
            this.timeProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.event.TimeProvider_Factory.create(
                            this.eventEmitter, this.sourceProvider,
                            this.eventDispatcher));
            // The playlist holder depends on playerCore, which is why it comes after that line.
            this.playlistHolder = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaylistHolder_Factory.create(
                            this.eventSource, this.scheduleProvider,
                            this.eventEmitter, this.playerCore));
            // timerProvider has no inputs; playerImpl and sourceLoader both use this shared
            // instance.
            this.timerProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.casting.TimerProvider_Factory.create());
            this.requestManager = DoubleCheck.provider(
                    com.bitmovin.player.core.overlay.RequestManager_Factory.create(
                            this.contextProvider, this.eventEmitter));
            this.audioProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.AudioProvider_Factory.create());
            this.textProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.drm.TextProvider_Factory.create(this.audioProvider));
            // Audio, text and renderer form a chain: textProvider needs audioProvider and renderer
            // needs textProvider plus requestManager. The playlist's drmSessionManager also takes
            // renderer, textProvider and requestManager directly from this component.
            this.renderer = DoubleCheck.provider(
                    com.bitmovin.player.core.drm.Renderer_Factory.create(
                            this.eventEmitter, this.requestManager,
                            this.textProvider));
            this.networkProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.hardware.NetworkProvider_Factory.create(this.eventEmitter));
            // This metadataProvider is player-level and feeds only playerImpl;
            // PlaylistComponentImpl declares its own metadataProvider field, built from
            // playerCore, and the two must not be confused when wiring.
            this.metadataProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.lowlatency.MetadataProvider_Factory.create(this.eventEmitter));
            this.clockProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.ClockProvider_Factory.create());
            // errorHandler must precede drmProvider, which takes it as input; drmProvider then
            // reaches playerImpl and every ad-event component's logger, queue, bridge, policy and
            // handler.
            this.errorHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.ErrorHandler_Factory.create(this.eventEmitter));
            this.drmProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.DrmProvider_Factory.create(
                            this.contextProvider, this.playerConfig,
                            this.scheduleProvider, this.errorHandler));
            this.configStore = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.ConfigStore_Factory.create(this.playerConfig));
            this.loggerProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.LoggerProvider_Factory.create());
            // configStore and loggerProvider are built before analyticsProvider because its
            // factory takes both; the playlist's ad player controller later reuses all three, and
            // the ad manager reuses analyticsProvider.
            this.analyticsProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.AnalyticsProvider_Factory.create(
                            this.contextProvider, this.eventEmitter,
                            this.configStore, this.loggerProvider,
                            this.playerConfig));
            // The scheduler is shared: threadProvider, adProvider, the playlist's reconnect
            // scheduler and retry policy, and each source's metadata service receive this same
            // instance.
            this.scheduler = DoubleCheck.provider(
                    com.bitmovin.player.core.scheduling.Scheduler_Factory.create());
            // threadProvider combines the scheduler with context; playback session, player
            // provider and many playlist connectivity providers take it.
            this.threadProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.ThreadProvider_Factory.create(
                            this.scheduler, this.contextProvider));
            this.playbackSessionProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.PlaybackSessionProvider_Factory.create(
                            this.eventSource, this.scheduleProvider,
                            this.eventEmitter, this.threadProvider));
            // surfaceProvider reads bus and emitter and is passed to both playerImpl and the
            // playlist's playlistPlayer, so both levels see one surface provider per player.
            this.surfaceProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.SurfaceProvider_Factory.create(
                            this.eventBus, this.eventEmitter));
            this.mediaProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.dispatch.MediaProvider_Factory.create(this.eventBus));
            // mediaProvider is set on the line above because eventProvider takes it; the
            // playlist's network state observer and recovery coordinator reuse it too.
            this.eventProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.EventProvider_Factory.create(
                            this.scheduleProvider, this.eventEmitter,
                            this.mediaProvider));
        }

        // Final wiring step: it builds the providers behind the Player itself and a group no
        // player-level object consumes but that playlist and source components read through their
        // parent reference, such as logProvider, dataProvider, sessionProvider, connectivity,
        // downloadProvider, resourceProvider and viewProvider.
        private void initializePlayerProviders(PlayerModule module,
                                               Context context,
                                               PlayerConfig config,
                                               PlayerDependencies deps,
                                               InitParams init) {
            // playerProvider uses threadProvider and eventProvider from the media step.
            this.playerProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.PlayerProvider_Factory.create(
                            this.threadProvider, this.eventProvider));
            this.pluginRegistry = DoubleCheck.provider(
                    com.bitmovin.player.core.offline.PluginRegistry_Factory.create());
            // sourceLoader takes pluginRegistry from the line above; it feeds adProvider here, and
            // every source component's castTrackSync also takes it from this component.
            this.sourceLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.casting.SourceLoader_Factory.create(
                            this.timerProvider, this.contextProvider,
                            this.sourceProvider, this.eventEmitter,
                            this.pluginRegistry));
            // adProvider takes the shared scheduler and playerCore and must be set before
            // playerImpl, whose factory receives it.
            this.adProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.handler.AdProvider_Factory.create(
                            this.eventSource, this.eventEmitter,
                            this.sourceLoader, this.playerCore, this.scheduler));
            // playerImpl is the root behind getPlayer; its factory receives providers from all
            // three steps, so it must be created after each provider it lists. Being wrapped in
            // DoubleCheck, one Player instance exists per component no matter how often getPlayer
            // is called.
            this.playerImpl = DoubleCheck.provider(
                    com.bitmovin.player.core.player.PlayerImpl_Factory.create(
                            this.playerConfig, this.eventBus, this.eventEmitter,
                            this.scheduleProvider, this.sourceProvider,
                            this.cacheManager, this.sessionManager, this.eventStore,
                            this.playerCore, this.timeProvider, this.playlistHolder,
                            this.timerProvider, this.renderer, this.networkProvider,
                            this.metadataProvider, this.clockProvider,
                            this.drmProvider, this.analyticsProvider,
                            this.playbackSessionProvider,
                            this.surfaceProvider, this.playerProvider,
                            this.adProvider, this.timestampProvider));
            // From here on the providers serve child components; keeping them in the player
            // component makes each one shared across every playlist and source of this player
            // instead of rebuilt per playlist.
            this.logProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.scheduling.LogProvider_Factory.create());
            this.dataProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.scheduling.DataProvider_Factory.create(this.contextProvider));
            // sessionProvider reads the shared cacheStore; the playlist's quality controller and
            // license renewer take it.
            this.sessionProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.SessionProvider_Factory.create(this.cacheStore));
            // connectivity comes from the module like storage; the playlist's rendererManager is
            // its consumer.
            this.connectivity = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlayerModule_ProvideConnectivityFactory.create(module,
                            this.contextProvider));
            this.downloadProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.analytics.DownloadProvider_Factory.create(
                            this.contextProvider, this.playerConfig,
                            this.networkStateProvider));
            this.resourceProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlayerModule_ProvideResourceFactory.create(module,
                            this.contextProvider));
            // viewProvider depends on timeProvider from the media step and is read by each
            // source's liveLoadPolicy.
            this.viewProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.timeline.ViewProvider_Factory.create(this.timeProvider));
        }

        // The raw provider returns Object, so the cast is where a binding of a non-Player type
        // would surface as ClassCastException. The first call constructs the Player and whatever
        // its factory pulls from the providers passed to it; later calls return that same object.
        @Override public Player getPlayer() {
            return (Player) this.playerImpl.get();
        }

        // Returns a new factory on each call, but every factory holds this same component. For
        // example, two playlists created through two separate playlistFactory() calls both get the
        // one player-level eventEmitter and playerCore, while each builds its own playlistStore
        // and playlistPlayer.
        @Override public PlaylistComponents.Factory playlistFactory() {
            return new PlaylistComponentFactory(this.playerComponent);
        }
    }

    /**
     * Playlist-level component created by PlaylistComponentFactory. It reads player-level
     * providers through its parent reference and memoizes its own playlist-scoped objects, which
     * every source and ad-event component made from this playlist then shares.
     */
    @SuppressWarnings({"javadoc", "unchecked", "rawtypes"})
    private static final class PlaylistComponentImpl implements PlaylistComponents {

        // Playlist-scoped providers; like the player fields they are package-private because
        // SourceComponentImpl and EventComponentImpl read some of them, such as playlistStore,
        // playlistState, playlistRepository, adManager, adService, frameScheduler and
        // imageDecoder, directly.
        Provider playlistConfig;
        Provider playlistAdapter;
        Provider playlistStore;
        Provider playlistController;
        Provider playlistState;
        Provider playlistCache;
        Provider playlistPrefetch;
        Provider playlistLoader;
        Provider playlistRepository;
        Provider playlistManager;
        Provider metadataStore;
        Provider playlistRegistry;
        // Separate from the player component's metadataProvider field of the same name: this one
        // is built from playerCore in initializeSourceProviders and feeds playlistSource and
        // manifestRefresher.
        Provider metadataProvider;
        Provider playlistSource;
        Provider playlistPosition;
        Provider boardProvider;
        Provider timelineProvider;
        Provider playlistEvents;
        Provider sourcePreloader;
        Provider activeSource;
        Provider outputProvider;
        Provider historyMetrics;
        Provider receiverProvider;
        Provider clockItem;
        Provider capturePad;
        Provider adContainerConfig;
        Provider adContainerOptions;
        Provider adLoadController;
        Provider adComponentFactory;
        Provider adManager;
        Provider adPlaybackHandler;
        Provider audioLoader;
        Provider manifestRefresher;
        Provider qualityController;
        Provider licenseRenewer;
        Provider liveEdgeTracker;
        Provider drmSessionManager;
        Provider playbackPipeline;
        Provider rendererManager;
        Provider decoderSelector;
        Provider playbackStatistics;
        Provider reconnectScheduler;
        Provider bandwidthMonitor;
        Provider retryPolicy;
        Provider networkErrorReporter;
        Provider bandwidthReporter;
        Provider networkStateObserver;
        Provider connectionTypeTracker;
        Provider stallHandler;
        Provider sourceConnectionMonitor;
        Provider playbackRecovery;
        Provider connectionTypeMapper;
        Provider sourceLoadRetry;
        Provider playbackErrorHandler;
        Provider sourceReloader;
        Provider decoderFallback;
        Provider metadataScheduler;
        Provider metadataLoader;
        Provider videoThumbnailLoader;
        Provider trackLoader;
        Provider manifestUpdater;
        Provider playbackTimeReporter;
        Provider transitionConfig;
        Provider transitionHandler;
        Provider audioConnectionAdapter;
        Provider videoConnectionAdapter;
        Provider connectionChangeNotifier;
        Provider connectionLogger;
        Provider drmErrorMapper;
        Provider adaptiveStreamingController;
        Provider networkRecoveryCoordinator;
        Provider timeShiftHandler;
        Provider segmentPrefetcher;
        Provider playlistPlayer;
        Provider adScheduleConfig;
        Provider adBreakTracker;
        Provider adTimelineBuilder;
        Provider adRequestBuilder;
        Provider adScheduler;
        Provider adPlayerState;
        Provider adPlayerEventHandler;
        Provider adPlayerViewHolder;
        Provider adPlayerConfig;
        Provider adPlayerController;
        Provider adAnalyticsReporter;
        Provider adTracker;
        Provider adService;
        Provider frameScheduler;
        Provider thumbnailCache;
        Provider imageDecoder;
        // Self reference captured by the anonymous adComponentFactory provider and passed to
        // SourceComponentFactory, so children always bind to this exact playlist's providers.
        private final PlaylistComponentImpl playlistComponent = this;
        // Parent component, set first in the constructor because every init method below reads
        // player-level providers from it.
        private final PlayerComponentImpl playerComponent;

        PlaylistComponentImpl(PlayerComponentImpl m,
                              PlaylistConfig config) {
            // The parent must be stored before the init calls, which each alias it as m. The four
            // steps then run in dependency order: the network step uses capturePad, clockItem and
            // playlistRepository from the source step, the playback step uses stallHandler and
            // connectionTypeTracker from the network step, and the ad step uses adScheduleConfig
            // from the playback step.
            this.playerComponent = m;
            initializeSourceProviders(config);
            initializeNetworkProviders(config);
            initializePlaybackProviders(config);
            initializeAdProviders(config);
        }

        // Builds the playlist core: adapter, store, controller and state, then loaders,
        // repository, managers, sources, positioning, timeline, preloading and per-playlist
        // metrics. Many later providers in this component and in source components take
        // playlistStore, playlistState or playlistRepository from here.
        private void initializeSourceProviders(PlaylistConfig config) {
            // Local alias for the parent; every m.x read below is a player-level provider shared
            // with the other playlists of the same player.
            PlayerComponentImpl m = this.playerComponent;
            // Wraps the PlaylistConfig already checked non-null by PlaylistComponentFactory; the
            // adapter, controller and playlistPlayer read it.
            this.playlistConfig = InstanceFactory.create(config);
            // The adapter mixes player-level config with playlist config, and the store built next
            // depends on it, so it heads the playlist-scoped chain.
            this.playlistAdapter = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlaylistAdapter_Factory.create(
                            m.playerConfig, this.playlistConfig));
            this.playlistStore = DoubleCheck.provider(
                    com.bitmovin.player.core.time.PlaylistStore_Factory.create(
                            m.scheduleProvider, this.playlistAdapter));
            // The controller needs the emitter, store and both configs; its memoized instance is
            // what playlistController() returns and what playlistState, decoderFallback and
            // playlistPlayer also receive, so all of them see the same controller.
            this.playlistController = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaylistController_Factory.create(
                            m.eventEmitter, this.playlistStore,
                            this.playlistConfig, m.playerConfig));
            // playlistState depends on store and controller and is then passed to a large share of
            // the providers in this component and in every source component built from it.
            this.playlistState = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaylistState_Factory.create(
                            this.playlistStore, this.playlistController));
            this.playlistCache = DoubleCheck.provider(
                    com.bitmovin.player.core.buffering.PlaylistCache_Factory.create(
                            m.scheduleProvider, this.playlistState));
            this.playlistPrefetch = DoubleCheck.provider(
                    com.bitmovin.player.core.buffering.PlaylistPrefetch_Factory.create(this.playlistState));
            // The loader mixes playlist-scoped cache, state and prefetch providers with
            // player-level media, core and cache store; decoderFallback and playlistPlayer take
            // it.
            this.playlistLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaylistLoader_Factory.create(
                            m.eventEmitter, m.playerConfig, this.playlistState,
                            m.mediaPlayback, this.playlistCache,
                            m.mediaSession, this.playlistPrefetch,
                            m.playerCore, m.cacheStore));
            // The repository only needs the player's eventSource, yet many later playlist, source
            // and ad-event factories take it, so it is set early.
            this.playlistRepository = DoubleCheck.provider(
                    com.bitmovin.player.core.scope.PlaylistRepository_Factory.create(m.eventSource));
            this.playlistManager = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.PlaylistManager_Factory.create(
                            this.playlistStore, m.playerCore,
                            m.logProvider, this.playlistRepository,
                            m.playerConfig, this.playlistState));
            this.metadataStore = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataStore_Factory.create(this.playlistState));
            this.playlistRegistry = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.PlaylistRegistry_Factory.create(this.metadataStore));
            this.metadataProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.MetadataProvider_Factory.create(m.playerCore));
            // playlistSource takes the repository, store, manager, registry and this component's
            // metadataProvider, all assigned above; activeSource, liveEdgeTracker,
            // timelineProvider, transitionHandler and the ad scheduling providers depend on it.
            this.playlistSource = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.PlaylistSource_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, m.sourceProvider,
                            m.playerCore, this.playlistManager,
                            this.playlistRegistry, this.metadataProvider,
                            this.playlistState));
            this.playlistPosition = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.PlaylistPosition_Factory.create(
                            this.playlistStore, this.playlistState, m.playerCore));
            this.boardProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.BoardProvider_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.playerConfig, m.eventEmitter));
            this.timelineProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.TimelineProvider_Factory.create(
                            this.playlistStore, this.playlistState, this.playlistSource));
            this.playlistEvents = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.PlaylistEvents_Factory.create(this.playlistStore));
            // The preloader requires timelineProvider and playlistEvents, both created just above;
            // activeSource then combines it with playlistSource.
            this.sourcePreloader = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.SourcePreloader_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, m.sourceProvider, m.playerCore,
                            this.playlistState, this.timelineProvider,
                            this.playlistEvents));
            this.activeSource = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.ActiveSource_Factory.create(
                            this.sourcePreloader, this.playlistSource));
            this.outputProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.OutputProvider_Factory.create(
                            this.playlistStore, m.eventEmitter, m.playerCore));
            // historyMetrics and receiverProvider both read the player-level mediaPlayback and
            // eventBus; historyMetrics also takes dataProvider, which the player builds in its
            // last init step, and that step has always run by the time a playlist can be created,
            // since the factory comes from a constructed player.
            this.historyMetrics = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.HistoryMetrics_Factory.create(
                            m.eventEmitter, m.dataProvider,
                            this.playlistState, m.sourceProvider,
                            m.playerCore, m.mediaPlayback,
                            m.eventBus));
            this.receiverProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.videoquality.ReceiverProvider_Factory.create(
                            m.eventEmitter, this.playlistState, m.sourceProvider,
                            m.playerCore, m.mediaPlayback, m.eventBus));
            // clockItem has no inputs; the ad load controller, ad manager, ad timeline builder, ad
            // scheduler and every ad-event component's policy share this instance.
            this.clockItem = DoubleCheck.provider(
                    com.bitmovin.player.core.adtiming.ClockItem_Factory.create());
            // capturePad ends this step because the network step starts from it via
            // adContainerConfig.
            this.capturePad = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.CapturePad_Factory.create(m.playerConfig));
        }

        // This step begins with ad container and ad manager wiring, then builds the playback
        // pipeline, renderer manager, decoder selection, statistics and the connectivity chain of
        // reconnect, bandwidth, retry, error reporting, network state, connection type and stall
        // handling.
        private void initializeNetworkProviders(PlaylistConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            this.adContainerConfig = DoubleCheck.provider(
                    com.bitmovin.player.core.adcontainer.AdContainerConfig_Factory.create(this.capturePad));
            this.adContainerOptions = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.AdContainerOptions_Factory.create(this.adContainerConfig));
            this.adLoadController = DoubleCheck.provider(
                    com.bitmovin.player.core.adloader.AdLoadController_Factory.create(
                            this.playlistRepository, this.adContainerOptions, this.clockItem));
            // Hands out a new event component factory bound to this playlist on every request.
            this.adComponentFactory = new Provider() {
                @Override
                public EventComponents.Factory get() {
                    // Uses the captured outer fields, so the returned factory always refers to
                    // this playlist and its parent. The constructor asks no provider for a value,
                    // so by the time anything calls this get() and then create(), adService and
                    // the other playlist fields read by EventComponentImpl have been assigned.
                    return new EventComponentFactory(playerComponent, playlistComponent);
                }
            };
            // adManager receives the unmemoized adComponentFactory provider itself, so each get()
            // the ad manager makes on it yields a fresh factory, while adManager stays one
            // instance per playlist; adPlaybackHandler, playbackPipeline and each source's
            // interstitialMapper read this instance.
            this.adManager = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.AdManager_Factory.create(
                            m.eventEmitter, m.playerConfig, m.clockProvider,
                            this.clockItem, this.adLoadController,
                            this.adComponentFactory, m.analyticsProvider));
            this.adPlaybackHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.AdPlaybackHandler_Factory.create(
                            this.playlistRepository, this.playlistStore, this.adManager));
            this.audioLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.AudioLoader_Factory.create(
                            m.connectionProvider, m.logProvider));
            this.manifestRefresher = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.ManifestRefresher_Factory.create(
                            this.playlistRepository, m.playerCore, m.eventEmitter,
                            this.playlistState, this.metadataProvider));
            // The quality controller needs manifestRefresher, set on the line above, plus the
            // player's sessionProvider and cacheManager.
            this.qualityController = DoubleCheck.provider(
                    com.bitmovin.player.core.quality.QualityController_Factory.create(
                            this.playlistState, m.cacheManager, m.playerCore,
                            this.manifestRefresher, m.sessionProvider));
            this.licenseRenewer = DoubleCheck.provider(
                    com.bitmovin.player.core.licensing.LicenseRenewer_Factory.create(
                            m.playerConfig, m.scheduleProvider, m.sessionProvider,
                            this.playlistState, m.configAdapter));
            this.liveEdgeTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.lowlatency.LiveEdgeTracker_Factory.create(this.playlistSource));
            this.drmSessionManager = DoubleCheck.provider(
                    com.bitmovin.player.core.drm.DrmSessionManager_Factory.create(
                            m.eventEmitter, this.playlistState, m.requestManager,
                            m.renderer, m.textProvider));
            // The pipeline draws on much of what has been built so far in this component,
            // including adManager, adPlaybackHandler, audioLoader and the DRM session manager,
            // together with player-level renderer, mediaPlayback and playerCore; it must stay
            // after all of them, and networkRecoveryCoordinator and playlistPlayer then take it.
            this.playbackPipeline = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaybackPipeline_Factory.create(
                            this.playlistStore, m.eventEmitter, m.sourceProvider,
                            this.playlistSource, this.playlistPosition,
                            this.boardProvider, this.activeSource,
                            this.outputProvider, this.historyMetrics,
                            this.receiverProvider, this.adManager,
                            this.adPlaybackHandler, this.audioLoader,
                            this.qualityController, this.licenseRenewer,
                            this.liveEdgeTracker, this.drmSessionManager,
                            m.renderer, m.mediaPlayback, m.playerCore));
            // rendererManager is the playlist provider that uses the player's connectivity,
            // hostProvider and caller-supplied dependency set.
            this.rendererManager = DoubleCheck.provider(
                    com.bitmovin.player.core.renderer.RendererManager_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, m.dependenciesProvider,
                            m.sourceProvider, m.connectivity,
                            m.hostProvider, m.logProvider));
            this.decoderSelector = DoubleCheck.provider(
                    com.bitmovin.player.core.hardware.DecoderSelector_Factory.create(
                            this.playlistStore, m.playerCore, m.eventEmitter, this.playlistState));
            this.playbackStatistics = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaybackStatistics_Factory.create(
                            this.playlistStore, m.eventEmitter, m.playerCore));
            this.reconnectScheduler = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.ReconnectScheduler_Factory.create(
                            m.scheduler, this.playlistRepository, m.eventEmitter));
            this.bandwidthMonitor = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.BandwidthMonitor_Factory.create(
                            m.threadProvider, this.playlistState,
                            m.scheduleProvider, this.playlistRepository));
            // retryPolicy needs both reconnectScheduler and bandwidthMonitor, so those two come
            // first; stallHandler, decoderFallback, networkRecoveryCoordinator and playlistPlayer
            // then share this policy.
            this.retryPolicy = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.RetryPolicy_Factory.create(
                            m.playerConfig, m.scheduler, this.playlistState,
                            m.threadProvider, this.reconnectScheduler,
                            this.bandwidthMonitor));
            // networkErrorReporter takes decoderSelector; besides the bandwidth reporter and
            // adaptive streaming controller here, each source's sourcePlayer receives it from this
            // playlist.
            this.networkErrorReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.NetworkErrorReporter_Factory.create(
                            m.eventEmitter, this.decoderSelector));
            this.bandwidthReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.BandwidthReporter_Factory.create(
                            this.bandwidthMonitor, this.networkErrorReporter));
            this.networkStateObserver = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.NetworkStateObserver_Factory.create(
                            m.threadProvider, this.bandwidthReporter,
                            m.mediaProvider, m.eventEmitter, m.eventBus));
            // Observer and tracker form a chain: networkStateObserver needs bandwidthReporter, and
            // connectionTypeTracker needs the observer and bandwidthMonitor; many later providers
            // in the playback step take connectionTypeTracker.
            this.connectionTypeTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.ConnectionTypeTracker_Factory.create(
                            m.threadProvider, m.eventBus, m.eventEmitter,
                            this.playlistState, this.networkStateObserver,
                            this.bandwidthMonitor));
            this.stallHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.StallHandler_Factory.create(
                            this.playlistStore, this.playlistState,
                            this.retryPolicy, m.threadProvider,
                            this.connectionTypeTracker, m.eventBus,
                            m.eventEmitter, m.sourceProvider));
            // stallHandler and sourceConnectionMonitor close this step; playbackRecovery at the
            // start of the next step needs both.
            this.sourceConnectionMonitor = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.SourceConnectionMonitor_Factory.create(
                            this.connectionTypeTracker, m.eventEmitter, m.sourceProvider));
        }

        // Builds recovery, retry, reload, metadata, track, manifest, transition and connection
        // adapters, then the adaptive streaming controller and recovery coordinator, and finally
        // playlistPlayer and adScheduleConfig, relying on the connectivity chain from the network
        // step.
        private void initializePlaybackProviders(PlaylistConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            this.playbackRecovery = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.PlaybackRecovery_Factory.create(
                            this.stallHandler, this.sourceConnectionMonitor));
            this.connectionTypeMapper = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.ConnectionTypeMapper_Factory.create(
                            this.connectionTypeTracker));
            // sourceLoadRetry is shared by playbackErrorHandler, sourceReloader and
            // playlistPlayer, so it is created before them.
            this.sourceLoadRetry = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.SourceLoadRetry_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            this.playlistPosition, this.connectionTypeMapper));
            this.playbackErrorHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaybackErrorHandler_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, this.activeSource,
                            this.playbackRecovery, this.sourceLoadRetry));
            this.sourceReloader = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.SourceReloader_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, this.playlistState,
                            m.playerCore, this.sourceLoadRetry));
            // decoderFallback receives playlistController and playlistLoader directly, plus
            // retryPolicy and playbackRecovery; networkRecoveryCoordinator and playlistPlayer take
            // it.
            this.decoderFallback = DoubleCheck.provider(
                    com.bitmovin.player.core.hardware.DecoderFallback_Factory.create(
                            this.playlistStore, this.playlistController,
                            this.playlistState, m.eventEmitter,
                            this.playlistLoader, this.retryPolicy,
                            this.activeSource, this.playbackRecovery));
            // metadataScheduler takes the player-level eventStore, tying per-playlist metadata to
            // the one schedule-backed store of the player.
            this.metadataScheduler = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataScheduler_Factory.create(
                            this.playlistState, m.eventStore));
            this.metadataLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataLoader_Factory.create(
                            this.playlistRepository, this.playlistStore, m.statsProvider));
            this.videoThumbnailLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.video.VideoThumbnailLoader_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            m.eventEmitter, this.playlistState,
                            m.playerCore, m.connectionProvider));
            this.trackLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.track.TrackLoader_Factory.create(
                            this.playlistStore, this.playlistState, m.playerCore));
            this.manifestUpdater = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestUpdater_Factory.create(
                            this.playlistRepository, this.playlistStore,
                            this.playlistState, m.eventEmitter, m.playerCore));
            this.playbackTimeReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.PlaybackTimeReporter_Factory.create(
                            this.playlistStore, this.playlistRepository, this.outputProvider));
            this.transitionConfig = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.TransitionConfig_Factory.create(
                            this.timelineProvider, m.playerConfig));
            // transitionHandler needs transitionConfig from the line above along with the manager
            // and source from the source step.
            this.transitionHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.TransitionHandler_Factory.create(
                            this.playlistStore, this.playlistState,
                            this.playlistRepository, this.timelineProvider,
                            this.playlistManager, this.playlistSource,
                            this.transitionConfig));
            this.audioConnectionAdapter = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.AudioConnectionAdapter_Factory.create(
                            this.connectionTypeTracker, m.eventEmitter, this.playlistState));
            this.videoConnectionAdapter = DoubleCheck.provider(
                    com.bitmovin.player.core.videoquality.VideoConnectionAdapter_Factory.create(
                            this.connectionTypeTracker, m.eventEmitter, this.playlistState));
            this.connectionChangeNotifier = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.ConnectionChangeNotifier_Factory.create(
                            this.playlistStore, this.connectionTypeTracker));
            this.connectionLogger = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.ConnectionLogger_Factory.create(
                            this.playlistStore, this.connectionTypeTracker));
            this.drmErrorMapper = DoubleCheck.provider(
                    com.bitmovin.player.core.drm.DrmErrorMapper_Factory.create());
            // The adaptive streaming controller pulls together the connection adapters, notifier,
            // logger, DRM error mapper and the connectivity chain, so every one of those lines
            // must stay above it.
            this.adaptiveStreamingController = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.AdaptiveStreamingController_Factory.create(
                            this.playlistStore, m.threadProvider,
                            this.connectionTypeTracker, m.eventEmitter,
                            m.sourceProvider, this.sourceConnectionMonitor,
                            this.connectionTypeMapper, this.playbackRecovery,
                            this.audioConnectionAdapter, this.videoConnectionAdapter,
                            this.connectionChangeNotifier, this.connectionLogger,
                            this.liveEdgeTracker, this.drmErrorMapper,
                            this.networkErrorReporter, this.bandwidthMonitor,
                            this.networkStateObserver));
            // The recovery coordinator depends on the pipeline, decoder fallback, retry policy and
            // adaptive controller, which places it just before playlistPlayer.
            this.networkRecoveryCoordinator = DoubleCheck.provider(
                    com.bitmovin.player.core.connectivity.NetworkRecoveryCoordinator_Factory.create(
                            this.playlistStore, m.eventEmitter,
                            this.playlistState, this.decoderFallback,
                            this.activeSource, this.playbackPipeline,
                            this.retryPolicy, this.adaptiveStreamingController,
                            m.mediaProvider));
            this.timeShiftHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.TimeShiftHandler_Factory.create(
                            this.playlistRepository, this.playlistStore, this.connectionTypeTracker));
            this.segmentPrefetcher = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentPrefetcher_Factory.create(
                            this.playlistRepository, this.playlistStore, this.connectionTypeTracker));
            // playlistPlayer is the root behind playlistPlayer(); its factory lists providers from
            // all three playlist steps so far plus the player's surfaceProvider, and memoization
            // gives one instance per playlist component.
            this.playlistPlayer = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.PlaylistPlayer_Factory.create(
                            this.playlistConfig, this.playlistStore,
                            m.eventEmitter, this.playlistController,
                            this.playlistState, this.playlistLoader,
                            this.playbackPipeline, this.rendererManager,
                            this.decoderSelector, this.playbackStatistics,
                            this.playbackErrorHandler, this.sourceReloader,
                            this.decoderFallback, this.metadataScheduler,
                            this.metadataLoader, this.videoThumbnailLoader,
                            this.trackLoader, this.manifestUpdater,
                            this.playbackTimeReporter, this.sourceLoadRetry,
                            this.transitionHandler, m.surfaceProvider,
                            this.retryPolicy, this.adaptiveStreamingController,
                            this.networkRecoveryCoordinator, this.timeShiftHandler,
                            this.segmentPrefetcher));
            // adScheduleConfig is created here, but its consumer adService is built in the ad
            // step, which is why initializeAdProviders must run after this method.
            this.adScheduleConfig = DoubleCheck.provider(
                    com.bitmovin.player.core.adconfig.AdScheduleConfig_Factory.create(
                            m.eventEmitter, this.playlistSource,
                            this.playlistPosition, this.playlistStore,
                            this.playlistRepository, this.activeSource,
                            m.eventBus, m.playerConfig));
        }

        // Last playlist step: ad break tracking, timeline and request building, scheduling, the ad
        // player chain, tracking and adService, plus the frame scheduler, thumbnail cache and
        // image decoder that source components read.
        private void initializeAdProviders(PlaylistConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            this.adBreakTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.adschedule.AdBreakTracker_Factory.create(
                            this.playlistStore, m.eventEmitter,
                            this.playlistPosition, this.activeSource));
            this.adTimelineBuilder = DoubleCheck.provider(
                    com.bitmovin.player.core.adschedule.AdTimelineBuilder_Factory.create(
                            this.clockItem, m.eventEmitter));
            this.adRequestBuilder = DoubleCheck.provider(
                    com.bitmovin.player.core.adschedule.AdRequestBuilder_Factory.create(
                            this.adTimelineBuilder, m.networkStateProvider));
            // adScheduler waits for adBreakTracker and adRequestBuilder from the lines above and
            // reuses adContainerOptions from the network step.
            this.adScheduler = DoubleCheck.provider(
                    com.bitmovin.player.core.adschedule.AdScheduler_Factory.create(
                            this.playlistRepository, this.playlistSource,
                            m.eventEmitter, this.adBreakTracker,
                            this.playlistStore, this.adContainerOptions,
                            this.clockItem, m.playerConfig,
                            this.adRequestBuilder));
            this.adPlayerState = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.AdPlayerState_Factory.create(this.playlistRepository));
            this.adPlayerEventHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.AdPlayerEventHandler_Factory.create(
                            this.playlistRepository, m.eventEmitter, this.adPlayerState));
            this.adPlayerViewHolder = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.AdPlayerViewHolder_Factory.create());
            this.adPlayerConfig = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.AdPlayerConfig_Factory.create(
                            this.playlistStore, this.playlistRepository, m.playerConfig));
            // The ad player chain runs state, event handler, view holder, config, then controller;
            // the controller takes all four plus the player-level logger, config store, cache
            // manager, clock and analytics providers.
            this.adPlayerController = DoubleCheck.provider(
                    com.bitmovin.player.core.adplayer.AdPlayerController_Factory.create(
                            m.loggerProvider, this.playlistRepository,
                            this.playlistStore, m.eventEmitter,
                            m.cacheManager, m.playerConfig, m.configStore,
                            this.playlistSource, this.playlistPosition,
                            this.activeSource, m.clockProvider,
                            this.adPlayerState, this.adPlayerEventHandler,
                            this.adPlayerViewHolder, this.adPlayerConfig,
                            m.analyticsProvider));
            // adAnalyticsReporter takes the player's downloadProvider, one of the player-level
            // providers kept for children.
            this.adAnalyticsReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.adtracking.AdAnalyticsReporter_Factory.create(
                            m.downloadProvider, m.eventEmitter));
            this.adTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.adtracking.AdTracker_Factory.create(
                            this.playlistRepository, this.playlistSource,
                            m.eventEmitter, this.adAnalyticsReporter));
            // adService is what every ad-event component reads as playlist.adService; it is
            // assigned in this final step, so an EventComponentImpl must not be built before this
            // constructor returns.
            this.adService = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.AdService_Factory.create(
                            m.eventEmitter, this.adScheduleConfig,
                            this.adScheduler, this.adPlayerController,
                            this.adTracker));
            // Apart from the thumbnail cache feeding the image decoder, these three providers feed
            // nothing in this component; source components read frameScheduler and imageDecoder
            // through their playlist reference, so one instance serves every source in the
            // playlist.
            this.frameScheduler = DoubleCheck.provider(
                    com.bitmovin.player.core.scheduling.FrameScheduler_Factory.create());
            this.thumbnailCache = DoubleCheck.provider(
                    com.bitmovin.player.core.thumbnail.ThumbnailCache_Factory.create());
            this.imageDecoder = DoubleCheck.provider(
                    com.bitmovin.player.core.imagecache.ImageDecoder_Factory.create(this.thumbnailCache));
        }

        // The first call builds the playlist player and what its factory pulls; later calls return
        // the same object.
        @Override public PlaylistPlayer playlistPlayer() {
            return (PlaylistPlayer) this.playlistPlayer.get();
        }

        // Each call returns a new factory bound to this playlist and its player; every source
        // created through any of them shares this playlist's store, state, repository and frame
        // scheduler.
        @Override public SourceComponents.Factory sourceFactory() {
            return new SourceComponentFactory(this.playerComponent, this.playlistComponent);
        }

        // Returns the same controller instance that playlistState, decoderFallback and
        // playlistPlayer were given, since all of them go through the one memoized provider.
        @Override public PlaylistController playlistController() {
            return (PlaylistController) this.playlistController.get();
        }
    }

    /**
     * Per-source component created by SourceComponentFactory with a source id, an event sink and a
     * live config. It reads player and playlist providers through its two parent references and
     * memoizes its own source-scoped objects, ending in the sourcePlayer root.
     */
    @SuppressWarnings({"javadoc", "unchecked", "rawtypes"})
    private static final class SourceComponentImpl implements SourceComponents {

        // Source-scoped providers; sourceId, sourceEventSink and sourceLiveConfig wrap the
        // constructor arguments, and everything else is built from them and from parent providers.
        Provider sourceId;
        Provider sourceClock;
        Provider sourceTime;
        Provider sourceScope;
        Provider sourceEventSink;
        Provider sourceEventEmitter;
        Provider sourceStateMachine;
        Provider sourcePlaybackState;
        Provider manifestParser;
        Provider sourceCache;
        Provider audioManifestHandler;
        Provider manifestMerger;
        Provider liveWindowCalculator;
        Provider videoManifestHandler;
        Provider segmentIndexCache;
        Provider segmentIndexLoader;
        Provider manifestProcessor;
        Provider trackSelectionFactory;
        Provider metadataTrackHandler;
        Provider metadataService;
        Provider manifestSegmentMapper;
        Provider trackMediaSource;
        Provider thumbnailParser;
        Provider thumbnailRenderer;
        Provider textStyleDefaults;
        Provider textStyleResolver;
        Provider textTrackRenderer;
        Provider subtitleRenderer;
        Provider timelineSettings;
        Provider timelineMapper;
        Provider thumbnailService;
        Provider audioTrackDefaults;
        Provider videoTrackDefaults;
        Provider textTrackDefaults;
        Provider trackDefaults;
        Provider loadingAnalytics;
        Provider sourceLiveConfig;
        Provider liveLoadPolicy;
        Provider loadErrorPolicy;
        Provider chunkLoader;
        Provider manifestErrorReporter;
        Provider networkRetryConfig;
        Provider mediaLoader;
        Provider audioTrackController;
        Provider textTrackController;
        Provider audioTrackSwitcher;
        Provider captionClock;
        Provider captionParser;
        Provider captionDecoder;
        Provider captionService;
        Provider sourceMetadataLoader;
        Provider castMetadataLoader;
        Provider castTrackSync;
        Provider metadataDownloader;
        Provider metadataPublisher;
        Provider manifestWatcher;
        Provider manifestReloader;
        Provider audioBufferTracker;
        Provider sourceTimeReporter;
        Provider bufferedTimeTracker;
        Provider liveOffsetTracker;
        Provider segmentEventReporter;
        Provider segmentTimelineTracker;
        Provider segmentBufferTracker;
        Provider videoQualityReporter;
        Provider manifestDownloader;
        Provider interstitialMapper;
        Provider interstitialHandler;
        Provider sourcePlayer;
        // Self reference, kept in the same way as in the other components.
        private final SourceComponentImpl sourceComponent = this;
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        SourceComponentImpl(PlayerComponentImpl playerComponent,
                            PlaylistComponentImpl playlistComponent,
                            String id,
                            SourceEventSink eventSink,
                            SourceLiveConfig config) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
            // The three steps depend on each other in order: track providers use sourceTime,
            // sourceScope, sourceCache, thumbnailRenderer and textStyleDefaults from the manifest
            // step, and the last step uses manifestProcessor, trackMediaSource and others from
            // both earlier steps.
            initializeManifestProviders(id, eventSink, config);
            initializeTrackProviders(id, eventSink, config);
            initializePlayerProviders(id, eventSink, config);
        }

        // Builds identity, time and scope for the source, its event emitter and state machine,
        // then the manifest parsing and segment index chain, the track media source and thumbnail
        // basics.
        private void initializeManifestProviders(String id, SourceEventSink eventSink, SourceLiveConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            PlaylistComponentImpl playlist = this.playlistComponent;
            // The id is exposed as a provider so factories can take it like any other dependency.
            // For example, sources created with ids "a" and "b" get separate sourceClock and
            // sourceTime objects but the same playlist.playlistStore.
            this.sourceId = InstanceFactory.create(id);
            this.sourceClock = DoubleCheck.provider(
                    com.bitmovin.player.core.time.SourceClock_Factory.create(this.sourceId));
            // sourceTime combines the per-source clock with the playlist store, and most later
            // source providers take it, so these two lines must precede the rest.
            this.sourceTime = DoubleCheck.provider(
                    com.bitmovin.player.core.time.SourceTime_Factory.create(
                            playlist.playlistStore, this.sourceClock));
            // sourceScope hangs off the playlist repository, linking each source's scope to its
            // playlist.
            this.sourceScope = DoubleCheck.provider(
                    com.bitmovin.player.core.scope.SourceScope_Factory.create(playlist.playlistRepository));
            this.sourceEventSink = InstanceFactory.create(eventSink);
            // The source event emitter joins the caller's per-source sink with the player-wide
            // emitter and is the emitter later source providers receive instead of m.eventEmitter
            // directly.
            this.sourceEventEmitter = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.SourceEventEmitter_Factory.create(
                            this.sourceEventSink, m.eventEmitter));
            // The state machine needs scope, time and the source emitter, all set just above;
            // sourcePlayer takes it at the end.
            this.sourceStateMachine = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.SourceStateMachine_Factory.create(
                            this.sourceScope, this.sourceTime, this.sourceEventEmitter));
            this.sourcePlaybackState = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.SourcePlaybackState_Factory.create(
                            this.sourceId, this.sourceEventEmitter,
                            this.sourceTime, playlist.playlistState));
            this.manifestParser = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestParser_Factory.create(m.sourceProvider));
            this.sourceCache = DoubleCheck.provider(
                    com.bitmovin.player.core.cache.SourceCache_Factory.create(
                            m.cacheStore, this.sourceEventEmitter));
            // The parser and cache come before the audio and video manifest handlers, which both
            // take them along with the id and playlist state.
            this.audioManifestHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.AudioManifestHandler_Factory.create(
                            this.sourceId, playlist.playlistState,
                            this.manifestParser, this.sourceCache));
            this.manifestMerger = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestMerger_Factory.create());
            // liveWindowCalculator needs manifestMerger from the line above plus player config, id
            // and playlist state.
            this.liveWindowCalculator = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.LiveWindowCalculator_Factory.create(
                            m.playerConfig, this.sourceId,
                            playlist.playlistState, this.manifestMerger));
            this.videoManifestHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.videoquality.VideoManifestHandler_Factory.create(
                            this.sourceId, playlist.playlistState,
                            this.manifestParser, this.sourceCache));
            this.segmentIndexCache = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentIndexCache_Factory.create());
            // The segment index cache is set before the loader, which also takes the video
            // manifest handler; manifestSegmentMapper and sourcePlayer receive this same cache.
            this.segmentIndexLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentIndexLoader_Factory.create(
                            this.sourceId, playlist.playlistState,
                            this.videoManifestHandler, this.sourceCache,
                            this.segmentIndexCache));
            // manifestProcessor gathers the audio handler, live window calculator and segment
            // index loader, so all three must exist; manifestReloader and trackMediaSource reuse
            // it.
            this.manifestProcessor = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestProcessor_Factory.create(
                            this.sourceId, this.sourceTime,
                            this.audioManifestHandler, this.liveWindowCalculator,
                            this.segmentIndexLoader, this.sourceEventEmitter));
            this.trackSelectionFactory = DoubleCheck.provider(
                    com.bitmovin.player.core.track.TrackSelectionFactory_Factory.create(m.sourceProvider));
            this.metadataTrackHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataTrackHandler_Factory.create(
                            this.sourceId, this.sourceTime, this.trackSelectionFactory));
            // metadataService takes the shared scheduler and player core from the player level and
            // the metadata track handler built just above.
            this.metadataService = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataService_Factory.create(
                            this.sourceId, this.sourceTime, this.sourceScope,
                            this.metadataTrackHandler, m.playerCore,
                            this.sourceEventEmitter, m.scheduler));
            this.manifestSegmentMapper = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestSegmentMapper_Factory.create(
                            this.sourceId, this.sourceTime, this.segmentIndexCache));
            // trackMediaSource receives playback state, manifest processor, metadata service and
            // segment mapper, and mediaLoader and sourcePlayer depend on it in turn.
            this.trackMediaSource = DoubleCheck.provider(
                    com.bitmovin.player.core.track.TrackMediaSource_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            m.playerCore, this.sourcePlaybackState,
                            this.manifestProcessor, this.metadataService,
                            this.manifestSegmentMapper, m.mediaPlayback,
                            this.sourceEventEmitter));
            this.thumbnailParser = DoubleCheck.provider(
                    com.bitmovin.player.core.thumbnail.ThumbnailParser_Factory.create());
            // thumbnailRenderer uses the player's module-provided resources; the text track and
            // subtitle renderers in the next step take it.
            this.thumbnailRenderer = DoubleCheck.provider(
                    com.bitmovin.player.core.thumbnail.ThumbnailRenderer_Factory.create(
                            m.resourceProvider, this.sourceScope));
            this.textStyleDefaults = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.TextStyleDefaults_Factory.create());
        }

        // Builds text, subtitle and thumbnail rendering, track defaults, loading policies and the
        // media loader, then track controllers and the caption chain.
        private void initializeTrackProviders(String id, SourceEventSink eventSink, SourceLiveConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            PlaylistComponentImpl playlist = this.playlistComponent;
            this.textStyleResolver = DoubleCheck.provider(
                    com.bitmovin.player.core.texttracks.TextStyleResolver_Factory.create(this.textStyleDefaults));
            this.textTrackRenderer = DoubleCheck.provider(
                    com.bitmovin.player.core.texttracks.TextTrackRenderer_Factory.create(
                            this.thumbnailRenderer, this.textStyleResolver, this.sourceCache));
            // subtitleRenderer reads frameScheduler from the playlist and dataProvider from the
            // player, so every source of a playlist shares one frame scheduler.
            this.subtitleRenderer = DoubleCheck.provider(
                    com.bitmovin.player.core.subtitles.SubtitleRenderer_Factory.create(
                            this.sourceScope, this.thumbnailRenderer, this.sourceCache,
                            playlist.frameScheduler, m.dataProvider));
            this.timelineSettings = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.TimelineSettings_Factory.create());
            this.timelineMapper = DoubleCheck.provider(
                    com.bitmovin.player.core.timeline.TimelineMapper_Factory.create(this.timelineSettings));
            // thumbnailService draws on both renderers, the parser, the playlist's imageDecoder
            // and frameScheduler and the timeline mapper, so it must come after all of them.
            this.thumbnailService = DoubleCheck.provider(
                    com.bitmovin.player.core.thumbnail.ThumbnailService_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            this.sourceEventEmitter, playlist.playlistState,
                            m.playerConfig, m.playerCore, m.dataProvider,
                            this.sourceCache, this.thumbnailParser,
                            this.textTrackRenderer, this.subtitleRenderer,
                            playlist.imageDecoder, playlist.frameScheduler,
                            this.timelineMapper));
            this.audioTrackDefaults = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.AudioTrackDefaults_Factory.create());
            this.videoTrackDefaults = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.VideoTrackDefaults_Factory.create());
            this.textTrackDefaults = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.TextTrackDefaults_Factory.create());
            // Audio, video and text defaults are built separately because controllers take them
            // individually (audioTrackSwitcher, captionService, textTrackController), while
            // trackDefaults bundles all three for sourcePlayer.
            this.trackDefaults = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.TrackDefaults_Factory.create(
                            this.audioTrackDefaults, this.videoTrackDefaults,
                            this.textTrackDefaults));
            this.loadingAnalytics = DoubleCheck.provider(
                    com.bitmovin.player.core.loading.LoadingAnalytics_Factory.create(
                            m.contextProvider, m.playerConfig, m.downloadProvider));
            // The live config from the constructor is wrapped right before liveLoadPolicy, its
            // first consumer; sourcePlayer receives the same provider later.
            this.sourceLiveConfig = InstanceFactory.create(config);
            this.liveLoadPolicy = DoubleCheck.provider(
                    com.bitmovin.player.core.loading.LiveLoadPolicy_Factory.create(
                            m.sourceProvider, this.sourceLiveConfig,
                            m.viewProvider, this.trackSelectionFactory,
                            this.timelineSettings, this.sourceEventEmitter));
            this.loadErrorPolicy = DoubleCheck.provider(
                    com.bitmovin.player.core.loading.LoadErrorPolicy_Factory.create());
            // chunkLoader takes loadErrorPolicy from the line above and the player core.
            this.chunkLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.loading.ChunkLoader_Factory.create(
                            this.sourceCache, m.playerCore, this.loadErrorPolicy));
            this.manifestErrorReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestErrorReporter_Factory.create(
                            this.sourceId, this.sourceTime, this.sourceEventEmitter));
            this.networkRetryConfig = DoubleCheck.provider(
                    com.bitmovin.player.core.network.NetworkRetryConfig_Factory.create(m.playerConfig));
            // mediaLoader receives SampleReader_Factory.create() directly, without DoubleCheck, so
            // that provider is not memoized here and each get() on it goes to the factory itself.
            // Its other inputs are the memoized providers above, including trackMediaSource,
            // liveLoadPolicy, chunkLoader and networkRetryConfig.
            this.mediaLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.loading.MediaLoader_Factory.create(
                            this.sourceId, m.playerConfig, m.eventBus,
                            playlist.playlistState, this.trackMediaSource,
                            this.loadingAnalytics, this.liveLoadPolicy,
                            this.chunkLoader, this.manifestErrorReporter,
                            this.networkRetryConfig,
                            com.bitmovin.player.core.sampling.SampleReader_Factory.create(),
                            this.sourceTime));
            this.audioTrackController = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.AudioTrackController_Factory.create(
                            this.sourceScope, this.sourceTime, this.sourceEventEmitter));
            this.textTrackController = DoubleCheck.provider(
                    com.bitmovin.player.core.video.TextTrackController_Factory.create(
                            this.sourceScope, this.sourceId, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore,
                            this.textTrackDefaults));
            this.audioTrackSwitcher = DoubleCheck.provider(
                    com.bitmovin.player.core.video.AudioTrackSwitcher_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore,
                            this.audioTrackDefaults));
            this.captionClock = DoubleCheck.provider(
                    com.bitmovin.player.core.caption.CaptionClock_Factory.create(playlist.frameScheduler));
            this.captionParser = DoubleCheck.provider(
                    com.bitmovin.player.core.caption.CaptionParser_Factory.create());
            this.captionDecoder = DoubleCheck.provider(
                    com.bitmovin.player.core.caption.CaptionDecoder_Factory.create(
                            this.captionClock, this.captionParser));
            // The caption chain runs clock (driven by the playlist's frameScheduler), parser,
            // decoder, service; captionService also takes videoTrackDefaults and the source cache.
            this.captionService = DoubleCheck.provider(
                    com.bitmovin.player.core.caption.CaptionService_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore,
                            this.videoTrackDefaults, this.captionDecoder,
                            this.sourceCache));
        }

        // Final source step: metadata loading and publishing, manifest watching, reloading and
        // downloading, buffer, time, live-offset and segment trackers, interstitial handling and
        // finally the sourcePlayer root.
        private void initializePlayerProviders(String id, SourceEventSink eventSink, SourceLiveConfig config) {
            PlayerComponentImpl m = this.playerComponent;
            PlaylistComponentImpl playlist = this.playlistComponent;
            this.sourceMetadataLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.sourcestate.SourceMetadataLoader_Factory.create(
                            this.sourceId, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore));
            this.castMetadataLoader = DoubleCheck.provider(
                    com.bitmovin.player.core.casting.CastMetadataLoader_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore));
            // castTrackSync is the source provider that uses the player's sourceLoader; it also
            // reads playlist store and state.
            this.castTrackSync = DoubleCheck.provider(
                    com.bitmovin.player.core.track.CastTrackSync_Factory.create(
                            this.sourceId, m.playerConfig,
                            playlist.playlistStore, playlist.playlistState,
                            m.sourceLoader, this.sourceEventEmitter));
            this.metadataDownloader = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataDownloader_Factory.create(
                            this.sourceId, this.sourceTime, m.statsProvider));
            // metadataPublisher depends on metadataDownloader, built on the line above from id,
            // time and player stats.
            this.metadataPublisher = DoubleCheck.provider(
                    com.bitmovin.player.core.metadata.MetadataPublisher_Factory.create(
                            this.sourceTime, this.metadataDownloader));
            this.manifestWatcher = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestWatcher_Factory.create(
                            this.sourceId, this.sourceTime));
            // manifestReloader reuses the manifestProcessor from the manifest step, so reloading
            // and first processing share one instance per source.
            this.manifestReloader = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestReloader_Factory.create(
                            this.sourceId, this.sourceTime,
                            this.manifestProcessor, m.playerCore));
            this.audioBufferTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.audio.AudioBufferTracker_Factory.create(
                            this.sourceTime, this.sourceEventEmitter,
                            m.mediaPlayback, this.sourceScope));
            this.sourceTimeReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.SourceTimeReporter_Factory.create(
                            this.sourceScope, this.sourceTime, this.sourceEventEmitter));
            this.bufferedTimeTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.BufferedTimeTracker_Factory.create(
                            this.sourceTime, this.sourceEventEmitter,
                            m.mediaPlayback, this.sourceScope));
            this.liveOffsetTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.playbacktime.LiveOffsetTracker_Factory.create(
                            this.sourceId, this.sourceTime, this.sourceScope));
            this.segmentEventReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentEventReporter_Factory.create(
                            this.sourceScope, this.sourceTime, this.sourceEventEmitter));
            this.segmentTimelineTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentTimelineTracker_Factory.create(
                            this.sourceScope, this.sourceTime, this.sourceEventEmitter));
            this.segmentBufferTracker = DoubleCheck.provider(
                    com.bitmovin.player.core.segment.SegmentBufferTracker_Factory.create(
                            this.sourceTime, m.mediaPlayback, this.sourceScope));
            this.videoQualityReporter = DoubleCheck.provider(
                    com.bitmovin.player.core.videoquality.VideoQualityReporter_Factory.create(
                            this.sourceId, this.sourceTime, this.sourceScope));
            this.manifestDownloader = DoubleCheck.provider(
                    com.bitmovin.player.core.manifest.ManifestDownloader_Factory.create(
                            this.sourceId, this.sourceScope,
                            playlist.playlistState, this.sourceTime,
                            this.sourceEventEmitter, m.playerCore));
            // interstitialMapper reads the playlist's adManager, tying interstitials of every
            // source in the playlist to one ad manager.
            this.interstitialMapper = DoubleCheck.provider(
                    com.bitmovin.player.core.interstitial.InterstitialMapper_Factory.create(playlist.adManager));
            this.interstitialHandler = DoubleCheck.provider(
                    com.bitmovin.player.core.interstitial.InterstitialHandler_Factory.create(
                            this.sourceId, this.sourceScope, this.sourceTime,
                            m.playerCore, m.playerConfig, this.interstitialMapper));
            // sourcePlayer takes nearly every provider of this component plus player core and the
            // playlist's networkErrorReporter; any provider it lists must be assigned in an
            // earlier step or above this line.
            this.sourcePlayer = DoubleCheck.provider(
                    com.bitmovin.player.core.playback.SourcePlayer_Factory.create(
                            m.playerCore, this.sourceTime,
                            playlist.networkErrorReporter, this.sourceStateMachine,
                            this.trackMediaSource, this.thumbnailService,
                            this.trackDefaults, this.mediaLoader,
                            this.audioTrackController, this.textTrackController,
                            this.audioTrackSwitcher, this.captionService,
                            this.sourceMetadataLoader, this.castMetadataLoader,
                            this.castTrackSync, this.trackSelectionFactory,
                            this.metadataPublisher, this.manifestErrorReporter,
                            this.manifestWatcher, this.manifestReloader,
                            this.audioBufferTracker, this.sourceTimeReporter,
                            this.bufferedTimeTracker, this.liveOffsetTracker,
                            this.segmentIndexCache, this.segmentEventReporter,
                            this.segmentTimelineTracker, this.segmentBufferTracker,
                            this.videoQualityReporter, this.sourceCache,
                            this.manifestDownloader, this.sourceLiveConfig,
                            this.interstitialHandler));
        }

        // The first call builds the source player and what its factory pulls; later calls return
        // the same instance for this source component.
        @Override public SourcePlayer sourcePlayer() {
            return (SourcePlayer) this.sourcePlayer.get();
        }
    }

    /**
     * Ad-event component made by EventComponentFactory, which the playlist's adComponentFactory
     * provider hands out. It has no arguments of its own; each instance builds a fresh set of
     * event providers over the same player and playlist parents, ending in an AdEventHandler.
     */
    @SuppressWarnings({"javadoc", "unchecked", "rawtypes"})
    private static final class EventComponentImpl implements EventComponents {

        Provider eventLogger;
        Provider eventQueue;
        Provider eventClock;
        Provider eventSink;
        Provider eventBridge;
        // Separate from the player component's eventDispatcher: this one is built from this
        // component's eventSink by a different factory.
        Provider eventDispatcher;
        Provider eventProcessor;
        Provider eventRouter;
        Provider eventPolicy;
        Provider eventHandlerProvider;
        private final EventComponentImpl eventComponent = this;
        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        EventComponentImpl(PlayerComponentImpl playerComponent,
                           PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
            // Both parents must be set before initialize, which reads m.drmProvider and
            // playlist.adService among others straight away.
            initialize();
        }

        // Wires the event providers in dependency order: logger and queue, clock and sink, bridge
        // (needs clock and sink), dispatcher and processor (need sink), router (needs bridge,
        // queue, sink, dispatcher and processor), policy, then the handler.
        private void initialize() {
            PlayerComponentImpl m = this.playerComponent;
            PlaylistComponentImpl playlist = this.playlistComponent;
            this.eventLogger = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventLogger_Factory.create(
                            m.contextProvider, m.drmProvider, m.clockProvider));
            // eventQueue takes playlist.adService, which the playlist assigns in its last init
            // step; this component is only created through the factory after the playlist
            // constructor has returned, so the field is set by then.
            this.eventQueue = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventQueue_Factory.create(
                            m.drmProvider, m.eventEmitter, playlist.adService));
            this.eventClock = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.EventClock_Factory.create(m.eventEmitter));
            this.eventSink = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.EventSink_Factory.create(m.eventEmitter));
            this.eventBridge = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventBridge_Factory.create(
                            m.drmProvider, m.eventEmitter, playlist.adService,
                            this.eventClock, this.eventSink));
            this.eventDispatcher = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventDispatcher_Factory.create(this.eventSink));
            this.eventProcessor = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventProcessor_Factory.create(
                            this.eventSink, this.eventDispatcher));
            // eventRouter mixes playlist store and repository, player emitter, config and clock
            // with five of this component's providers set above.
            this.eventRouter = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventRouter_Factory.create(
                            playlist.playlistStore, m.eventEmitter,
                            playlist.playlistRepository, m.playerConfig,
                            this.eventBridge, this.eventQueue, m.clockProvider,
                            this.eventSink, this.eventDispatcher, this.eventProcessor));
            // eventPolicy shares the playlist's clockItem with the ad load controller and ad
            // scheduler.
            this.eventPolicy = DoubleCheck.provider(
                    com.bitmovin.player.core.inject.EventPolicy_Factory.create(
                            m.drmProvider, playlist.clockItem, m.clockProvider));
            // The handler is the root behind getEventHandler and takes the logger, queue, bridge,
            // router and policy built above, plus the player's drmProvider and the playlist's
            // adService.
            this.eventHandlerProvider = DoubleCheck.provider(
                    com.bitmovin.player.core.ads.AdEventHandler_Factory.create(
                            m.drmProvider, this.eventLogger, this.eventQueue,
                            this.eventBridge, this.eventRouter, this.eventPolicy,
                            playlist.adService));
        }

        // Memoized: repeated calls on one component return one handler, while each new
        // EventComponentImpl from create() gives a new handler.
        @Override public AdEventHandler getEventHandler() {
            return (AdEventHandler) this.eventHandlerProvider.get();
        }
    }

    /**
     * Creates per-source components for one playlist; it holds only the two parent references, so
     * each create call gives a new source component with its own memoized providers.
     */
    private static final class SourceComponentFactory implements SourceComponents.Factory {

        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        @Override public SourceComponents create(String id, SourceEventSink eventSink, SourceLiveConfig config) {
            // Id, sink and live config are checked before anything is wired, so null input throws
            // NullPointerException here instead of when a source provider first resolves.
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(eventSink);
            Preconditions.checkNotNull(config);
            return new SourceComponentImpl(this.playerComponent, this.playlistComponent, id, eventSink, config);
        }

        /**
         * Private and called from PlaylistComponentImpl.sourceFactory(), which passes its parent
         * and the playlist itself.
         */
        private SourceComponentFactory(PlayerComponentImpl playerComponent,
                                       PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
        }
    }

    /**
     * Factory for ad-event components handed out by the playlist's adComponentFactory provider; it
     * stores the player and playlist references and nothing else.
     */
    private static final class EventComponentFactory implements EventComponents.Factory {

        private final PlayerComponentImpl playerComponent;
        private final PlaylistComponentImpl playlistComponent;

        /**
         * Takes no arguments, so there is nothing to check; each call builds a new
         * EventComponentImpl and with it a new AdEventHandler graph.
         */
        @Override public EventComponents create() {
            return new EventComponentImpl(this.playerComponent, this.playlistComponent);
        }

        private EventComponentFactory(PlayerComponentImpl playerComponent,
                                      PlaylistComponentImpl playlistComponent) {
            this.playerComponent = playerComponent;
            this.playlistComponent = playlistComponent;
        }
    }

    /**
     * Creates playlist components for one player; each create call produces a separate playlist
     * with its own memoized providers over the shared player component.
     */
    private static final class PlaylistComponentFactory implements PlaylistComponents.Factory {

        private final PlayerComponentImpl playerComponent;

        @Override public PlaylistComponents create(PlaylistConfig config) {
            // A null PlaylistConfig throws NullPointerException here, before the playlist's
            // InstanceFactory would receive it.
            Preconditions.checkNotNull(config);
            return new PlaylistComponentImpl(this.playerComponent, config);
        }

        /**
         * Private and called from PlayerComponentImpl.playlistFactory(), which passes its self
         * reference.
         */
        private PlaylistComponentFactory(PlayerComponentImpl m) {
            this.playerComponent = m;
        }
    }
}
