// Stand-in for the Bitmovin Player SDK's com.bitmovin.player.PlayerView (the SDK is not served by
// any registry here): the calls BitmovinPlayerFactory makes. A plain black frame that holds its
// player and forwards fullscreen and lifecycle calls to the FullscreenHandler, as the SDK's view
// does; it renders no video.
package com.bitmovin.player

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.bitmovin.player.api.Player
import com.bitmovin.player.api.ui.FullscreenHandler

class PlayerView(context: Context, var player: Player?) : FrameLayout(context) {
    private var fullscreenHandler: FullscreenHandler? = null

    /** URL of the poster shown before playback; not loaded here. */
    private var posterUrl: String? = null

    val isFullscreen: Boolean
        get() = fullscreenHandler?.isFullscreen ?: false

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setFullscreenHandler(handler: FullscreenHandler?) {
        fullscreenHandler = handler
    }

    fun setPosterImage(url: String?, keepPersistent: Boolean) {
        posterUrl = url
    }

    fun enterFullscreen() {
        fullscreenHandler?.onFullscreenRequested()
    }

    fun exitFullscreen() {
        fullscreenHandler?.onFullscreenExitRequested()
    }

    fun onStart() {}

    fun onResume() {
        fullscreenHandler?.onResume()
    }

    fun onPause() {
        player?.pause()
        fullscreenHandler?.onPause()
    }

    fun onStop() {}

    fun onDestroy() {
        fullscreenHandler?.onDestroy()
    }
}
