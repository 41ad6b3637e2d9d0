/*
 * Hands out one player handler per id string: it reuses the handler already mapped to that id,
 * else reuses a flushed handler from the stash, else builds a new one. Each handler wraps a
 * Bitmovin Player and its PlayerView. refresh loads the stream URLs derived from the id. onDetach
 * saves the position and play state in trailerDataMap, and the next load restores them. flush
 * returns the handler to the stash. Fullscreen callbacks from the view move it between the
 * caller's container and the activity's fullscreen frame, and handleBackPress leaves fullscreen
 * through the same path. The three collections are shared mutable state held in the object.
 */
package de.evlator.tele.model

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.bitmovin.player.PlayerView
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig
import com.bitmovin.player.api.source.SourceType
import com.bitmovin.player.api.ui.FullscreenHandler
import de.evlator.tele.app.ActivityCore
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.util.ViewUtil
import de.jalvevia.R
import java.util.ArrayDeque
import java.util.HashMap

object BitmovinPlayerFactory
{
    // Format patterns are read from resources once, when the object initializes; setApaId fills
    // each one with the id as its only argument.
    private val urlHLSStream = ContextProvider.anyContext.getString(R.string.user_agent_apa_stream_url_format)
    private val urlMp4Stream = ContextProvider.anyContext.getString(R.string.user_agent_apa_stream_mp4_url_format)
    private val urlPoster = ContextProvider.anyContext.getString(R.string.user_agent_apa_poster_url_format)
    private val urlAdPreRollFmt = ContextProvider.anyContext.getString(R.string.user_agent_video_ad_pre_roll_url)

    // Maps an id to the handler currently bound to it; refresh adds entries and flush removes
    // them.
    private val activeHandlerMap = HashMap<String, PlayerHandler>()
    // Holds flushed handlers for reuse: flush pushes and getPlayerInstance pops, so the most
    // recently flushed handler is reused first.
    private val handlerStash = ArrayDeque<PlayerHandler>(0)
    private val trailerDataMap = HashMap<String, TrailerData>()

    // Playback snapshot per id, written by onDetach and read by refresh; flush does not clear it,
    // so a position outlives handler reuse.
    private data class TrailerData(
        val id: String,
        var seekPosition: Double = 0.0,
        var playerState: Int = -1 // -1 = unknown, 0 = pause, 1 = play
    )

    // Lookup order is the active map, then the stash, then a new Builder. A reused handler is
    // re-pointed at root with setLayout, while a new one got its layout inside Builder.setRoot.
    // Returns null only when Builder could not obtain both a view and a player.
    @JvmStatic
    fun getPlayerInstance(root: View, id: String): PlayerHandler?
    {
        logMe("getPlayerInstance for id = $id")
        var handler: PlayerHandler? = activeHandlerMap.get(id)
        if (handler == null && handlerStash.count() > 0)
        {
            logMe("getPlayerInstance for id = $id, no handler found, reuse from stash")
            handler = handlerStash.pop()
            // The popped handler is mapped under the requested id at once, although its own apaId
            // stays null until refresh runs.
            handler?.let { activeHandlerMap[id] = it }
        }
        else if (handler != null)
        {
            logMe("handler found")
        }
        if (handler == null)
        {
            logMe("getPlayerInstance for id = $id, stack was empty, create new")
            PlayerHandler.Companion.Builder().let {

                it.setRoot(root).build()?.let { value ->
                    activeHandlerMap[id] = value
                    handler = value
                }
            }
        }
        else
        {
            handler?.setLayout(root)
        }
        logMe("handler for id = $id handler = ${handler?.hashCode() ?: 0}")
        return handler
    }

    // Writes only when DEBUG is loggable for the tag, so these calls cost little in normal builds.
    private fun logMe(text: String?)
    {
        if (text == null) return
        if (android.util.Log.isLoggable("Pit_BITMOVIN_PLAYER", android.util.Log.DEBUG))
        {
            android.util.Log.println(android.util.Log.DEBUG, "Pit_BITMOVIN_PLAYER", "FACTORY: $text")
        }
    }

