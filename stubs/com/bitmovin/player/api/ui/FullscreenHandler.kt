// Stand-in for the Bitmovin Player SDK's com.bitmovin.player.api.ui.FullscreenHandler (the SDK is
// not served by any registry here): the members BitmovinPlayerFactory implements.
package com.bitmovin.player.api.ui

/**
 * Told by [com.bitmovin.player.PlayerView] when it enters or leaves fullscreen and when its
 * lifecycle changes; the view asks it whether fullscreen is on.
 */
interface FullscreenHandler {
    val isFullscreen: Boolean

    fun onFullscreenRequested()

    fun onFullscreenExitRequested()

    fun onResume()

    fun onPause()

    fun onDestroy()
}
