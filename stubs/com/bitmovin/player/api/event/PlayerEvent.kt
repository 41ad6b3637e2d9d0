// Stand-in for the Bitmovin Player SDK's com.bitmovin.player.api.event.PlayerEvent (the SDK is not
// served by any registry here): the one event BitmovinPlayerFactory listens to.
package com.bitmovin.player.api.event

sealed class PlayerEvent {
    /** Sent once a seek has finished. */
    class Seeked : PlayerEvent()
}