    // Owns one PlayerView and its Player and registers itself as that view's FullscreenHandler, so
    // the view's fullscreen requests arrive here.
    class PlayerHandler : FullscreenHandler
    {
        var playerView: PlayerView? = null
            private set
        private var player: Player? = null
        private var videoContainerFullScreen: ViewGroup? = null
        private var videoContainerPartial: ViewGroup? = null

        private var apaId: String? = null
        private var hlsStream: String? = null
        private var mp4Stream: String? = null
        private var posterUrl: String? = null
        // True once refresh has loaded a source. While it is true, refresh skips reloading the
        // same id; flush and onDetach clear it so the next attach reloads.
        private var isSet = false
        // Changed only by adjustVideoScreen, and only when its guard passes.
        private var inFullscreen = false

        override val isFullscreen: Boolean
            get() = inFullscreen

        // Rebuilds the URLs only when the id actually changes. For example, a second call with the
        // same id keeps the current URLs, and null clears all three.
        private fun setApaId(value: String?)
        {
            if (value != apaId)
            {
                if (value != null)
                {
                    this.hlsStream = String.format(java.util.Locale.ENGLISH, urlHLSStream, value)
                    this.mp4Stream = String.format(java.util.Locale.ENGLISH, urlMp4Stream, value)
                    this.posterUrl = String.format(java.util.Locale.ENGLISH, urlPoster, value)
                }
                else
                {
                    this.hlsStream = null
                    this.mp4Stream = null
                    this.posterUrl = null
                }
                apaId = value
            }
        }

        // If root already contains a PlayerView, that view and its player are reused instead of
        // creating a second one. The tag lets handleBackPress get from the view back to this
        // handler. When root is not a ViewGroup the partial container is null and the posted
        // reparenting never runs.
        fun setLayout(root: View)
        {
            videoContainerPartial = root as? ViewGroup
            if (root.context is ActivityCore) {
                videoContainerFullScreen = (root.context as ActivityCore).getTrailerFullscreenFrame()
            }
            if (playerView == null)
            {
                logMe("setLayout(), no playerView")
                if (ViewUtil.findViewByClass(root, PlayerView::class.java)?.let { playerView = it } != null)
                {
                    logMe("setLayout(), find existing playerView")
                    playerView?.let { player = it.player }
                }
                else
                {
                    logMe("setLayout(), create new playerView")
                    player = Player.create(root.context)
                    playerView = player?.let { PlayerView(root.context, it) }
                }
                playerView?.setFullscreenHandler(this)
                playerView?.setTag(R.id.tag_trailer_player_handler, this)
            }
            // Posted, so it runs on the main thread after the current pass. It places the view in
            // the container that matches its fullscreen flag, shows that container and hides the
            // other.
            playerView?.let { pV ->
                videoContainerPartial?.post {
                    val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    pV.layoutParams = params
                    // Comparing the parent skips the remove and re-add when the view already sits
                    // in the right container.
                    if (pV.isFullscreen == true && pV.parent != videoContainerFullScreen)
                    {
                        (pV.parent as? ViewGroup)?.removeView(pV)
                        videoContainerFullScreen?.addView(pV, params)
                        videoContainerFullScreen?.visibility = View.VISIBLE
                        videoContainerFullScreen?.requestLayout()
                        videoContainerFullScreen?.invalidate()
                        videoContainerPartial?.visibility = View.GONE
                        videoContainerPartial?.invalidate()
                    }
                    else if (pV.isFullscreen != true && pV.parent != videoContainerPartial)
                    {
                        (pV.parent as? ViewGroup)?.removeView(pV)
                        videoContainerPartial?.addView(pV, params)
                        videoContainerPartial?.visibility = View.VISIBLE
                        videoContainerPartial?.requestLayout()
                        videoContainerPartial?.invalidate()
                        videoContainerFullScreen?.visibility = View.GONE
                        videoContainerFullScreen?.invalidate()
                    }
                }
            }
        }

