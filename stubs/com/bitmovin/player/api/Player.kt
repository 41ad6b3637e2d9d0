// Stand-in for the Bitmovin Player SDK's com.bitmovin.player.api.Player (the SDK is not served by
// any registry here): the calls BitmovinPlayerFactory makes. A plain player without decoding or
// network: it keeps the loaded source, the position and the play state, and reports finished
// seeks on the main thread.
package com.bitmovin.player.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.api.event.PlayerEvent
import com.bitmovin.player.api.source.SourceConfig

interface Player {
    /** Position in seconds. */
    val currentTime: Double

    /** Length in seconds, 0 while unknown. */
    val duration: Double

    val isPlaying: Boolean

    fun load(sourceConfig: SourceConfig)

    fun play()

    fun pause()

    fun seek(time: Double)

    fun <E : PlayerEvent> on(eventClass: Class<E>, action: (E) -> Unit)

    fun <E : PlayerEvent> off(eventClass: Class<E>, action: (E) -> Unit)

    companion object {
        @JvmStatic
        fun create(context: Context): Player = PlainPlayer()
    }
}

private class PlainPlayer : Player {
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Pair<Class<*>, (PlayerEvent) -> Unit>>()

    private var source: SourceConfig? = null
    override var currentTime = 0.0
        private set
    override val duration = 0.0
    override var isPlaying = false
        private set

    override fun load(sourceConfig: SourceConfig) {
        source = sourceConfig
        currentTime = 0.0
        isPlaying = false
    }

    override fun play() {
        isPlaying = source != null
    }

    override fun pause() {
        isPlaying = false
    }

    override fun seek(time: Double) {
        currentTime = time.coerceAtLeast(0.0)
        handler.post { emit(PlayerEvent.Seeked()) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <E : PlayerEvent> on(eventClass: Class<E>, action: (E) -> Unit) {
        listeners.add(eventClass to (action as (PlayerEvent) -> Unit))
    }

    override fun <E : PlayerEvent> off(eventClass: Class<E>, action: (E) -> Unit) {
        listeners.removeAll { it.first == eventClass && it.second === action }
    }

    private fun emit(event: PlayerEvent) {
        // A copy, so a listener may remove itself while it is called.
        listeners.filter { it.first.isInstance(event) }.forEach { it.second(event) }
    }
}