        fun refreshSelf()
        {
            logMe("PlayerHandler refreshSelf on handler = ${this.hashCode()}")
            refresh(
                apaId, null
            )
        }

        fun refresh(id: String?, title: String?)
        {
            logMe("PlayerHandler refresh id = $id, title = $title on handler = ${this.hashCode()}")
            // Skips work when the id is unchanged and either there is no usable id or a source is
            // already loaded. Example: refresh("x") twice with isSet true returns early the second
            // time, but after onDetach it reloads.
            if (id == apaId && (id == null || id.isNullOrBlank() || isSet)) return
            logMe("PlayerHandler refresh process")
            if (id != null)
            {
                setApaId(id)

                // Without any URL there is nothing to load, so the handler is released to the
                // stash.
                if ((hlsStream.isNullOrBlank() && mp4Stream.isNullOrBlank()))
                {
                    logMe("PlayerHandler refresh missing stream urls")
                    flush()
                    return
                }
                playerView?.setPosterImage(posterUrl, false)
                // The HLS URL is used when present; the mp4 URL is loaded only when hlsStream is
                // null. A null player flushes the handler.
                player?.let { p ->
                    hlsStream?.let { hls ->
                        p.load(SourceConfig(hls, SourceType.Hls))
                    } ?: kotlin.run {
                        mp4Stream?.let { mp4 -> p.load(SourceConfig(mp4, SourceType.Dash)) }
                    }
                    // Restores the position saved by onDetach. The Seeked listener is added only
                    // when a play state was recorded, so it can reapply that state after the seek.
                    // A saved position of 0 means no seek and no state restore.
                    trailerDataMap[id]?.let { data ->
                        logMe("PlayerHandler refresh seek with pos = ${data.seekPosition} and playerState = ${data.playerState}")
                        if (data.seekPosition > 0.0)
                        {
                            if (data.playerState != -1)
                            {
                                p.on(PlayerEvent.Seeked::class.java, eventCallbackSeeked)
                            }
                            p.seek(data.seekPosition)
                        }
                    }
                    logMe("PlayerHandler set fullscreen = $isFullscreen")
                    // Container visibility follows the stored fullscreen flag, and the view
                    // re-enters fullscreen if the handler was fullscreen before.
                    videoContainerPartial?.visibility = if (inFullscreen) View.GONE else View.VISIBLE
                    videoContainerFullScreen?.visibility = if (inFullscreen.not()) View.GONE else View.VISIBLE
                    isSet = true
                    if (isFullscreen) {
                        playerView?.enterFullscreen()
                    }
                    // Re-registers under the loaded id, which also covers refresh being called
                    // with an id other than the one getPlayerInstance used.
                    activeHandlerMap[id] = this
                } ?: flush()
            } else flush()
        }

        // Pauses the view, hides both containers, unmaps and clears the id, then stashes the
        // handler. The map removal must come before setApaId(null), because it is keyed by apaId.
        fun flush()
        {
            logMe("PlayerHandler flush on handler = ${this.hashCode()}")
            playerView?.onPause()
            videoContainerPartial?.visibility = View.GONE
            videoContainerFullScreen?.visibility = View.GONE
            activeHandlerMap.remove(apaId)
            setApaId(null)
            isSet = false
            hlsStream = null
            mp4Stream = null
            posterUrl = null
            handlerStash.push(this)
        }

        // onDetach cleared isSet, so refreshSelf reloads the current id. With a null id, refresh
        // returns early and nothing is loaded.
        fun onAttach()
        {
            logMe("PlayerHandler onAttach on handler = ${this.hashCode()}")
            playerView?.onResume()
            if (inFullscreen) {
                playerView?.enterFullscreen()
            }
            refreshSelf()
        }

        // Saves the current time and play state for a non-blank id, then pauses and stops the
        // view. Clearing isSet forces the next refresh to load again.
        fun onDetach()
        {
            logMe("PlayerHandler onDetach on handler = ${this.hashCode()}")
            playerView?.let { pV ->
                apaId?.takeIf { it.isNotBlank() }?.let { id ->
                    logMe("PlayerHandler onDetach update trailerData with seekPos = ${player?.currentTime} and playTime = ${player?.duration}")
                    val data = trailerDataMap[id] ?: TrailerData(id)
                    data.seekPosition = player?.currentTime ?: 0.0
                    data.playerState = getPlayerState(player)
                    trailerDataMap[id] = data
                }
                pV.onPause()
                pV.onStop()
                isSet = false
            }
        }
        // Returns 1 when playing, 0 when paused or stopped, and -1 when there is no player,
        // matching the TrailerData encoding.
        private fun getPlayerState(p: Player?): Int = p?.let { if (it.isPlaying) 1 else 0 } ?: -1

        // restores the stored play/pause state once the seek has finished
        private val eventCallbackSeeked: (event: PlayerEvent.Seeked) -> Unit = { event ->
            logMe("onSeeked")
            player?.let { p ->
                apaId?.takeIf { it.isNotBlank() }?.let { id ->
                    trailerDataMap[id]?.let { data ->
                        if (data.playerState == 1) {
                            p.play()
                        } else if (data.playerState == 0) {
                            p.pause()
                        }
                    }
                }
                // Unregistering makes the listener one-shot, so later user seeks do not reapply
                // the saved state.
                removeEventCallbackSeeked()
            }
        }
        // off must receive the same lambda instance that on received; holding it in a val field
        // guarantees that.
        private val removeEventCallbackSeeked: () -> Unit? = {
            player?.off(PlayerEvent.Seeked::class.java, eventCallbackSeeked)
        }

        // Here and in the next four methods, host lifecycle calls are forwarded to the PlayerView
        // without touching handler state.
        fun startPlayer()
        {
            logMe("PlayerHandler startPlayer on handler = ${this.hashCode()}")
            playerView?.onStart()
        }

        fun resumePlayer()
        {
            logMe("PlayerHandler resumePlayer on handler = ${this.hashCode()}")
            playerView?.onResume()
        }

        fun pausePlayer()
        {
            logMe("PlayerHandler pausePlayer on handler = ${this.hashCode()}")
            playerView?.onPause()
        }

        fun stopPlayer()
        {
            logMe("PlayerHandler stopPlayer on handler = ${this.hashCode()}")
            playerView?.onStop()
        }

        fun destroyPlayer()
        {
            logMe("PlayerHandler destroyPlayer on handler = ${this.hashCode()}")
            playerView?.onDestroy()
        }

        // Only asks the view to change state; the view then calls onFullscreenRequested or
        // onFullscreenExitRequested here, which does the actual move.
        fun changeScreen(fullscreen: Boolean)
        {
            if (fullscreen) {
                playerView?.enterFullscreen()
            }
            else {
                playerView?.exitFullscreen()
            }
        }

        // Ignored unless the view, both containers, a loaded source and an id are all present; in
        // that case inFullscreen stays unchanged. Otherwise it records the flag, moves the
        // container contents and hides the system bars in fullscreen.
        private fun adjustVideoScreen(fullscreen: Boolean)
        {
            if (playerView == null
                || videoContainerFullScreen == null
                || videoContainerPartial == null
                || isSet.not()
                || apaId.isNullOrBlank()
            ) return
            inFullscreen = fullscreen
            if (fullscreen)
            {
                moveChildren(videoContainerPartial, videoContainerFullScreen)
            }
            else
            {
                moveChildren(videoContainerFullScreen, videoContainerPartial)
            }
            adjustSystemBars(playerView, fullscreen.not())
        }

        companion object
        {
            // Does nothing unless the view belongs to an Activity. Bars reappear transiently on
            // swipe. Each show or hide is issued through the view's queue and through
            // runOnUiThread, which runs at once when already on the main thread.
            fun adjustSystemBars(
                playerView: PlayerView?,
                visible: Boolean,
            )
            {
                if (playerView == null || playerView.context !is Activity) return

                // Safeguard the context cast to avoid potential crashes
                (playerView.context as? Activity)?.let { ctx ->
                    ctx.window?.let { window ->
                        // Access the WindowInsetsControllerCompat
                        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                        insetsController?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        // Handle visibility logic
                        if (visible) {
                            playerView.post { insetsController?.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
                            (playerView.context as? Activity)?.runOnUiThread { insetsController?.show(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
                        } else {
                            playerView.post { insetsController?.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
                            (playerView.context as? Activity)?.runOnUiThread { insetsController?.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars()) }
                        }
                    }
                }
            }

            // Called off the main thread, it re-posts itself to the source's queue.
            private fun moveChildren(
                source: ViewGroup?,
                target: ViewGroup?,
            )
            {
                if (source == null || target == null || source.childCount < 1) return
                // views may only be moved on the main thread
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    source.post {
                        moveChildren(source, target)
                    }
                } else {
                    // The range is evaluated once, and each pass takes child 0 after removing the
                    // previous one. Example: with children A and B, pass one moves A, B shifts to
                    // index 0, and pass two moves B.
                    for (i in 0 until source.childCount) {
                        val v = source.getChildAt(0)
                        source.removeViewsInLayout(0, 1)
                        target.addView(v, v.layoutParams)
                    }
                    // The target inherits the source's visibility before the source is hidden.
                    // removeViewsInLayout requests no layout itself, hence the explicit
                    // requestLayout.
                    target.visibility = source.visibility
                    source.visibility = View.GONE
                    source.requestLayout()
                }
            }

            // Creates the handler up front. setRoot lays it out and shows the system bars, and
            // build rejects it if the view or player is missing, for example when a PlayerView
            // found under root had no player.
            class Builder
            {
                private val tmpHandler: PlayerHandler = PlayerHandler()
                fun setRoot(root: View): Builder
                {
                    tmpHandler.setLayout(root)
                    tmpHandler.playerView?.let {
                        adjustSystemBars(it, true)
                    }
                    return this
                }

                fun build(): PlayerHandler?
                {
                    if (tmpHandler.playerView != null && tmpHandler.player != null) return tmpHandler
                    return null
                }
            }
        }

        // This and onPause and onResume below only log; lifecycle is driven through the methods
        // above.
        override fun onDestroy()
        {
            logMe("ScreenHandler onDestroy on handler = ${this.hashCode()}")
        }

        // Both fullscreen callbacks route into adjustVideoScreen, which moves the container
        // contents.
        override fun onFullscreenExitRequested()
        {
            logMe("ScreenHandler onFullscreenExitRequested on handler = ${this.hashCode()}")
            adjustVideoScreen(false)
        }

        override fun onFullscreenRequested()
        {
            logMe("ScreenHandler onFullscreenRequested on handler = ${this.hashCode()}")
            adjustVideoScreen(true)
        }

        override fun onPause()
        {
            logMe("ScreenHandler onPause on handler = ${this.hashCode()}")
        }

        override fun onResume()
        {
            logMe("ScreenHandler onResume on handler = ${this.hashCode()}")
        }
    }

    // Returns true when the activity's fullscreen frame is visible and holds a PlayerView tagged
    // with a handler. The fullscreen exit is posted, so this returns before the change happens.
    // Otherwise it returns false and leaves the back press to the caller.
    @JvmStatic
    fun handleBackPress(): Boolean
    {
        var handler: PlayerHandler?
        (ContextProvider.context as? ActivityCore)?.let {
            it.getTrailerFullscreenFrame()?.let { root ->
                if (root.visibility == View.VISIBLE)
                {
                    ViewUtil.findViewByClass(root, PlayerView::class.java)?.let { pV ->
                        pV.getTag(R.id.tag_trailer_player_handler)?.let { tag ->
                            handler = tag as? PlayerHandler
                            if (handler != null) {
                                root.post {
                                    handler?.changeScreen(false)
                                }
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }
}
